package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

/********************************************************************************************************************/
/********************************************************************************************************************/
/********************************************************************************************************************/
public class CErrorCode {
	/**
	 * Size in bytes of one serialized error code; both layouts fill exactly this length.
	 */
	public static final int ERRCODE_LENGTH						= 16;

	/**
	 * Modules 6 and 7 (HVM) switch the record to the device layout in the ByteBuffer constructor,
	 * getByteBuffer, getValueL and getValueH.
	 */
	public static final byte MODULE_MMC						= 1;
	public static final byte MODULE_MMS						= 2;
	public static final byte MODULE_MMSTHREAD					= 3;
	public static final byte MODULE_LPAR_SRC					= 4;
	public static final byte MODULE_LPAR_DST					= 5;

	public static final byte MODULE_HYPER_SRC					= 6;
	public static final byte MODULE_HYPER_DST					= 7;

	public static final short PRG_MMS_REQERROR					= 0x0010;
	public static final short PRG_MMS_OPBLOCK					= 0x0020;
	public static final short PRG_MMS_LPARDEFINE					= 0x0030;
	public static final short PRG_MMS_MIGRATION					= 0x0040;
	public static final short PRG_MMS_ABORTMIG					= 0x0050;

	/**
	 * ERR_MMS_* values repeat across groups (0x0001 appears three times), so an ErrCode has
	 * meaning only together with its Progress.
	 */
	public static final short ERR_MMS_INVALID					= 0x0001;
	public static final short ERR_MMS_METHOD					= 0x0002;
	public static final short ERR_MMS_CONFFILE					= 0x0003;
	public static final short ERR_MMS_RESOURCE_IP				= 0x0004;

	public static final short ERR_MMS_CONNECT_SRC				= 0x0001;
	public static final short ERR_MMS_CONNECT_DST				= 0x0002;

	public static final short ERR_MMS_EXEC_ANOTHER_MG			= 0x0003;
	public static final short ERR_MMS_EXEC_ANOTHER_OP				= 0x0004;

	public static final short ERR_MMS_NOEXEC					= 0x0001;
	public static final short ERR_MMS_NETWORK					= 0x0002;
	public static final short ERR_MMS_UNSUSPECTED				= 0x0003;
	public static final short ERR_MMS_ABORT						= 0x0005;

	public static final short PRG_MMS_GET_SRC_BLADEINFO				= 0x0060;
	public static final short PRG_MMS_GET_DST_BLADEINFO				= 0x0065;
	public static final short PRG_MMS_GET_LPARINFO				= 0x0070;
	public static final short PRG_MMS_MOBABLE_CHECK				= (short)0x0080;

	public static final short ERR_MMS_MOVABLE_INVALID_FORMAT			= (short)0x2001;
	public static final short ERR_MMS_MOVABLE_LPAR_IS_FAILURE			= (short)0x2002;
	public static final short ERR_MMS_MOVABLE_INVALID_VNIC			= (short)0x2003;
	public static final short ERR_MMS_MOVABLE_INVALID_PCI	= (short)0x2004;

	public static final short ERR_MMS_MOVABLE_HYPER_VIRSION	= (short)0x1001;
	public static final short ERR_MMS_MOVABLE_LMOVER_VIRSION	= (short)0x1002;
	public static final short ERR_MMS_MOVABLE_BLADE_MODEL		= (short)0x1003;
	public static final short ERR_MMS_MOVABLE_DEDCATED_PCI			= (short)0x1004;
	public static final short ERR_MMS_MOVABLE_PCI_MAPPING		= (short)0x1005;
	public static final short ERR_MMS_MOVABLE_USB_DEVID		= (short)0x1006;
	public static final short ERR_MMS_MOVABLE_SFC_DEVID		= (short)0x1007;

	private static final int DEFERR_ON_LPAR						= 1;
	private static final int DEFERR_ON_USB						= 2;
	private static final int DEFERR_ON_VNIC						= 3;
	private static final int DEFERR_ON_VFC						= 4;
	private static final int DEFERR_ON_PROM						= 5;
	private static final int DEFERR_ON_ATTR						= 6;

