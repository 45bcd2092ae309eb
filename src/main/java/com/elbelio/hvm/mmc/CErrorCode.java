/*
 * Holds one migration error record, tagged by the module that reported it, and converts it between
 * a 16-byte wire record, a pair of packed longs and user-facing text. The Module byte picks one of
 * two layouts: the two HVM module IDs carry a one-byte progress plus device ID, instance and
 * device error, while every other module carries a two-byte progress, ErrCode and ErrCodeEx.
 * getValueL packs module and progress into its low 24 bits, and getReasonString keys its messages
 * on those bits. It hands LPAR-definition failures to decodeExOnDefine and LPAR Mover failures to
 * a code supplied by the caller.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

/**
 * Value fields are public and written directly; only the constructors, through initMembers, reset
 * them all together.
 */
public class CErrorCode{

    /**
     * Byte size of both wire layouts, padding included: 1+1+2+4+4+4 for the HVM layout and
     * 1+2+4+1+8 for the other; getByteBuffer allocates exactly this many bytes and the ByteBuffer
     * constructor consumes this many.
     */
    public static final int 	ERRCODE_LENGTH                          = 16;

    //define module id
    public static final byte 	MODULE_MMC				= (byte)0x01;
    public static final byte	MODULE_MMS				= (byte)0x02;
    public static final byte	MODULE_MMSTHREAD			= (byte)0x03;
    public static final byte	MODULE_LPAR_SRC				= (byte)0x04;
    public static final byte	MODULE_LPAR_DST				= (byte)0x05;
    public static final byte	MODULE_HYPER_SRC			= (byte)0x06;
    public static final byte	MODULE_HYPER_DST			= (byte)0x07;

    //define progress of MMC/MMS
    public static final short	PRG_MMS_REQERROR			= 0x0010;
    public static final short   PRG_MMS_OPBLOCK             		= 0x0020;
    public static final short   PRG_MMS_LPARDEFINE              	= 0x0030;
    public static final short	PRG_MMS_MIGRATION			= 0x0040;
    public static final short	PRG_MMS_ABORTMIG			= 0x0050;

    // define errcode of PRG_MMS_REQERROR(0x0010)
    public static final short     ERR_MMS_INVALID				= 0x0001;
    public static final short     ERR_MMS_METHOD				= 0x0002;
    public static final short	ERR_MMS_CONFFILE			= 0x0003;
    public static final short	ERR_MMS_RESOURCE_IP			= 0x0004;
    public static final short   ERR_MMS_INVALID_LPARNUM_SRC             = 0x0005;
    public static final short   ERR_MMS_INVALID_LPARNUM_DST             = 0x0006;

    // define errcode of PRG_MMS_OPBLOCK(0x0020)
    public static final short     ERR_MMS_CONNECT_SRC			= 0x0001;
    public static final short     ERR_MMS_CONNECT_DST			= 0x0002;
    public static final short	ERR_MMS_EXEC_ANOTHER_MG			= 0x0003;
    public static final short	ERR_MMS_EXEC_ANOTHER_OP			= 0x0004;

    // define errcode of PRG_MMS_MIGRATION(0x0040)
    public static final short	ERR_MMS_NOEXEC				= 0x0001;
    public static final short	ERR_MMS_NETWORK				= 0x0002;
    public static final short	ERR_MMS_UNSUSPECTED			= 0x0003;
    public static final short	ERR_MMS_ABORT				= 0x0005;

    /**
     * Progress values need not be multiples of 0x10 (0x0065), and 0x0080 is the progress whose
     * ErrCode holds the ERR_MMS_MOVABLE_ codes below.
     */
    public static final short   PRG_MMS_GET_SRC_BLADEINFO               = 0x0060;
    public static final short   PRG_MMS_GET_DST_BLADEINFO               = 0x0065;
    public static final short   PRG_MMS_GET_LPARINFO                    = 0x0070;
    public static final short   PRG_MMS_MOBABLE_CHECK                   = 0x0080;

