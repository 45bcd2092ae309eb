package com.elbelio.hvm.mmc;

/**
 * Writes result and error lines to standard output in the EMG code layout.
 */
public class COutputLib {

    /*----- define -----*/

    public final static int EMG_SUCCESS = 0;
    public final static int EMG_CONNECTION_REFUSED_MMC = 1;
    public final static int EMG_INVALID_RESOURCE = 2;
    public final static int EMG_INVALID_FORMAT = 3;
    public final static int EMG_INVALID_REQUEST = 4;
    public final static int EMG_REQUEST_FAILED = 5;
    public final static int EMG_MMC_MMS_VERSION_MISMATCH = 6;

    public COutputLib() {
    }

    /**
     * Methods
     */

    public static void success() {
        println(EMG_SUCCESS);
    }

    /**
     * Prints the message for the given result code.
     *
     * @param error : result code
     */
    public static void println(int error) {
        String msgstr = "";

        /* put error */
        switch (error) {
            case 0:
                msgstr = "Success";
                break;
            case 1:
                msgstr = "EMG0000000000000101:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)";
                break;
            case 2:
                msgstr = "EMG0000000000000201:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)";
                break;
            case 3:
                msgstr = "EMG0000000000000301:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)";
                break;
            case 4:
                msgstr = "EMG0000000000000401:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)";
                break;
            case 5:
                msgstr = "EMG0000000000000501:0000000000000000:0000000000000001:(0):MMC:Specified blade is not found.";
                break;
            case 6:
                msgstr = "EMG0000000000000601:0000000000000000:0000000000000001:(0):MMC:MMS version is mismatch (MMC-MMS)";
                break;
            default:
                // Codes outside 0-6 keep their low 16 bits, shifted one byte left with 1 in the
                // low byte. For example, 0x12 gives 0x1201, the same form as the fixed codes (code
                // 1 gives 0x0101).
                msgstr = "EMG" + CConvertName.HexLong((((error & 0xffff) << 8) | 1)) + ":0000000000000000:0000000000000001:(0):MMC:Internal error";
                break;
        }
        System.out.println(msgstr);

    }

    /*----- Address -----*/
    public static void recoveryAddrs(Long recoverIP, Long reqIP) {

        // Zero means no address, and no line is printed. A null Long throws on unboxing.
        if (recoverIP.longValue() != 0) {
            System.out.println("This recovery effected in " + CConvertName.IPfromLong(recoverIP.longValue()));
        }

        if (reqIP.longValue() != 0) {
            System.out.println("This recovery effected in " + CConvertName.IPfromLong(reqIP.longValue()));
        }
    }

    public static void recoverySuccess(Long recoverIP, Long reqIP) {
        success();

        recoveryAddrs(recoverIP, reqIP);
    }

    public static void recovery(Long reason, Long recoverIP, Long reqIP) {

        String errStr = "";
        // The low 24 bits pick the case and bits 24-55 the detail. For example, reason 0x16001110
        // gives info1 0x1110 and info2 0x16, which prints "Loading recovery files failed".
        int info1 = 0xffff_ffff & (int) (reason & 0xff_ffffL);
        int info2 = 0xffff_ffff & (int) ((reason >> 24) & 0xffff_ffff);

        /* put error */
        switch (info1) {

            case 0x0000_0010:
                errStr = "Connection refused (MMC-MMS)";
                break;
            case 0x0000_1010:
            case 0x0000_3010:
                errStr = "Connection refused (MMS-Specified blade IP=" + CConvertName.IPfromLong(recoverIP) + ")";
                break;
            case 0x0000_1110:
            case 0x0000_3110:
                switch (info2) {
                    case 0x0000_0001:
                        errStr = "The specified LPAR is busy, please wait until another migration is completed.";
                        break;
                    case 0x0000_0002:
                        errStr = "The specified LPAR was not failed.";
                        break;
                    case 0x0000_0003:
                        errStr = "Internal error";
                        break;
                    case 0x0000_0011:
                    case 0x0000_0012:
                    case 0x0000_0013:
                    case 0x0000_0014:
                    case 0x0000_0015:
                        errStr = "Internal error";
                        break;
                    case 0x0000_0016:
                        errStr = "Loading recovery files failed. Hardware failures may have occured.";
                        break;
                    case 0x0000_0021:
                    case 0x0000_0027:
                        errStr = "The MMS could not recover the specified LPAR from a failed-migration state because of activated LPAR.";
                        break;
                    case 0x0000_0022:
                    case 0x0000_0024:
                    case 0x0000_0025:
                    case 0x0000_0026:
                    case 0x0000_0028:
                    case 0x0000_002A:
                        errStr = "Internal error";
                        break;
                    case 0x0000_0023:
                        errStr = "Loading recovery files failed. Hardware failures may have occured.";
                        break;
                    case 0x0000_0029:
                        errStr = "The specified LPAR was not recover from a failed-migration state, and try again.";
                        break;

                    default:
                        errStr = "Unknown error";
                        break;
                }
                break;
            case 0x0000_2010:
                errStr = "Connection refused (MMS-Blade IP=" + CConvertName.IPfromLong(reqIP) + ")";
                break;
            default:
                errStr = "Unknown error";
                break;
        }

        /* message output */
        System.out.println("EMG" + CConvertName.HexLong(reason) + ":" +
                CConvertName.HexLong(0) + ":" +
                CConvertName.HexLong(1) + ":" +
                "(" + 0 + ")" + ":" +
                "Recovery" + ":" +
                errStr);

        // Address lines follow the error line, in the same order as in recoverySuccess.
        recoveryAddrs(recoverIP, reqIP);
    }

    public static void migrationFailure(Long err1, CErrorCode msg1,
                                        Long err2, CErrorCode msg2) {

        String errstr1;
        String errstr2;

        // "Failure" is printed before the reasons are looked up, so msg1 and msg2 must be
        // non-null.
        System.out.println("Failure");
        COutputLibMsg result1 = msg1.getReasonString(err1);
        COutputLibMsg result2 = msg2.getReasonString(err2);

        errstr1 = "EMG" + msg1.getValueStr() + ":" + CConvertName.HexLong(err1) + ":" + "(0)" + ":" + msg1.getLocation() + ":" + result1.Str;
        errstr2 = "EMG" + msg2.getValueStr() + ":" + CConvertName.HexLong(err2) + ":" + "(1)" + ":" + msg2.getLocation() + ":" + result2.Str;

        /* both module */
        if ((!result1.connectionRefused || result2.connectionRefused) && msg1.Module != 0 || msg2.Module == 0) {
            System.out.println(errstr1);
        }
        if ((!result2.connectionRefused || result1.connectionRefused) && msg2.Module != 0 || msg1.Module == 0) {
            System.out.println(errstr2);
        }

    }

    public static void migState(long state) {

        // Only the low 32 bits are shown, without leading zeros: state 0x1_0000_0005 prints 0x5.
        // The stage name still gets the full value.
        int state_int = (int) (0xffff_ffff & state);
        System.out.println("State" + ":" + "0x" + Integer.toHexString(state_int) + ": " + CConvertName.MMCStageName(state));
    }

    public static void printVersion() {
        System.out.println("MMC: version " + CNetConst.VERSION_MMC);
    }

}
