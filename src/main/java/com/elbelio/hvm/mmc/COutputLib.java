/*
 * Prints result lines to standard output. Most take the form of an EMG code, two hex fields, a
 * side marker, a location and a message, joined by colons. println maps fixed status codes to
 * fixed lines. recovery splits a recovery result code into a category and a detail to choose its
 * text. migrationFailure decides whether the source line, the destination line or both are
 * printed. All methods are static and keep no state.
 */
package com.elbelio.hvm.mmc;

public class COutputLib {
	// /////////////////////////////////////////////////////////////////////////////
	// / エラーコード定数
	public final static int EMG_SUCCESS = 0;
	public final static int EMG_CONNECTION_REFUSED_MMC = 1;
	public final static int EMG_INVALID_RESOURCE = 2;
	public final static int EMG_INVALID_FORMAT = 3;
	public final static int EMG_INVALID_REQUEST = 4;
	public final static int EMG_REQUEST_FAILED = 5;
	public final static int EMG_MMC_MMS_VERSION_MISMATCH = 6;

	public COutputLib() {
	}

	public static void success() {
		println(EMG_SUCCESS);
	}

	public static void println(int error_code) {
		String output;
		String recov_addr = "";

		switch (error_code) {
		case EMG_SUCCESS:
			output = "Success";
			break;
		case EMG_CONNECTION_REFUSED_MMC:
			output = "EMG0000000000000101:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)";
			break;
		case EMG_INVALID_RESOURCE:
			output = "EMG0000000000000201:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)";
			break;
		case EMG_INVALID_FORMAT:
			output = "EMG0000000000000301:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)";
			break;
		case EMG_INVALID_REQUEST:
			output = "EMG0000000000000401:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)";
			break;
		case EMG_REQUEST_FAILED:
			output = "EMG0000000000000501:0000000000000000:0000000000000001:(0):MMC:Specified blade is not found.";
			break;
		case EMG_MMC_MMS_VERSION_MISMATCH:
			output = "EMG0000000000000601:0000000000000000:0000000000000001:(0):MMC:MMS version is mismatch (MMC-MMS)";
			break;
		default:
			// Example: code 7 gives (7 << 8) | 1 = 0x701, following the fixed codes, where code 6
			// appears as ...0601.
			output = "EMG" + CConvertName.HexLong((long) ((error_code & 0x0000ffff) << 8) | 1) +
				":0000000000000000:0000000000000001:(0):MMC:Internal error";
			break;
		}
		System.out.println(output);
	}

	public static void recoveryAddrs(Long bi_addr, Long mms_addr) {
		// Unboxing makes a null address throw; a zero address means none and prints nothing.
		if (bi_addr != 0) {
			System.out.println("This recovery effected in " +
				CConvertName.IPfromLong(bi_addr));
		}
		if (mms_addr != 0) {
			System.out.println("This recovery effected in " +
				CConvertName.IPfromLong(mms_addr));
		}
	}

	public static void recoverySuccess(Long bi_addr, Long mms_addr) {
		println(EMG_SUCCESS);
		recoveryAddrs(bi_addr, mms_addr);
	}