    /**
     * Movability check results, compared against the whole ErrCode; the 0x2xxx and 0x1xxx groups
     * share one switch, and three of the 0x2xxx codes set the retry flag as connection failures.
     */
    public static final short   ERR_MMS_MOVABLE_INVALID_FORMAT          = 0x2001;
    public static final short   ERR_MMS_MOVABLE_LPAR_IS_FAILURE         = 0x2002;
    public static final short   ERR_MMS_MOVABLE_INVALID_VNIC            = 0x2003;
    public static final short   ERR_MMS_MOVABLE_INVALID_PCI             = 0x2004;
    public static final short   ERR_MMS_MOVABLE_HYPER_VIRSION           = 0x1001;
    public static final short   ERR_MMS_MOVABLE_LMOVER_VIRSION          = 0x1002;
    public static final short   ERR_MMS_MOVABLE_BLADE_MODEL             = 0x1003;
    public static final short   ERR_MMS_MOVABLE_DEDCATED_PCI            = 0x1004;
    public static final short   ERR_MMS_MOVABLE_PCI_MAPPING             = 0x1005;
    public static final short   ERR_MMS_MOVABLE_USB_DEVID               = 0x1006;
    public static final short   ERR_MMS_MOVABLE_SFC_DEVID               = 0x1007;
    public static final short   ERR_MMS_MOVABLE_PROCGROUP               = 0x1008;
    public static final short   ERR_MMS_MOVABLE_DENYACT                 = 0x1009;
    public static final short   ERR_MMS_MOVABLE_CPUID                   = 0x100E;
    public static final short   ERR_MMS_MOVABLE_CPUID_AESNI             = 0x100F;

    /**
     * Step numbers taken from the top four bits of ErrCode when progress is PRG_MMS_LPARDEFINE;
     * decodeExOnDefine switches on them, and steps 9 to 15 have no case.
     */
    private static final int    DEFERR_ON_START                     = 	 0;
    public static final  int    DEFERR_ON_LPAR                      = 	 1;
    private static final int    DEFERR_ON_USB                       = 	 2;
    public static final  int    DEFERR_ON_VNIC                      = 	 3;
    private static final int    DEFERR_ON_VFC                       =	 4;
    private static final int    DEFERR_ON_PROM                      = 	 5;
    private static final int    DEFERR_ON_ATTR                      = 	 6;
    private static final int    DEFERR_ON_PROCGROUP                 = 	 7;
    private static final int    DEFERR_ON_ACTCHECK                  = 	 8;

    /**
     * Compared with the whole low half of ErrCodeEx under DEFERR_ON_ATTR.
     */
    private static final int    DEFATTR_VC                          =    1;
    private static final int    DEFATTR_VC_FULL                     =    2;

    /**
     * Sub-step codes read from bits 16-31 of the low half of ErrCodeEx under DEFERR_ON_LPAR; codes
     * without a case there fall to the generic unexpected-condition message.
     */
    private static final int    SET_NAME                            = 	 1;
    private static final int    SET_PROC                            = 	 2;
    private static final int    SET_SRV                             = 	 3;
    private static final int    SET_MEM                             = 	 4;
    private static final int    SET_ID                              = 	 5;
    private static final int    SET_AA                              = 	 6;
    private static final int    SET_AC                              =    7;
    private static final int    SET_PC                              = 	 8;
    private static final int    SET_PB                              = 	 9;
    private static final int    SET_NO_NAME                         = 	10;
    public static final  int    SET_DEVTYPE                         = 	11;

    /**
     * VNIC sub-steps, read from the same bits 16-31 of the low half of ErrCodeEx under
     * DEFERR_ON_VNIC and DEFERR_ON_PROM.
     */
    public static final  int    STEP_DEF_VNIC_DEF                   = 	 1;
    private static final int    STEP_DEF_VNIC_VLAN                  = 	 2;
    private static final int    STEP_DEF_VNIC_PROM                  = 	 3;
    private static final int    STEP_DEF_VNIC_PACK                  = 	 4;

    private static final int    STEP_DEF_VFC_GETMAP                 = 	 5;
    private static final int    STEP_DEF_VFC_ALLOC                  = 	 6;

    private static final int    STEP_DEF_CONTROL                    = 	  255;


    // values
    public byte		Module;                 // Error Module ID
    /**
     * Two bytes on the wire for ordinary modules, but only the low byte is written or read for the
     * HVM modules.
     */
    public short 	Progress;               // Progress ID
    /**
     * For progress 0x0030 the top four bits select the decodeExOnDefine step.
     */
    public int          ErrCode;                // Error code (for display)
    /**
     * Follows one padding byte on the wire; decodeExOnDefine splits it into 32-bit halves.
     */
    public long         ErrCodeEx;              // Error code detail
    // - for Source/Destination HVM
    public short        DeviceID;               // - Device ID
    public int          DevInstance;            // - Instance
    public int          DevError;               // - Error status for each device

    /*************************************************************************
     * Internals
     ************************************************************************/
    private void initMembers(){
        // Zeroes every value field, so a new instance starts in the state isNoReason reports as no
        // reason.
        Module      =  0;
        Progress    =  0;
        ErrCode     =  0;
        ErrCodeEx   = 0L;
        DeviceID    =  0;
        DevInstance =  0;
        DevError    =  0;
    }

    /*************************************************************************
     * Constructor
     ************************************************************************/
    public CErrorCode()
    {
        initMembers();
    }