	private static final int DEFATTR_VC							= 1;

	private static final int SET_NAME							= 1;
	private static final int SET_PROC							= 2;
	private static final int SET_SRV							= 3;
	private static final int SET_MEM							= 4;
	private static final int SET_ID							= 5;
	private static final int SET_AA							= 6;
	private static final int SET_AC							= 7;
	private static final int SET_PC							= 8;
	private static final int SET_PB							= 9;
	private static final int SET_NO_NAME						= 10;

	private static final int STEP_DEF_VNIC_DEF					= 1;
	private static final int STEP_DEF_VNIC_VLAN				= 2;
	private static final int STEP_DEF_VNIC_PROM				= 3;
	private static final int STEP_DEF_VNIC_PACK				= 4;
	private static final int STEP_DEF_VFC_GETMAP				= 5;
	private static final int STEP_DEF_VFC_ALLOC				= 6;
	private static final int STEP_DEF_CONTROL					= 0xFF;

	public byte Module;
	public short Progress;
	public int ErrCode;
	public long ErrCodeEx;

	public short DeviceID;
	public int DevInstance;
	public int DevError;

	/********************************************************************************************************************/
	// constructor
	/********************************************************************************************************************/
	private void initMembers() {
		// Every field starts at zero, so the fields a layout does not use stay zero. isNoReason
		// and getValueL rely on those zeros.
		Module = 0;
		Progress = 0;
		ErrCode = 0;
		ErrCodeEx = 0;

		DeviceID = 0;
		DevInstance = 0;
		DevError = 0;
	}

	public CErrorCode() {
		initMembers();
	}

	public CErrorCode(byte module, short progress, int errcode) {
		initMembers();
		Module = module;
		Progress = progress;
		ErrCode = errcode;
		ErrCodeEx = 0;
	}

	public CErrorCode(byte module, short progress, int errcode, long errcodeex) {
		initMembers();
		Module = module;
		Progress = progress;
		ErrCode = errcode;
		ErrCodeEx = errcodeex;
	}

	public CErrorCode(ByteBuffer bb) throws Exception {
		initMembers();

		// The first byte picks the layout. HVM modules carry a one-byte Progress plus the device
		// fields; every other module carries a two-byte Progress, ErrCode and ErrCodeEx. Both
		// layouts take exactly ERRCODE_LENGTH bytes. Reads use the buffer's current byte order, so
		// the caller must set the order that getByteBuffer writes with.
		Module = bb.get();
		if (Module == MODULE_HYPER_SRC || Module == MODULE_HYPER_DST) {
			// The byte is sign-extended, so values of 0x80 and above become a negative Progress.
			// getValueL masks it back to 0-255.
			Progress = (short) bb.get();
			DeviceID = bb.getShort();
			DevInstance = bb.getInt();
			DevError = bb.getInt();
			// Skipping this keeps the HVM layout at 16 bytes: 1+1+2+4+4+4.
			bb.position(bb.position() + 4); // padding
		} else {
			Progress = bb.getShort();
			ErrCode = bb.getInt();
			// Skipping this keeps the other layout at 16 bytes: 1+2+4+1+8.
			bb.position(bb.position() + 1); // padding
			ErrCodeEx = bb.getLong();
		}
	}