	public static void recovery(Long error_code, Long bi_addr, Long mms_addr) {
		// The low 24 bits give the category and the bits from 24 up give the detail. For example,
		// 0x2100001110 gives category 0x1110 and detail 0x21, which selects the activated-LPAR
		// message.
		int error_code_l = (int) (error_code & 0x00ffffff);
		int error_code_h = (int) ((error_code >> 24) & 0xffffffff);
		String errmsg;

		switch (error_code_l) {
		case 0x00000010:
			errmsg = "Connection refused (MMC-MMS)";
			break;
		case 0x00001010:
		case 0x00003010:
			errmsg = "Connection refused (MMS-Specified blade IP=" +
				CConvertName.IPfromLong(bi_addr) + ")";
			break;
		case 0x00001110:
		case 0x00003110:
			// The detail code is read only for categories 0x1110 and 0x3110; other categories
			// ignore it.
			switch (error_code_h) {
			case 0x00000021:
			case 0x00000027:
				errmsg = "The MMS could not recover the specified LPAR "
					+ "from a failed-migration state because of activated LPAR.";
				break;
			case 0x00000022:
			case 0x00000024:
			case 0x00000025:
			case 0x00000026:
			case 0x00000028:
			case 0x0000002a:
				errmsg = "Internal error";
				break;
			case 0x00000011:
			case 0x00000012:
			case 0x00000013:
			case 0x00000014:
			case 0x00000015:
				errmsg = "Internal error";
				break;
			case 0x00000003:
				errmsg = "Internal error";
				break;
			case 0x00000029:
				errmsg = "The specified LPAR was not recover" +
					" from a failed-migration state, and try again.";
				break;
			case 0x00000016:
				errmsg = "Loading recovery files failed." +
					" Hardware failures may have occurred.";
				break;
			case 0x00000023:
				errmsg = "Loading recovery files failed." +
					" Hardware failures may have occurred.";
				break;
			case 0x00000001:
				errmsg = "The specified LPAR is busy," +
					" please wait until another migration is completed.";
				break;
			case 0x00000002:
				errmsg = "The specified LPAR was not failed.";
				break;
			default:
				errmsg = "Unknown error";
			}
			break;
		case 0x00002010:
			errmsg = "Connection refused (MMS-Blade IP=" +
				CConvertName.IPfromLong(mms_addr) + ")";
			break;
		default:
			errmsg = "Unknown error";
		}

		// The full code is printed, not only the category.
		System.out.println("EMG" + CConvertName.HexLong(error_code) + ":" +
			CConvertName.HexLong(0) + ":" + CConvertName.HexLong(1) +
			":" + "(0)" + ":" + "Recovery:" + errmsg);

		// Addresses are printed after failures as well as after success.
		recoveryAddrs(bi_addr, mms_addr);
	}

	public static void migrationFailure(Long src_result, CErrorCode src_err, Long dst_result, CErrorCode dst_err) {
		System.out.println("Failure");

		COutputLibMsg tmp_src_msg = src_err.getReasonString(src_result);
		COutputLibMsg tmp_dst_msg = dst_err.getReasonString(dst_result);

		String src_msg = "EMG" + src_err.getValueStr() + ":"
			+ CConvertName.HexLong(src_result) + ":" + "(0)" + ":"
			+ src_err.getLocation() + ":" + tmp_src_msg.Str;

		String dst_msg = "EMG" + dst_err.getValueStr() + ":"
			+ CConvertName.HexLong(dst_result) + ":" + "(1)" + ":"
			+ dst_err.getLocation() + ":" + tmp_dst_msg.Str;

		// Because && binds tighter than ||, the source line prints when the destination Module is
		// zero, or when the source Module is nonzero and the source was not refused unless the
		// destination also was. For example, a refused source with an unrefused destination and
		// both modules nonzero prints only the destination line.
		if ((!tmp_src_msg.connectionRefused || tmp_dst_msg.connectionRefused)
				&& (src_err.Module != 0)
				|| (dst_err.Module == 0)) {
			System.out.println(src_msg);
		}

		// This mirrors the source test, so when neither side or both sides were refused, both
		// lines print.
		if ((tmp_src_msg.connectionRefused || !tmp_dst_msg.connectionRefused)
				&& (dst_err.Module != 0)
				|| (src_err.Module == 0)) {
			System.out.println(dst_msg);
		}
	}

	public static void migState(long MMCStage) {
		// The cast keeps the low 32 bits for the hex text; for example, 0x12 prints State:0x12
		// followed by its stage name.
		System.out.println("State:0x" + Integer.toHexString((int)(MMCStage & 0xffffffff)) + ": " + CConvertName.MMCStageName(MMCStage));
	}

	public static void printVersion() {
		System.out.println("MMC: version " + CNetConst.VERSION_MMC);
	}
}