    /*************************************************************************
     * Constructor
     ************************************************************************/
    public CErrorCode(byte module, short progress, int errcode)
    {
        // ErrCodeEx and the device fields stay zero.
        initMembers();
        Module   = module;
        Progress = progress;
        ErrCode  = errcode;
        ErrCodeEx = 0L;
    }

    /*************************************************************************
     * Constructor
     ************************************************************************/
    public CErrorCode(byte module, short progress, int errcode, long errcodeex)
    {
        // Leaves the device fields at zero, so for an HVM module getValueL packs a zero device ID
        // and instance.
        initMembers();
        Module    = module;
        Progress  = progress;
        ErrCode   = errcode;
        ErrCodeEx = errcodeex;
    }

    /*************************************************************************
     * Constructor / ByteBuffer -position is changed-
     ************************************************************************/
    public CErrorCode(ByteBuffer bufErrCode) throws Exception
    {
        // Reads exactly ERRCODE_LENGTH bytes from the current position in the buffer's own byte
        // order, which the caller must already have set to match the sender; getByteBuffer writes
        // in CNetConst.NETWORK_BYTE_ORDER. Fewer than 16 remaining bytes makes a read or the
        // position call throw.
        initMembers();
        // This first byte decides how the remaining 15 bytes are read.
        Module   = bufErrCode.get();
        if(Module == MODULE_HYPER_SRC || Module == MODULE_HYPER_DST) {
            // Source/Destination HVM
            Progress     = bufErrCode.get();
            DeviceID     = bufErrCode.getShort();
            DevInstance  = bufErrCode.getInt();
            DevError     = bufErrCode.getInt();
            // Skips four trailing padding bytes so the position ends 16 bytes past its start.
            bufErrCode.position(bufErrCode.position() + 4);
        }
        else {
            // others
            Progress = bufErrCode.getShort();
            ErrCode  = bufErrCode.getInt();
            // Skips the single padding byte between ErrCode and ErrCodeEx.
            bufErrCode.position(bufErrCode.position() + 1);
            ErrCodeEx = bufErrCode.getLong();
        }

    }

    /*************************************************************************
     * Get status as ByteBuffer
     ************************************************************************/
    public ByteBuffer getByteBuffer()
    {
        // allocate zero-fills, so the padding bytes skipped below go out as zeros.
        ByteBuffer src = ByteBuffer.allocate(ERRCODE_LENGTH);
        if(src==null) return(null);
        // Order must be set before the first multi-byte put for the shorts, ints and long to be
        // written in network order.
        src.order(CNetConst.NETWORK_BYTE_ORDER);

        src.put(Module);
        if(Module == MODULE_HYPER_SRC || Module == MODULE_HYPER_DST) {
            // Source/Destination HVM
            src.put((byte)(Progress & 0xff));
            src.putShort(DeviceID);
            src.putInt(DevInstance);
            src.putInt(DevError);
            // Moves past four padding bytes, leaving them zero.
            src.position(src.position() + 4);

        }
        else {
            // others
            src.putShort(Progress);
            src.putInt(ErrCode);
            // Leaves one zero padding byte so ErrCodeEx lands at offset 8.
            src.position(src.position() + 1);
            src.putLong(ErrCodeEx);
        }

        // Returned with position at 16, the end of the buffer; callers must flip or rewind it
        // before reading or sending.
        return(src);
    }

    /*************************************************************************
     * Checking
     ************************************************************************/
    public boolean isNoReason()
    {
        // A record whose only non-zero data is in ErrCodeEx or the device fields still counts as
        // having no reason.
        if(Module   == 0 &&
           Progress == 0 &&
           ErrCode  == 0  )
        {
            return(true);
        }

        return(false);
    }

    public boolean isAbort()
    {
        boolean ret = false;

        return(ret);
    }

    /*************************************************************************
     * Utilities
     ************************************************************************/
    public String getValueStr()
    {
        // Formats both packed halves via CConvertName.HexLong, low value first, joined by a colon.
        return(CConvertName.HexLong(getValueL()) + ":" + CConvertName.HexLong(getValueH()));
    }