	public ByteBuffer getByteBuffer() {
		ByteBuffer bb = ByteBuffer.allocate(ERRCODE_LENGTH);
		if (bb == null) {
			return null;
		}

		// Fields are written in the same order and with the same padding that the ByteBuffer
		// constructor reads.
		bb.order(CNetConst.NETWORK_BYTE_ORDER);

		bb.put(Module);
		if (Module == MODULE_HYPER_SRC || Module == MODULE_HYPER_DST) {
			// For HVM modules only the low byte of Progress is sent, so any higher bits are lost
			// on a round trip.
			bb.put((byte) Progress);
			bb.putShort(DeviceID);
			bb.putInt(DevInstance);
			bb.putInt(DevError);
			bb.position(bb.position() + 4); // padding
		} else {
			bb.putShort(Progress);
			bb.putInt(ErrCode);
			bb.position(bb.position() + 1); // padding
			bb.putLong(ErrCodeEx);
		}
		// The buffer comes back with its position at 16, so a reader has to flip or rewind it
		// first.
		return bb;
	}
	/********************************************************************************************************************/
	// publicメソッド
	/********************************************************************************************************************/
	public boolean isNoReason() {
		// ErrCodeEx and the device fields are not checked, so a code with only those set still
		// counts as having no reason.
		return Module == 0 && Progress == 0 && ErrCode == 0;
	}

	public boolean isAbort() {
		boolean bret = false;

		return bret;
	}

	public String getValueStr() {
		// Printed as the low word, a colon, then the high word.
		String strValue = CConvertName.HexLong(getValueL()) + ":" + CConvertName.HexLong(getValueH());
		return strValue;
	}

	public long getValueL() {
		long value = 0;

		// Module 0 gives 0 whatever the other fields hold.
		if (Module == 0) {
			value = 0;
		}
		else if (Module == MODULE_HYPER_SRC || Module == MODULE_HYPER_DST) {
			// Module sits in bits 0-7, the low byte of Progress in bits 8-15 and DeviceID in bits
			// 16-31, which is why getReasonString sees DeviceID's low byte in bits 16-23.
			value = (((long) Module) & 0xff) << 0 | (((long) Progress) & 0xff) << 8 | (((long) DeviceID) & 0xffff) << 16 |
					(((long) DevInstance) & 0xffffffff) << 32 | (((long) DevError) & 0xffffffff) << 32+4;
		}
		else {
			// Module sits in bits 0-7, Progress in bits 8-23 and ErrCode from bit 24 up. For
			// example, Module 2, Progress 0x0010 and ErrCode 3 give 0x03001002.
			value = (((long) Module) & 0xff) << 0 | (((long) Progress) & 0xffff) << 8 | (((long) ErrCode) & 0xffffffff) << 24;
		}

		return value;
	}

	public long getValueH() {
		long value = 0;

		// For HVM modules the high word carries DevError; for all others it is ErrCodeEx as
		// stored.
		if (Module == MODULE_HYPER_SRC || Module == MODULE_HYPER_DST) {
			value = ((long) DevError) & 0xffffffff;
		}
		else {
			value = ErrCodeEx;
		}

		return value;
	}

