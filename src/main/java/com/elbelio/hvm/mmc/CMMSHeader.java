/*
 * Models the fixed 24-byte header that starts each message and moves it between object fields and
 * a network-byte-order ByteBuffer. One constructor starts an outgoing header, one parses and
 * validates an incoming one, and one copies an existing header without its length. toByteBuffer
 * writes the five fields in the same order the parsing constructor reads them. The Request word
 * packs a reply version, an error code and a request code, which the getters unpack with the mask
 * constants declared here.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CMMSHeader{
  /**
   * Sum of the wire fields: four ints (16 bytes) plus one long (8 bytes) gives 24.
   */
  public final static int MMSHEADER_SIZE = 24;

  public final static int MMS_EYECATCH_VALUE       = 0xAFAFAFAF;

	public final static int MMS_PROTOTYPE_F_UI = 0xBEEF0001;
	public final static int MMS_PROTOTYPE_F_MMS = 0xBEEF0002;
	public final static int MMS_PROTOTYPE_PCIM = 0xBEEF0003;

	/**
	 * Request is split into a version in bits 24-31, an error code in bits 16-19 and a request
	 * code in bits 0-15; for example 0x010A0003 gives version 1, error 0x000A0000 and request code
	 * 3.
	 */
	public final static int MMSH_INFO_VERSION_MASK				= 0xFF000000;
	public final static int MMSH_ERRCODE_MASK				= 0x000F0000;
	public final static int MMSH_REQCODE_MASK				= 0x0000FFFF;
	//requestコード
	public final static int MMS_REQ_LPARLIST					= 0x0001;
	public final static int MMS_REQ_MIGREQ						= 0x0002;
	public final static int MMS_REQ_MIGSTAT						= 0x0003;
	public final static int MMS_REQ_LPARINFO					= 0x0004;
	public final static int MMS_REQ_CANCEL_LPARINHI				= 0x0005;
	public final static int MMS_REQ_CANCEL_USERINHI				= 0x0006;
	public final static int MMS_REQ_RECOVERY	= 0x0007;
	public final static int MMS_REQ_MIGREQ_V2	= 0x0008;

	public final static int PCIM_REQ_RUALLOC					= 0x0001;
	public final static int PCIM_REQ_RUFREE						= 0x0002;
	public final static int PCIM_REQ_GET_RUID 					= 0x0003;
	public final static int PCIM_REQ_GET_ALLOCINFO				= 0x0004;

	//Mig Req Method Value.
	public final static int MMS_REQ_LPARMIG_METHOD_STANDBY		= 0x00;
	public final static int MMS_REQ_LPARMIG_METHOD_SHUTDOWN		= 0x01;
	public final static int MMS_REQ_LPARMIG_METHOD_ACTIVE		= 0x02;

	//Mig Req Error Return Value
	public final static int MMS_REPLY_LPARMIG_ERR_NOERR			= 0x00;
	public final static int MMS_REPLY_LPARMIG_ERR_SRCIP_ERR		= 0x01;
	public final static int MMS_REPLY_LPARMIG_ERR_LPRNUM_ERR	= 0x02;
	public final static int MMS_REPLY_LPARMIG_ERR_DSTIP_ERR		= 0x03;
	public final static int MMS_REPLY_LPARMIG_ERR_METHOD_ERR	= 0x04;
	public final static int MMS_REPLY_LPARMIG_ERR_PSTATE_ERR	= 0x05;

	//Mig Stat Error Return Value
	public final static int MMS_REPLY_MIGSTAT_ERR_RESERVED		= 0x00;
	public final static int MMS_REPLY_MIGSTAT_ERR_WAITING		= 0x01;
	public final static int MMS_REPLY_MIGSTAT_ERR_LPR_DEF		= 0x02;
	public final static int MMS_REPLY_MIGSTAT_ERR_LPR_STR		= 0x03;
	public final static int MMS_REPLY_MIGSTAT_ERR_ACT_REQ		= 0x04;



	//Library Return Code Error
	public final static int MMSH_ERRCODE_SUCCEED				= 0x000A0000;
	public final static int MMSH_ERRCODE_FAILIOR				= 0x000F0000;
	public final static int MMSH_ERRCODE_ASYNC_MSG				= 0x000B0000;
	public final static int MMSH_ERRCODE_SUCCEED_WITH_VERSION	= 0x000C0000;

	//PCIM関係 (RU Alloc)
	public final static int MMSH_PCIM_RUALLOC_RET_SUCCEED		= 0x0000;
	public final static int MMSH_PCIM_RUALLOC_RET_BUSY			= 0x0001;
	public final static int MMSH_PCIM_RUALLOC_RET_UNKNOWN		= 0x0002;

	//PCIM関係 (RU INFO)
	public final static int MMSH_PCIM_RUINFO_RET_ALLOCED		= 0x0000;
	public final static int MMSH_PCIM_RUINFO_RET_FREE			= 0x0001;
	public final static int MMSH_PCIM_RUINFO_RET_UNKNOWN		= 0x0002;

	//All Recived - log Req
	public final static int MMT_REQ_QUERYLPARMOVER				= 0x0001;
	public final static int MMT_REQ_GETLPARINFO					= 0x0002;
	public final static int MMT_REQ_SET_STOP_LPAROP				= 0x0003;
	public final static int MMT_REQ_SET_START_LPAROP			= 0x0004;
	public final static int MMT_REQ_SET_STOP_OP					= 0x0005;
	public final static int MMT_REQ_SET_START_OP				= 0x0006;
	public final static int MMT_REQ_CREATE_LPAR					= 0x0007;
	public final static int MMT_REQ_GET_POWERSTAT				= 0x0008;
	public final static int MMT_REQ_MIG_ACK						= 0x0009;
	public final static int MMT_REQ_MIG_DONE					= 0x000A;
	public final static int MMT_REQ_GET_MIGINFO					= 0x000B;
	public final static int MMT_REQ_MIG_WWNMAC					= 0x000C;
	public final static int MMT_REQ_MIGABORT					= 0x000D;
	public final static int MMT_REQ_RECOVERY					= 0x000E;	
	
	public final static int MMT_REQ_GETPCILIST					= 0x000F;	


	public int EyeCatcher;
	public int ProtocolType;
	public int RequestNumber;
	public int Request;
	public long Length;

	/**
	 * Starts an outgoing header with only the eye-catcher and protocol type set; the request
	 * fields and Length start at zero for the caller to fill.
	 */
	public CMMSHeader(int pt){
		EyeCatcher = MMS_EYECATCH_VALUE;
		ProtocolType = pt;
		RequestNumber = 0;
		Request = 0;
		Length = 0;
	}

	/**
	 * Reads 24 bytes from pos, which leaves the buffer's position at pos + 24 and its byte order
	 * switched to network order. It throws a plain Exception when the protocol type differs from
	 * defPt or the eye-catcher is wrong, and the buffer throws BufferUnderflowException when fewer
	 * than 24 bytes remain.
	 */
	public CMMSHeader(ByteBuffer buf, int pos, int defPt) throws Exception{
		buf.position(pos);
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		// Wire order is protocol type, eye-catcher, Request, RequestNumber, Length, which differs
		// from the field declaration order and must match toByteBuffer.
		ProtocolType = buf.getInt();
		EyeCatcher 	= buf.getInt();
		Request = buf.getInt();
		RequestNumber = buf.getInt();
		Length = buf.getLong();
		// error check
		if(invalidHeaderMagic(defPt)){
			throw new Exception();
		}
	}

	/**
	 * Copies the identifying fields but resets Length to 0, so a header derived from another one
	 * needs its payload length set again.
	 */
	public CMMSHeader(CMMSHeader pmh){
		EyeCatcher = pmh.EyeCatcher;
		ProtocolType = pmh.ProtocolType;
		RequestNumber = pmh.RequestNumber;
		Request = pmh.Request;
		Length = 0;
	}

	/**
	 * Position is left at 24 after the puts, so the buffer must be flipped or rewound before its
	 * bytes are read out.
	 */
	public ByteBuffer toByteBuffer(){
		ByteBuffer buf = ByteBuffer.allocate(MMSHEADER_SIZE);
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putInt(ProtocolType);
		buf.putInt(EyeCatcher);
		buf.putInt(Request);
		buf.putInt(RequestNumber);
		buf.putLong(Length);
		return buf;
	}

	public int getErrCode(){
		return (Request & MMSH_ERRCODE_MASK);
	}
	public int getReplyInfoVersion(){
		// Masking with 0xFF drops the sign bits that >> copies in, so a top byte of 0xFF yields
		// 255 rather than -1.
		return (Request >> 24) & 0xFF;
	}
	public int getReqNum(){
		return (Request & MMSH_REQCODE_MASK);
	}

	public void print(String printPlace){
		DebugOut.println("PrintMMSHeader:" + printPlace);
		DebugOut.println(" E:" + Integer.toHexString(EyeCatcher));
		DebugOut.println(" P:" + Integer.toHexString(ProtocolType));
		DebugOut.println(" N:" + Integer.toHexString(RequestNumber));
		DebugOut.println(" R:" + Integer.toHexString(Request));
		// Length is cast to int, so only its low 32 bits are printed.
		DebugOut.println(" L:" + Integer.toHexString((int)Length));
	}

	private boolean invalidHeaderMagic(int defPt){
		// defPt is the protocol type the caller expects, so a header from another protocol is
		// rejected even when its eye-catcher is valid.
		if(ProtocolType != defPt){ 				return true; }
		if(EyeCatcher != MMS_EYECATCH_VALUE){ 	return true; }
		return false;
	}
}