    public long getValueL()
    {
        long ret = (long)0;

        // Bit slots of the packed value: ordinary modules use module 0-7, progress 8-23 and
        // ErrCode 24-55; HVM modules use module 0-7, progress low byte 8-15, device ID 16-31 and
        // instance 32-63.
        long maskModule   = Long.parseLong("00000000000000ff", 16);
        long maskProgress = Long.parseLong("0000000000ffff00", 16);
        long maskErrCode  = Long.parseLong("00ffffffff000000", 16);
        long maskDevID    = Long.parseLong("000000000000ff00", 16);
        long maskInstance = Long.parseLong("00000000ffff0000", 16);
        // Long.parseLong rejects hex values above Long.MAX_VALUE, so the upper-half mask is parsed
        // as 0x7fffffff80000000 and shifted left once to give 0xffffffff00000000.
        long maskDevICode = Long.parseLong("7fffffff80000000", 16);
        maskDevICode = maskDevICode << 1;

        // A zero module yields 0 whatever the other fields hold.
        if(Module == 0) {
            ret = (long)0;
        }
        else if(Module == MODULE_HYPER_SRC || Module == MODULE_HYPER_DST) {
            // Shift binds tighter than & and & tighter than |, so each field is shifted, masked to
            // its slot, then ORed; the masks also strip the sign extension that casting negative
            // values to long brings. Example: Module 6, Progress 0x30, DeviceID 0x109, DevInstance
            // 2 gives 0x0000000201093006.
            ret =  (long)Module             << 0  & maskModule   |
                   (long)Progress           << 8  & maskDevID    |
                   (long)DeviceID           << 16 & maskInstance |
                   (long)DevInstance        << 32 & maskDevICode;
        }
        else {
            // Example: Module 2, Progress 0x0010, ErrCode 3 gives 0x0000000003001002, whose low 24
            // bits, 0x001002, are the getReasonString key; the top byte stays zero.
            ret =  (long)Module             << 0  & maskModule   |
                   (long)Progress           << 8  & maskProgress |
                   (long)ErrCode            << 24 & maskErrCode;
        }

        return(ret);
    }

    public long getValueH()
    {
        long ret = (long)0;

        // Masking to 32 bits keeps a negative DevError from filling the upper half by sign
        // extension; DevError -1 gives 0x00000000ffffffff.
        long maskDevICode = Long.parseLong("00000000ffffffff", 16);

        if(Module == MODULE_HYPER_SRC || Module == MODULE_HYPER_DST) {
            ret =  (long)DevError           << 0  & maskDevICode;
        }
        else {
            // Ordinary modules return the detail code unchanged, so getValueL and getValueH
            // together hold every field of that layout.
            ret =  ErrCodeEx;
        }

        return(ret);
    }