	public String decodeExOnDefine(int step) {
		String strRet = "";

		// hval is the upper 32 bits of ErrCodeEx and lval the lower 32 bits. Each step below
		// splits lval in its own way.
		int hval = (int) (ErrCodeEx >> 32);
		int lval = (int) (ErrCodeEx & 0xffffffff);

		switch ( step ) {
		case DEFERR_ON_LPAR :
			// The reason sits in the upper 16 bits of lval and is matched against the SET_*
			// values.
			switch ( (lval >> 16) & 0xffff ) {
			case SET_PROC		: strRet = "The MMS could not define a LPAR because there are not free processors in the destination blade." ; break;
			case SET_MEM		: strRet = "The MMS could not define a LPAR because there is not enough memory in the destination blade." ; break;
			case SET_NAME	: strRet = "The MMS could not define a LPAR because the specified LPAR is the same LPAR name in the destination blade." ; break;
			case SET_NO_NAME	: strRet = "The MMS could not define a LPAR because the name of the specified LPAR is 'NO_NAME'" ; break;
			default	: strRet = "The MMS could not define a LPAR because the specified LPAR has an unexpected condition." ; break;
			}
			break;
		case DEFERR_ON_USB :
			strRet = "The MMS could not define a USB port on a LPAR because the specified USB has an unexpected condition." ;
			break;
		case DEFERR_ON_PROM :
		case DEFERR_ON_VNIC :
			// The low 16 bits of lval are the VNIC number, hval goes to getVnicID, and the upper
			// 16 bits of lval pick the message. DEFERR_ON_PROM uses the same decoding.
			String strvnicdetail = "#" + Integer.toString( lval & 0xffff ) + " (Virtual NIC: " + CConvertName.getVnicID((int) hval) + ")"  ;
			switch ( (lval >> 16) & 0xffff ) {
			case 1		: strRet = "There is not enough VNIC device " + strvnicdetail + " to define a LPAR." ; break;
			case 2		: strRet = "The MMS could not define a VNIC " + strvnicdetail + " on a LPAR because the specified VNIC has VLAN IDs " +
					 			   "which are not acceptable in the destination blade." ; break;
			case 3		: strRet = "The MMS could not define a VNIC " + strvnicdetail + " to a promiscuous mode because this mode is not acceptable in the destination blade."; break;
			default	: strRet = "The MMS could not define a LPAR because the specified VNIC " + strvnicdetail + " has an unexpected condition." ; break;
			}
			break;
		case DEFERR_ON_VFC :
			int slot = (lval >> 16) & 0xffff;
			int port = (lval >> 0) & 0xffff;
			// When slot and port are both zero, the destination has no shared FC device at the BDF
			// in hval. Otherwise they name the destination slot and port that ran short of vfcID.
			if ( slot == 0 && port == 0 ) {
				String strvfcdetail1 = "(Bus#:Dev#.Func# = " + CConvertName.getBDFFormat((int) hval) + ")";
				strRet = "The destination blade does not have an installed shared FC device " + strvfcdetail1 + " to define a LPAR." ;
			} else {
				String strvfcdetail2 = "(DST-Slot = " + Integer.toString( slot ) + ", DST-Port = " + Integer.toString( port ) + ", " +
						"Bus#:Dev#.Func# = " + CConvertName.getBDFFormat((int) hval) + ")";
				strRet = "There is not enough vfcID on the shared FC device " + strvfcdetail2 + " to define a LPAR." ;
			}
			break;
		case DEFERR_ON_ATTR :
			// For this step the whole of lval is the attribute code.
			switch ( lval ) {
			case DEFATTR_VC		: strRet = "The MMS could not define a LPAR because the Virtual-Console on the specified LPAR has an unexpected condition." ; break;
			default	: strRet = "The MMS could not define a LPAR because some attribute of the specified LPAR has an unexpected condition." ; break;
			}
			break;
		default :
			break;
		}

		// Only a step with no case, such as 0 or 7-15, reaches here with an empty string.
		if ( strRet.compareTo("") == 0 ) {
			strRet = "Connection refused (MMS-Blade)" ;
		}

		return strRet;
	}

	public String getLocation() {
		String strRet = "";

		// This check comes first, so Module 0 with a nonzero Progress or ErrCode is shown as
		// "UNKNOWN(0)".
		if (isNoReason()) return "NaN";

		switch ( Module ) {
		case MODULE_MMC		: strRet += "MMC" ; break;
		case MODULE_MMS		: strRet += "MMS" ; break;
		case MODULE_MMSTHREAD	: strRet += "MMSThread" ; break;
		case MODULE_LPAR_SRC	: strRet += "LPARMover(SRC)" ; break;
		case MODULE_LPAR_DST	: strRet += "LPARMover(DST)" ; break;
		case MODULE_HYPER_SRC	: strRet += "HVM(SRC)" ; break;
		case MODULE_HYPER_DST	: strRet += "HVM(DST)" ; break;
		// Module is a signed byte, so values above 0x7f print as negative numbers.
		default				: strRet += "UNKNOWN(" + Module + ")" ; break;
		}

		return strRet;
	}

