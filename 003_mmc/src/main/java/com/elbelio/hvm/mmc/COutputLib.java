package com.elbelio.hvm.mmc;

/**
 * Writes result lines to standard output. Error lines start with "EMG" and end with a source tag
 * and a message.
 */
public class COutputLib {
	public static final int EMG_SUCCESS = 0;
	public static final int EMG_CONNECTION_REFUSED_MMC = 1;
	public static final int EMG_INVALID_RESOURCE = 2;
	public static final int EMG_INVALID_FORMAT = 3;
	public static final int EMG_INVALID_REQUEST = 4;
	public static final int EMG_REQUEST_FAILED = 5;
	
	public static void success() {
		COutputLib.println(EMG_SUCCESS);
	}
	
	public static void println(final int errorType) {
		String str = "";
		
		switch( errorType ) {
		case EMG_SUCCESS:
			str = "Success";
			break;
		case EMG_CONNECTION_REFUSED_MMC:
			str = "EMG0000000000000101:0000000000000000:0000000000000001:(0):MMC:" + "Connection refused (MMC-MMS)";
			break;
		case EMG_INVALID_RESOURCE:
			str = "EMG0000000000000201:0000000000000000:0000000000000001:(0):MMC:" + "Connection refused (MMC-MMS)";
			break;
		case EMG_INVALID_FORMAT:
			str = "EMG0000000000000301:0000000000000000:0000000000000001:(0):MMC:" + "Connection refused (MMC-MMS)";
			break;
		case EMG_INVALID_REQUEST:
			str = "EMG0000000000000401:0000000000000000:0000000000000001:(0):MMC:" + "Connection refused (MMC-MMS)";
			break;
		case EMG_REQUEST_FAILED:
			str = "EMG0000000000000501:0000000000000000:0000000000000001:(0):MMC:" + "Specified blade is not found.";
			break;
		default:
			// Unknown codes keep only their low 16 bits, which are then shifted left 8 with bit 0
			// set. For example 0x12 gives 0x1201, and -1 gives 0xffff01.
			int value = (errorType&0xffff); //MAX::16bit
			str = "EMG" + CConvertName.HexLong((value<<8)|0x1) + ":0000000000000000:0000000000000001:(0):MMC:Internal error";
		}
		
		System.out.println(str);
	}
	
	public static void recoveryAddrs(final Long srcBladeAddr, final Long dstBladeAddr) {
		// Both addresses are unboxed here, so a null Long throws NullPointerException. A zero
		// address means that side gets no line.
		if (srcBladeAddr != 0) {
			System.out.println("This recovery effected in "
				+ CConvertName.IPfromLong(srcBladeAddr));
		}
		if (dstBladeAddr != 0) {
			System.out.println("This recovery effected in "
				+ CConvertName.IPfromLong(dstBladeAddr));
		}
	}
	
	public static void recoverySuccess(final Long srcBladeAddr, final Long dstBladeAddr) {
		println(EMG_SUCCESS);
		recoveryAddrs(srcBladeAddr, dstBladeAddr);
	}
	
	public static void recovery(
			final Long ErrorCode,
			final Long srcBladeAddr,
			final Long dstBladeAddr) {
		// The low 24 bits pick the message and the bits above them pick the detail. For example
		// 0x01001110 gives reason 0x1110 (4368) and detail 1, the busy-LPAR message.
		final int reason = (int) (ErrorCode & 0xffffff);
		final int detail = (int) ((ErrorCode >> 24) & 0xffffffffffffffffl);
		String str = "";

		switch(reason) {
			case 16:
				str = "Connection refused (MMC-MMS)";
				break;
			case 4112:
			case 12304:
				str = "Connection refused (MMS-Specified blade IP="
					+ CConvertName.IPfromLong(srcBladeAddr) + ")";
				break;
			case 4368:
			case 12560:
				switch(detail) {
					case 1:
						str = "The specified LPAR is busy, please wait until another migration is completed.";
						break;
					case 2:
						str = "The specified LPAR was not failed.";
						break;
					case 3:
						str = "Internal error";
						break;
					case 17:
					case 18:
					case 19:
					case 20:
					case 21:
						str = "Internal error";
						break;
					case 33:
					case 39:
						str ="The MMS could not recover the specified LPAR from a failed-migration state because of activated LPAR."; 
						break;
					case 34:
					case 35:
					case 36:
					case 37:
					case 38:
					case 40:
					case 42:
						str = "Internal error";
						break;
					case 41:
						str = "The specified LPAR was not recover from a failed-migration state, and try again.";
						break;
					default:
						str = "Unknown error";
						break;
				}
				break;
			case 8208:
				str = "Connection refused (MMS-Blade IP=" 
					+ CConvertName.IPfromLong(dstBladeAddr) + ")";
				break;
			default:
				str = "Unknown error";
				break;
		}
		
		// The whole ErrorCode is printed, not just the reason, so the detail bits stay visible in
		// the output.
		System.out.println( "EMG"
								+ CConvertName.HexLong(ErrorCode) + ":"
								+ CConvertName.HexLong(0L) + ":"
								+ CConvertName.HexLong(1L) + ":"
								+ "(0):Recovery:" + str );
		recoveryAddrs(srcBladeAddr, dstBladeAddr);
	}
	
	public static void migrationFailure(
			final Long SrcErrorCode , final CErrorCode SrcModule ,
			final Long DstErrorCode , final CErrorCode DstModule) {
		System.out.println("Failure");
		
		final COutputLibMsg SrcMsg = SrcModule.getReasonString(SrcErrorCode);
		final COutputLibMsg DstMsg = DstModule.getReasonString(DstErrorCode);
		
		final String SrcStr = "EMG" + SrcModule.getValueStr() + ":"
				+ CConvertName.HexLong(SrcErrorCode) + ":"
				+ "(0)" + ":"
				+ SrcModule.getLocation() + ":"
				+ SrcMsg.Str;
		final String DstStr = "EMG" + DstModule.getValueStr() + ":"
				+ CConvertName.HexLong(DstErrorCode) + ":"
				+ "(1)" + ":"
				+ DstModule.getLocation() + ":"
				+ DstMsg.Str;
		
		// If only one side reports connection refused and both modules are non-zero, only the
		// other side's line is printed. A zero Module on one side prints only the other side's
		// line, and both zero prints both.
		if(((!SrcMsg.connectionRefused || DstMsg.connectionRefused) && SrcModule.Module != 0) || DstModule.Module == 0) {
			System.out.println(SrcStr);
		}
		if(((SrcMsg.connectionRefused || !DstMsg.connectionRefused) && DstModule.Module != 0) || SrcModule.Module == 0) {
			System.out.println(DstStr);
		}
	}

	public static void migState(long state) {
		// The cast keeps only the low 32 bits, so 0x100000005 prints as "0x5". A value with bit 31
		// set prints as eight hex digits.
		System.out.println("State:0x" + Integer.toHexString((int)(state & 0xffffffffffffffffl)) + ": " + CConvertName.MMCStageName(state));
	}
	
	public static void printVersion() {
		System.out.println( "MMC: version 1.0.19" );
	}
}