    /**
     * Builds the message for a failed LPAR definition from the step getReasonString passes in, the
     * top four bits of ErrCode. An empty string comes back for steps 9 to 15 and for codes with no
     * matching case, and getReasonString turns that into Unknown error.
     */
    public String decodeExOnDefine(int step)
    {
        String  msg     = "";
        // Under the VNIC and VFC steps the high half is formatted as a device identifier and the
        // low half splits into bits 16-31 and bits 0-15.
        int     ErrCodeExH = (int)(ErrCodeEx >> 32);
        // The cast to int keeps bits 0-31 of ErrCodeEx.
        int     ErrCodeExL = (int)(ErrCodeEx & 0xFFFFFFFF);

        // Logs the step and both halves in hex on every call.
        DebugOut.println("decodeExOnDefine:" + step + ":" + Integer.toHexString(ErrCodeExH) + ":" + Integer.toHexString(ErrCodeExL));

        // Checked before the step, so ErrCode -1 wins although its top nibble would select step
        // 15.
        if(ErrCode == -1) {
            return("Connection refused (MMS-Blade)");
        }

        switch(step) {
        case DEFERR_ON_START:
            // Masks off the step nibble, which is 0 here, leaving the 28-bit code; values outside
            // 1-5 give an empty message.
            switch(ErrCode & 0xFFFFFFF) {
            case 1:
                msg = "The MMS could not define a LPAR because LPAR definitions is full on the target Blade.";
                break;
            case 2:
                msg = "The MMS could not define a LPAR because the specified LPAR can not be allocated for a LPAR migration.";
                break;
            case 3:
                msg = "The MMS could not define a LPAR because the specified LPAR can not be allocated for a LPAR migration.";
                break;
            case 4:
                msg = "The MMS could not define a LPAR because the specified LPAR can not be allocated for a LPAR migration.";
                break;
            case 5:
                msg = "The MMS could not define a LPAR because the specified LPAR had be already defined.";
                break;
            }
            break;
        case DEFERR_ON_LPAR:
            // Bits 16-31 of the low half hold a SET_ code; e.g. a low half of 0x00040000 selects
            // SET_MEM.
            switch((ErrCodeExL >> 16) & 0xFFFF){
            case SET_NAME:
                msg = "The MMS could not define a LPAR because the specified LPAR is the same LPAR name in the destination blade.";
                break;
            case SET_PROC:
                msg = "The MMS could not define a LPAR because there are not free processors in the destination blade.";
                break;
            case SET_MEM:
                msg = "The MMS could not define a LPAR because there is not enough memory in the destination blade.";
                break;
            case SET_NO_NAME:
                msg = "The MMS could not define a LPAR because the name of the specified LPAR is 'NO_NAME'";
                break;
            case SET_DEVTYPE:
                msg = "The MMS could not define a LPAR because there have not accepted VNIC device type in the destination blade.";
                break;
            default:
                msg = "The MMS could not define a LPAR because the specified LPAR has an unexpected condition.";
                break;
            }
            break;
        case DEFERR_ON_USB:
            msg = "The MMS could not define a USB port on a LPAR because the specified USB has an unexpected condition.";
            break;
        case DEFERR_ON_VNIC:
        case DEFERR_ON_PROM:
            // The high half names the VNIC and bits 0-15 of the low half give its number; e.g. a
            // low half of 0x00020003 yields "#3" with the VLAN message.
            String dev = CConvertName.getVnicID(ErrCodeExH);
            String devInfo = "#" + Integer.toString(ErrCodeExL & 0xFFFF) + " (Virtual NIC: " + dev + ")";
            switch((ErrCodeExL >> 16) & 0xFFFF){
            case STEP_DEF_VNIC_DEF:
                msg = "There is not enough VNIC device " + devInfo + " to define a LPAR.";
                break;
            case STEP_DEF_VNIC_VLAN:
                msg = "The MMS could not define a VNIC " + devInfo + " on a LPAR because the specified VNIC has VLAN IDs which are not acceptable in the destination blade.";
                break;
            case STEP_DEF_VNIC_PROM:
                msg = "The MMS could not define a VNIC " + devInfo + " to a promiscuous mode because this mode is not acceptable in the destination blade.";
                break;
            default:
                msg = "The MMS could not define a LPAR because the specified VNIC " + devInfo + " has an unexpected condition.";
                break;
            }
            break;
        case DEFERR_ON_VFC:
            // Slot and port both zero mark the case with no shared FC device at all; any other
            // pair reports exhausted vfcIDs on that slot and port.
            int slot = (ErrCodeExL >> 16) & 0xFFFF;
            int port = (ErrCodeExL >> 0) & 0xFFFF;
            if(slot == 0 && port == 0) {
            // The destination blade does not have an installed shared FC device.
            String bdf = "(Bus#:Dev#.Func# = " + CConvertName.getBDFFormat(ErrCodeExH) + ")";
            msg = "The destination blade does not have an installed shared FC device " + bdf + " to define a LPAR.";
            }
            else {
            String bdf = "(DST-Slot = " + Integer.toString(slot) + ", DST-Port = " + Integer.toString(port) + ", ";
            bdf += "Bus#:Dev#.Func# = " + CConvertName.getBDFFormat(ErrCodeExH) + ")";
            // There is not enough vfcID.
            msg = "There is not enough vfcID on the shared FC device " + bdf + " to define a LPAR.";
            }
            break;
        case DEFERR_ON_ATTR:
            // Compares the whole low half, so any bit set in 16-31 sends it to the default
            // message.
            switch(ErrCodeExL){
            case DEFATTR_VC:
                msg = "The MMS could not define a LPAR because the Virtual-Console on the specified LPAR has an unexpected condition.";
                break;
            case DEFATTR_VC_FULL:
                msg = "The MMS could not define a LPAR because the Virtual-Console on the specified Blade is not empty.";
                break;
            default:
                msg = "The MMS could not define a LPAR because some attribute of the specified LPAR has an unexpected condition.";
                break;
            }
            break;
        case DEFERR_ON_PROCGROUP:
            // Switches on the full ErrCode, whose top nibble must be 7 here because it selected
            // this step.
            switch(ErrCode) {
            case 0x70000001:
                msg = "The MMS could not define a LPAR because the specified processor group has not been defined.";
                break;

            case 0x70000002:
                msg = "The MMS could not define a LPAR because the specified processor group is busy.";
                break;
            }
            break;
        case DEFERR_ON_ACTCHECK:
            // These literals exceed Integer.MAX_VALUE and so are negative ints; the arithmetic
            // shift in getReasonString gives 0xFFFFFFF8 for them and the & 0xF reduces that to 8,
            // which is how they reach this case.
            switch(ErrCode) {
            case 0x80000001:
                msg = "The destination LPAR will not be activated because there is not enough CPUs in the destination blade.";
                break;

            case 0x80000002:
                msg = "The destination LPAR will not be activated because there is not enough memory in the destination blade.";
                break;

            case 0x80000003:
                msg = "The destination LPAR will not be activated because there is not enough memory in the destination blade to be due to memory fragmentation.";
                break;

            case 0x80000004:
                // Code 4 gives a message only with this exact low half; any other leaves the
                // result empty.
                if(ErrCodeExL == 0x0020000B) {
                msg = "The MMS could not activate LPAR. The number of activated LPAR reaches the maximum.";
                }
                break;
            }
            break;

        }

        return(msg);
    }