	public COutputLibMsg getReasonString(long errorcode_ex) {
			String strRet = "";
			boolean bretServer = false;

			// low 24 bits of the packed value: module, progress and the low byte of the error code
			int errlong = (int) ( (getValueL() >> 0) & 0xffffff );

			// ErrCode starts at bit 24 of getValueL, so for non-HVM modules errlong is just
			// Progress<<8 | Module. Module 2 with Progress 0x0010 gives 0x01002, and Module 5 with
			// Progress 0x1008 gives 0x100805. For HVM modules errlong also carries DeviceID's low
			// byte in bits 16-23.
			if ( Module == 0 ) {
				// Module 0 means no error was recorded, and this returns before any table lookup.
				return new COutputLibMsg( "NaN", true );
			}

			// Each case label is a Progress value followed by a two-digit module number. When an
			// inner switch matches nothing, strRet stays empty and becomes "Unknown error" below.
			switch ( errlong ) {
			case 0x00101 : strRet = "Connection refused (MMC-MMS)" ; bretServer = true ; break;
			case 0x00103 : strRet = "Internal error" ;	break;

			case 0x00203 : strRet = "Internal error" ;	break;

			case 0x00301 : strRet = "Connection refused (MMC-MMS)" ; bretServer = true ; break;
			case 0x00303 : strRet = "Internal error" ;	break;

			case 0x00401 : strRet = "Connection refused (MMC-MMS)"; bretServer = true ; break;
			case 0x00403 : strRet = "Internal error";	break;

			case 0x00501 : strRet = "The specified blade is not found." ; break;
			case 0x00503 : strRet = "Internal error" ; break;

			case 0x00603 : strRet = "Internal error" ;	break;

			case 0x00703 : strRet = "Internal error";	break;

			case 0x00803 : strRet = "Internal error: The MMS thread could not activate " +
					"the destination LPAR. (The MMS thread could not allocate " +
					"enough resource to activate)" ;	break;
			case 0x00903 : strRet = "Internal error" ;	break;
			case 0x00a03 : strRet = "Internal error" ;	break;
			case 0x00b03 : strRet = "Internal error: The MMS thread could not delete the " +
					"specified LPAR.";	break;

			case 0x01002 :
				switch ( ErrCode ) {
				case ERR_MMS_INVALID :
					strRet = "Connection refused or internal error";
					break;
				case ERR_MMS_METHOD :
					strRet = "The specified method is not supported.";
					break;
				case ERR_MMS_CONFFILE :
					strRet = "A syntax error occurs when the MMS read a configuration file (mg_mng.conf).";
					break;
				case ERR_MMS_RESOURCE_IP :
					strRet = "This LPAR Migration was canceled because the MMS has already assigned " +
						"every reserved IP to NIC adapter for other migration. " +
						"Please wait until another migration is completed.";
					break;
				}
				break;
			case 0x02002 :
				switch ( ErrCode ) {
				case ERR_MMS_CONNECT_SRC :
				case ERR_MMS_CONNECT_DST :
					strRet = "Connection refused (MMS-Blade)";
					bretServer = true;
					break;
				case ERR_MMS_EXEC_ANOTHER_MG :
					strRet = "The specified blade is busy. Please wait until another migration is completed.";
					break;
				case ERR_MMS_EXEC_ANOTHER_OP :
					strRet = "The specified blade is busy. Please wait until another operation is completed.";
					break;
				}
				break;

			// The top four bits of ErrCode pick the part of the LPAR definition that failed, so
			// step is always 0-15. decodeExOnDefine then reads the detail from ErrCodeEx.
			case 0x03002 : strRet = decodeExOnDefine((ErrCode >> 28) & 0xf); break;

			// These labels are LPARMover(SRC) (module 4) at several progress steps, and they all
			// share one detail table. The next group is the same for LPARMover(DST) (module 5).
			case 0x03004	: case 0x4004 : case 0x5004 :
			case 0x5504 		: case 0x6004 : case 0x7004 :
				// The detail here comes from the errorcode_ex argument, not from the ErrCodeEx
				// field, and only its low 32 bits are compared.
				switch ( (int) errorcode_ex ) {
				case 0x01		: strRet = "Internal error occurred in initializing the LPAR Mover thread." ; break;
				case 0x02		: strRet = "Connection refused (LPAR Mover-LPAR Mover)" ; bretServer = true ; break;
				case 0x03		: strRet = "Internal error: There is not enough resource for this operation." ; break;
				case 0x04			: strRet = "Internal error: The LPAR Mover could not get MAC/WWNs in the source blade." ; break;
				case 0x05			: strRet = "Internal error: The LPAR Mover could not set MAC/WWNs in the source blade." ; break;
				case 0x06			: strRet = "Internal error: The LPAR Mover could not get device states in the source blade." ; break;
				case 0x07		: strRet = "Internal error: The LPAR Mover could not get memory contents in the source blade." ; break;
				case 0x0f		: strRet = "Internal error: The LPAR Mover could not get an error code in the source blade." ; break;
				case 0x11		: strRet = "Internal error: The LPAR Mover received a corrupted packet in the source blade." ; break;
				case 0x14			: strRet = "Internal error: The LPAR Mover could not create migration files." ; break;
				case 0x16			: strRet = "Internal error: The LPAR Mover could not get the RTC time." ; break;
				case 0x20				: strRet = "Terminated by user" ; break;
				case 0x30					: strRet = "Internal error occurs in the HVM." ; break;
				}
				break;
			case 0x03005	: case 0x4005 : case 0x5005 :
			case 0x5505	: case 0x6005 : case 0x7005 :
				switch ( (int) errorcode_ex ) {
				case 0x01		: strRet = "Internal error occurred in initializing the LPAR Mover thread." ; break;
				case 0x02		: strRet = "Connection refused (LPAR Mover-LPAR Mover)" ; bretServer = true ; break;
				case 0x03		: strRet = "Internal error: There is not enough resource for this operation." ; break;
				case 0x04			: strRet = "Internal error: The LPAR Mover could not get MAC/WWNs in the destination blade." ; break;
				case 0x05			: strRet = "Internal error: The LPAR Mover could not set MAC/WWNs in the destination blade." ; break;
				case 0x06			: strRet = "Internal error: The LPAR Mover could not set device states in the destination blade." ; break;
				case 0x07		: strRet = "Internal error: The LPAR Mover could not set memory contents in the destination blade." ; break;
				case 0x08		: strRet = "Internal error: The LPAR Mover could not set the RTC time in the destination blade." ; break;
				case 0x09		: strRet = "Internal error: The LPAR Mover could not set the TSC difference in the destination blade." ; break;
				case 0x0d	: strRet = "Internal error: The LPAR Mover could not pre-activate in the destination blade." ; break;
				case 0x0e	: strRet = "Internal error: The LPAR Mover could not get the power state in the destination blade.";	break;
				case 0x0f	: strRet = "Internal error: The LPAR Mover could not get an error code in the destination blade." ; break;
				case 0x11		: strRet = "Internal error: The LPAR Mover received a corrupted packet in the destination blade." ; break;
				case 0x12			: strRet = "Internal error: The LPAR Mover could not get internal data." ; break;
				case 0x13			: strRet = "Internal error: Failed in a pre-activation process" ; break;
				case 0x16			: strRet = "Internal error: The LPAR Mover could not get the RTC time." ; break;
				case 0x20				: strRet = "Terminated by user" ; break;
				case 0x30					: strRet = "Internal error occurs in the HVM." ; break;
				}
				break;
			case 0x04002 : strRet = "Connection refused (MMS-Blade)"; bretServer = true ; break;

			case 0x06002 : strRet = "Connection refused (MMS-Blade)"; bretServer = true ; break;

			case 0x06502 : strRet = "Connection refused (MMS-Blade)"; bretServer = true ; break;

			case 0x07002 : strRet = "The specified LPAR is not found."; bretServer = true ; break;

			case 0x08002 :
				switch (ErrCode) {
				case ERR_MMS_MOVABLE_HYPER_VIRSION:
					strRet = "The migration version mismatch between the source and the destination." ;
					break;
				case ERR_MMS_MOVABLE_LMOVER_VIRSION:
					strRet = "The migration version mismatch between the source and the destination." ;
					break;
				case ERR_MMS_MOVABLE_BLADE_MODEL:
					strRet = "The type of blade mismatch between the source and the destination." ;
					break;
				case ERR_MMS_MOVABLE_DEDCATED_PCI:
					strRet = "The source LPAR has some dedicated devices." ;
					break;
				case ERR_MMS_MOVABLE_PCI_MAPPING:
					strRet = "The specified method is not supported." ;
					break;
				case ERR_MMS_MOVABLE_USB_DEVID:
					strRet = "The type of chipset on the destination blade is different from the source chipset." ;
					break;
				case ERR_MMS_MOVABLE_SFC_DEVID:
					strRet = "The MMS could not attach the shared FC in the destination blade because there is not FC Card on the slot, which is on the same location in the source blade, in the destination blade.";
					break;
				case ERR_MMS_MOVABLE_INVALID_FORMAT:
					strRet = "Connection refused (MMS-Blade)" ; bretServer = true ; break;
				case ERR_MMS_MOVABLE_LPAR_IS_FAILURE:
					strRet = "The MMS could not accept a migration with a corrupted LPAR." ; break;
				case ERR_MMS_MOVABLE_INVALID_VNIC:
					strRet = "Connection refused (MMS-Blade)" ; bretServer = true ; break;
				case ERR_MMS_MOVABLE_INVALID_PCI:
					strRet = "Connection refused (MMS-Blade)" ; bretServer = true ; break;
				}
				break;

			case 0x100805 : strRet = "The specified LPAR had been moved, but The MMS thread could not allocate enough resource to activate." ; break;

			case 0xf00103 : strRet = "The specified method is not supported." ; break;
			case 0xf00203 : strRet = "The specified media is not supported." ; break;
			case 0xf00303 : strRet = "The specified LPAR is busy, please wait until another migration is completed." ; break;
			case 0xf00403 : strRet = "Internal error" ; break;
			case 0xf00603 : strRet = "Internal error" ; break;
			case 0xf00703 : strRet = "Internal error" ; break;
			case 0xf00803 : strRet = "Internal error" ; break;
			case 0xf00903 : strRet = "The MMS could not accept a migration with activated LPAR. Please shutdown the specified LPAR, and try again." ; break;
			case 0xf00a03 : strRet = "Connection refused (MMS-Blade)" ; bretServer = true ; break;
			case 0xf00b03 : strRet = "There is not enough memory to activate the specified LPAR." ; break;
			}

			// For HVM modules errlong still holds DeviceID's low byte in bits 16-23, so this mask
			// cuts it down to Progress<<8 | Module before matching. For example, Module 6 with
			// Progress 0x30 gives 0x3006 whatever DeviceID is. This switch runs after the first
			// one and replaces strRet only when DeviceID is one of the listed values.
			switch ( errlong & 0xffff) {
			case 0x03006 : case 0x4006 :
				switch ( DeviceID ) {
					case 0x0109 : strRet = "Internal error: The HVM could not set the device (NVRAM) information." ; break;
					case 0x010b : strRet = "Internal error: The HVM could not set the device (VFC Flash Rom) information." ; break;
				}
				break;
			case 0x03007 : case 0x4007 :
				switch ( DeviceID ) {
					case 0x0109 : strRet = "Internal error: The HVM could not get the device (NVRAM) information." ; break;
					case 0x010b : strRet = "Internal error: The HVM could not get the device (VFC Flash Rom) information." ; break;
				}
				break;
			default  :
				break;
			}


			if ( strRet.compareTo("") == 0 ) {
				strRet = "Unknown error" ;
			}

			return new COutputLibMsg(strRet, bretServer);
		}

}
/********************************************************************************************************************/
/********************************************************************************************************************/
/********************************************************************************************************************/