    public String getLocation()
    {
        String strModule = "";

        // NaN only when Module, Progress and ErrCode are all zero; Module 0 with a non-zero
        // progress falls to the default branch and prints UNKNOWN(0).
        if(isNoReason()) {
            return "NaN";
        }

        switch(Module){
        case MODULE_MMC:
            strModule += "MMC";
            break;
        case MODULE_MMS:
            strModule += "MMS";
            break;
        case MODULE_MMSTHREAD:
            strModule += "MMSThread";
            break;
        case MODULE_LPAR_SRC:
            strModule += "LPARMover(SRC)";
            break;
        case MODULE_LPAR_DST:
            strModule += "LPARMover(DST)";
            break;
        case MODULE_HYPER_SRC:
            strModule += "HVM(SRC)";
            break;
        case MODULE_HYPER_DST:
            strModule += "HVM(DST)";
            break;
        default:
            // Concatenating a byte prints signed decimal, so 0x80 appears as UNKNOWN(-128).
            strModule += "UNKNOWN(" + Module + ")";
            break;
        }
        return(strModule);
    }

    /**
     * Returns the reason text and a flag passed as COutputLibMsg's second argument, set true for
     * the empty record, the connection-refused reasons and the LPAR-not-found case. maskMoveErr is
     * read only under the LPAR Mover keys for modules 4 and 5 with progress 0x30 to 0x70.
     */
    public COutputLibMsg getReasonString(long maskMoveErr)
    {
        String strReason   = "";
        boolean hopeRetry = false;

        // low 24 bits of the value: module and progress
        int ErrCodeStep  = (int)((getValueL() >> 0) & 0xFFFFFF);

        // Tests only Module, unlike getLocation's isNoReason; the flag is true on this return.
        if(Module == 0) {
            return(new COutputLibMsg("NaN", true));
        }

        // Keys read as progress << 8 | module; e.g. 0x003002 is PRG_MMS_LPARDEFINE from MODULE_MMS
        // and 0xF00303 is progress 0xF003 from MODULE_MMSTHREAD. Keys without a case leave the
        // reason empty.
        switch(ErrCodeStep) {
        case 0x000101:
            strReason = "Connection refused (MMC-MMS)";
            hopeRetry = true;
            break;
        case 0x000103:
            strReason = "Internal error";
            break;
        case 0x000203:
            strReason = "Internal error";
            break;
        case 0x000301:
            strReason = "Connection refused (MMC-MMS)";
            hopeRetry = true;
            break;
        case 0x000303:
            strReason = "Internal error";
            break;
        case 0x000401:
            strReason = "Connection refused (MMC-MMS)";
            hopeRetry = true;
            break;
        case 0x000403:
            strReason = "Internal error";
            break;
        case 0x000501:
            strReason = "The specified blade is not found.";
            break;
        case 0x000503:
            strReason = "Internal error";
            break;
        case 0x000603:
            strReason = "Internal error";
            break;
        case 0x000703:
            strReason = "Internal error";
            break;
        case 0x000803:
            strReason = "Internal error: The MMS thread could not activate the destination LPAR. (The MMS thread could not allocate enough resource to activate)";
            break;
        case 0x000903:
            strReason = "Internal error";
            break;
        case 0x000A03:
            strReason = "Internal error";
            break;
        case 0x000B03:
            strReason = "Internal error: The MMS thread could not delete the specified LPAR.";
            break;
        // Inner switches here have no default, so an unlisted ErrCode leaves the reason empty and
        // it ends as Unknown error.
        case 0x001002:
            switch(ErrCode) {
            case ERR_MMS_INVALID:
                strReason = "Connection refused or internal error";
                break;
            case ERR_MMS_METHOD:
                strReason = "The specified method is not supported.";
                break;
            case ERR_MMS_CONFFILE:
                strReason = "A syntax error occurs when the MMS read a configuration file (mg_mng.conf).";
                break;
            case ERR_MMS_RESOURCE_IP:
                strReason = "This LPAR Migration was canceled because the MMS has already assigned every reserved IP to NIC adapter for other migration. Please wait until another migration is completed.";
                break;
            case ERR_MMS_INVALID_LPARNUM_SRC:
                strReason = "The specified source LPAR number is invalid.";
                break;
            case ERR_MMS_INVALID_LPARNUM_DST:
                strReason = "The specified destination LPAR number is invalid.";
                break;
            }
            break;
        case 0x002002:
            switch(ErrCode) {
            case ERR_MMS_CONNECT_SRC:
                strReason = "Connection refused (MMS-Blade)";
                hopeRetry = true;
                break;
            case ERR_MMS_CONNECT_DST:
                strReason = "Connection refused (MMS-Blade)";
                hopeRetry = true;
                break;
            case ERR_MMS_EXEC_ANOTHER_MG:
                strReason = "The specified blade is busy. Please wait until another migration is completed.";
                break;
            case ERR_MMS_EXEC_ANOTHER_OP:
                strReason = "The specified blade is busy. Please wait until another operation is completed.";
                break;
            }
            break;
        case 0x003002:
            // Passes the top four bits of ErrCode as the step; >> is arithmetic, so the & 0xF is
            // needed when the top bit is set, e.g. 0x80000001 gives 8.
            strReason = decodeExOnDefine((ErrCode >> 28) & 0xF);
            break;
        case 0x003004:
        case 0x004004:
        case 0x005004:
        case 0x005504:
        case 0x006004:
        case 0x007004:
            // LPAR Mover error in the source blade
            switch((int)maskMoveErr) {
            case 1:
                strReason = "Internal error occurred in initializing the LPAR Mover thread.";
                break;
            case 2:
                strReason = "Connection refused (LPAR Mover-LPAR Mover)";
                hopeRetry = true;
                break;
            case 3:
                strReason = "Internal error: There is not enough resource for this operation.";
                break;
            case 4:
                strReason = "Internal error: The LPAR Mover could not get MAC/WWNs in the source blade.";
                break;
            case 5:
                strReason = "Internal error: The LPAR Mover could not set MAC/WWNs in the source blade.";
                break;
            case 6:
                strReason = "Internal error: The LPAR Mover could not get device states in the source blade.";
                break;
            case 7:
                strReason = "Internal error: The LPAR Mover could not get memory contents in the source blade.";
                break;
            case 15:
                strReason = "Internal error: The LPAR Mover could not get an error code in the source blade.";
                break;
            case 17:
                strReason = "Internal error: The LPAR Mover received a corrupted packet in the source blade.";
                break;
            case 20:
                strReason = "Internal error: The LPAR Mover could not create migration files.";
                break;
            case 22:
                strReason = "Internal error: The LPAR Mover could not get the RTC time.";
                break;
            case 32:
                strReason = "Terminated by user";
                break;
            case 48:
                strReason = "Internal error occurs in the HVM.";
                break;
            }
            break;
        case 0x003005:
        case 0x004005:
        case 0x005005:
        case 0x005505:
        case 0x006005:
        case 0x007005:
            // LPAR Mover error in the destination blade
            switch((int)maskMoveErr) {
            case 1:
                strReason = "Internal error occurred in initializing the LPAR Mover thread.";
                break;
            case 2:
                strReason = "Connection refused (LPAR Mover-LPAR Mover)";
                hopeRetry = true;
                break;
            case 3:
                strReason = "Internal error: There is not enough resource for this operation.";
                break;
            case 4:
                strReason = "Internal error: The LPAR Mover could not get MAC/WWNs in the destination blade.";
                break;
            case 5:
                strReason = "Internal error: The LPAR Mover could not set MAC/WWNs in the destination blade.";
                break;
            case 6:
                strReason = "Internal error: The LPAR Mover could not set device states in the destination blade.";
                break;
            case 7:
                strReason = "Internal error: The LPAR Mover could not set memory contents in the destination blade.";
                break;
            case 8:
                strReason = "Internal error: The LPAR Mover could not set the RTC time in the destination blade.";
                break;
            case 9:
                strReason = "Internal error: The LPAR Mover could not set the TSC difference in the destination blade.";
                break;
            case 13:
                strReason = "Internal error: The LPAR Mover could not pre-activate in the destination blade.";
                break;
            case 14:
                strReason = "Internal error: The LPAR Mover could not get the power state in the destination blade.";
                break;
            case 15:
                strReason = "Internal error: The LPAR Mover could not get an error code in the destination blade.";
                break;
            case 17:
                strReason = "Internal error: The LPAR Mover received a corrupted packet in the destination blade.";
                break;
            case 18:
                strReason = "Internal error: The LPAR Mover could not get internal data.";
                break;
            case 19:
                strReason = "Internal error: Failed in a pre-activation process";
                break;
            case 22:
                strReason = "Internal error: The LPAR Mover could not get the RTC time.";
                break;
            case 32:
                strReason = "Terminated by user";
                break;
            case 48:
                strReason = "Internal error occurs in the HVM.";
                break;
            }
            break;
        case 0x004002:
            strReason = "Connection refused (MMS-Blade)";
            hopeRetry = true;
            break;
        case 0x006002:
            strReason = "Connection refused (MMS-Blade)";
            hopeRetry = true;
            break;
        case 0x006502:
            strReason = "Connection refused (MMS-Blade)";
            hopeRetry = true;
            break;
        case 0x007002:
            strReason = "The specified LPAR is not found.";
            hopeRetry = true;
            break;
        // Movability check results are matched against the whole ErrCode.
        case 0x008002:
            switch(ErrCode) {
            case CErrorCode.ERR_MMS_MOVABLE_HYPER_VIRSION:
                strReason = "The migration version mismatch between the source and the destination.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_LMOVER_VIRSION:
                strReason = "The migration version mismatch between the source and the destination.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_BLADE_MODEL:
                strReason = "The type of blade mismatch between the source and the destination.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_DEDCATED_PCI:
                strReason = "The source LPAR has some dedicated devices.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_PCI_MAPPING:
                strReason = "The specified method is not supported.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_USB_DEVID:
                strReason = "The type of chipset on the destination blade is different from the source chipset.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_SFC_DEVID:
                strReason = "The MMS could not attach the shared FC in the destination blade because there is not FC Card on the slot, which is on the same location in the source blade, in the destination blade.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_PROCGROUP:
                strReason = "The destination HVM has not supported a LPAR Migration with a processor group.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_DENYACT:
                strReason = "The destination HVM has not supported a LPAR Migration with a guest OS timed out.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_CPUID:
                strReason = "CPUIDs are different.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_CPUID_AESNI:
                strReason = "CPUIDs(AES-NI, PCLMULQDQ) are different.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_INVALID_FORMAT:
                strReason = "Connection refused (MMS-Blade)";
                hopeRetry = true;
                break;
            case CErrorCode.ERR_MMS_MOVABLE_LPAR_IS_FAILURE:
                strReason = "The MMS could not accept a migration with a corrupted LPAR.";
                break;
            case CErrorCode.ERR_MMS_MOVABLE_INVALID_VNIC:
                strReason = "Connection refused (MMS-Blade)";
                hopeRetry = true;
                break;
            case CErrorCode.ERR_MMS_MOVABLE_INVALID_PCI:
                strReason = "Connection refused (MMS-Blade)";
                hopeRetry = true;
                break;
            }
            break;
        // Progress 0x1008 from MODULE_LPAR_DST; this key does not read maskMoveErr.
        case 0x100805:
            strReason = "The specified LPAR had been moved, but The MMS thread could not allocate enough resource to activate.";
            break;
        case 0xF00103:
            strReason = "The specified method is not supported.";
            break;
        case 0xF00203:
            strReason = "The specified media is not supported.";
            break;
        case 0xF00303:
            strReason = "The specified LPAR is busy, please wait until another migration is completed.";
            break;
        case 0xF00403:
            strReason = "Internal error";
            break;
        case 0xF00603:
            strReason = "Internal error";
            break;
        case 0xF00703:
            strReason = "Internal error";
            break;
        case 0xF00803:
            strReason = "Internal error";
            break;
        case 0xF00903:
            strReason = "The MMS could not accept a migration with activated LPAR. Please shutdown the specified LPAR, and try again.";
            break;
        case 0xF00A03:
            strReason = "Connection refused (MMS-Blade)";
            hopeRetry = true;
            break;
        case 0xF00B03:
            strReason = "There is not enough memory to activate the specified LPAR.";
            break;
        }


        // Device Error
        switch(ErrCodeStep & 0xFFFF) {
        // Runs after the first switch; its keys end in 06 or 07, the HVM modules, which the first
        // switch never matches, so at most one switch sets the reason. Example: Module 6, Progress
        // 0x30, DeviceID 0x109 gives step 0x093006, masked to 0x3006, and reports the NVRAM set
        // failure.
        case 0x3006:
        case 0x4006:
            // Device IDs other than these two leave the reason empty.
            switch(DeviceID) {
            case 0x109:
                strReason = "Internal error: The HVM could not set the device (NVRAM) information.";
                break;
            case 0x10B:
                strReason = "Internal error: The HVM could not set the device (VFC Flash Rom) information.";
                break;
            }
            break;

        case 0x3007:
        case 0x4007:
            switch(DeviceID) {
            case 0x109:
                strReason = "Internal error: The HVM could not get the device (NVRAM) information.";
                break;
            case 0x10B:
                strReason = "Internal error: The HVM could not get the device (VFC Flash Rom) information.";
                break;
            }
            break;
        }



        // Any path that set no text, including an empty result from decodeExOnDefine, reports
        // Unknown error.
        if(strReason.compareTo("") == 0) {
            strReason = "Unknown error";
        }
        return(new COutputLibMsg(strReason, hopeRetry));
    }
}
