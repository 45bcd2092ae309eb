package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

// MMS 用のヘッダを定義
public class CMMSHeader {

    /**
     * Four int fields of 4 bytes each and one long of 8 bytes give 16 + 8 = 24 bytes.
     */
    public static final int MMSHEADER_SIZE = 24;
    public static final int MMS_EYECATCH_VALUE = 0xafafafaf;

    public static final int MMS_PROTOTYPE_F_UI = 0xbeef0001;
    public static final int MMS_PROTOTYPE_F_MMS = 0xbeef0002;
    public static final int MMS_PROTOTYPE_PCIM = 0xbeef0003;

    /**
     * Request holds two things: the error code in bits 16 to 19 and the request code in the low 16
     * bits.
     */
    public static final int MMSH_ERRCODE_MASK= 0x000f0000;
    public static final int MMSH_REQCODE_MASK= 0x0000ffff;

    // MMC <=> MMS
    public static final int MMS_REQ_LPARLIST = 0x00000001;
    public static final int MMS_REQ_MIGREQ= 0x00000002;
    public static final int MMS_REQ_MIGSTAT= 0x00000003;
    public static final int MMS_REQ_LPARINFO = 0x00000004;

    public static final int MMS_REQ_CANCEL_LPARINHI = 0x00000005; 
    public static final int MMS_REQ_CANCEL_USERINHI = 0x00000006; 
    public static final int MMS_REQ_RECOVERY = 0x00000007;

    public static final int MMS_REQ_MIGREQ_V2= 0x00000008;

    // MMS <=> PCIM
    public static final int PCIM_REQ_RUALLOC = 0x00000001;
    public static final int PCIM_REQ_RUFREE = 0x00000002;
    public static final int PCIM_REQ_GET_RUID = 0x00000003;
    public static final int PCIM_REQ_GET_ALLOCINFO = 0x00000004;

    // MMS <=> MMT
    public static final int MMT_REQ_QUERYLPARMOVER = 0x00000001;
    public static final int MMT_REQ_GETLPARINFO = 0x00000002;
    public static final int MMT_REQ_SET_STOP_LPAROP = 0x00000003;
    public static final int MMT_REQ_SET_START_LPAROP = 0x00000004;
    public static final int MMT_REQ_SET_STOP_OP = 0x00000005;
    public static final int MMT_REQ_SET_START_OP = 0x00000006;
    public static final int MMT_REQ_CREATE_LPAR = 0x00000007;
    public static final int MMT_REQ_GET_POWERSTAT = 0x00000008;
    public static final int MMT_REQ_MIG_ACK = 0x00000009;
    public static final int MMT_REQ_MIG_DONE = 0x0000000a;
    public static final int MMT_REQ_GET_MIGINFO = 0x0000000b;
    public static final int MMT_REQ_MIG_WWNMAC= 0x0000000c;

    public static final int MMT_REQ_MIGABORT = 0x0000000d;
    public static final int MMT_REQ_RECOVERY = 0x0000000e;
    public static final int MMT_REQ_GETPCILIST = 0x0000000f;

    // MMSH_ERRCODE
    public static final int MMSH_ERRCODE_SUCCEED = 0x000a0000;
    public static final int MMSH_ERRCODE_FAILIOR = 0x000f0000;
    public static final int MMSH_ERRCODE_ASYNC_MSG = 0x000b0000;

    // LPAR Migrate Method
    public static final int MMS_REQ_LPARMIG_METHOD_STANDBY = 0x00000000;
    public static final int MMS_REQ_LPARMIG_METHOD_SHUTDOWN = 0x00000001;
    public static final int MMS_REQ_LPARMIG_METHOD_ACTIVE = 0x00000002;

    // LPAR Migrate ERR
    public static final int MMS_REPLY_LPARMIG_ERR_NOERR = 0;
    public static final int MMS_REPLY_LPARMIG_ERR_SRCIP_ERR = 1;
    public static final int MMS_REPLY_LPARMIG_ERR_LPRNUM_ERR = 2;
    public static final int MMS_REPLY_LPARMIG_ERR_DSTIP_ERR = 3;
    public static final int MMS_REPLY_LPARMIG_ERR_METHOD_ERR = 4;
    public static final int MMS_REPLY_LPARMIG_ERR_PSTATE_ERR = 5;

    // LPAR Migrate Status ERR
    public static final int MMS_REPLY_MIGSTAT_ERR_RESERVED = 0;
    public static final int MMS_REPLY_MIGSTAT_ERR_WAITING = 1;
    public static final int MMS_REPLY_MIGSTAT_ERR_LPR_DEF = 2;
    public static final int MMS_REPLY_MIGSTAT_ERR_LPR_STR = 3;
    public static final int MMS_REPLY_MIGSTAT_ERR_ACT_REQ = 4;

    // PCIM Reply Flag
    public static final int MMSH_PCIM_RUALLOC_RET_SUCCEED = 0x00000000;
    public static final int MMSH_PCIM_RUALLOC_RET_BUSY = 0x00000001;
    public static final int MMSH_PCIM_RUALLOC_RET_UNKNOWN = 0x00000002;

    public static final int MMSH_PCIM_RUINFO_RET_ALLOCED = 0x00000000;
    public static final int MMSH_PCIM_RUINFO_RET_FREE = 0x00000001;
    public static final int MMSH_PCIM_RUINFO_RET_UNKNOWN = 0x00000002;

    public int  EyeCatcher;
    public int  ProtocolType;
    public int  RequestNumber;
    public int  Request;
    /**
     * Length takes 8 bytes on the wire, which toByteBuffer and the parsing constructor both depend
     * on.
     */
    public long Length;         //Long　型　の宣言については要注意 !

    public CMMSHeader( int INIT_PType )
    {
	this.EyeCatcher = MMS_EYECATCH_VALUE;
	this.ProtocolType = INIT_PType;
	this.RequestNumber = 0;
	this.Request = 0;
	this.Length = 0;
    }
  // for MMS
    public CMMSHeader( ByteBuffer INIT_BUF, int offset, int INIT_PType )
	throws Exception
    {
	INIT_BUF.position(offset);
	INIT_BUF.order( CNetConst.NETWORK_BYTE_ORDER );

	this.ProtocolType = INIT_BUF.getInt();
	this.EyeCatcher = INIT_BUF.getInt();
	this.Request = INIT_BUF.getInt();
	this.RequestNumber = INIT_BUF.getInt();
	this.Length = INIT_BUF.getLong();

	// Throws if the protocol type differs from the one expected or if the eye-catcher is wrong, so
	// a message of another protocol is never accepted.
	if( invalidHeaderMagic( INIT_PType ) ) {
	    throw new Exception();
	}
    }

    /**
     * Length is set to 0 rather than copied, so the new message's body length has to be set on its
     * own.
     */
    public CMMSHeader( CMMSHeader Other )
    {
	this.EyeCatcher = Other.EyeCatcher;
	this.ProtocolType = Other.ProtocolType;
	this.RequestNumber = Other.RequestNumber;
	this.Request = Other.Request;
	this.Length = 0;
    }

    public ByteBuffer toByteBuffer()
    {
	ByteBuffer BUF = ByteBuffer.allocate( MMSHEADER_SIZE );
	BUF.order( CNetConst.NETWORK_BYTE_ORDER );
	// The field order here has to stay in step with the parsing constructor.
	BUF.putInt(  this.ProtocolType );
	BUF.putInt(  this.EyeCatcher );
	BUF.putInt(  this.Request );
	BUF.putInt(  this.RequestNumber );
	BUF.putLong( this.Length );

	return BUF;
    }
    /**
     * For example, Request 0x000a0001 gives 0x000a0000 here (MMSH_ERRCODE_SUCCEED), and
     * getReqNum() gives 0x0001.
     */
    public int getErrCode() {
	return (this.Request & MMSH_ERRCODE_MASK);
    }
    public int getReqNum() {
	return (this.Request & MMSH_REQCODE_MASK);
    }

    public void print( String suffix )
    {
	DebugOut.println("PrintMMSHeader:" + suffix );
	DebugOut.println(" E:" + Integer.toHexString( this.EyeCatcher ));
	DebugOut.println(" P:" + Integer.toHexString( this.ProtocolType ));
	DebugOut.println(" N:" + Integer.toHexString( this.RequestNumber ));
	DebugOut.println(" R:" + Integer.toHexString( this.Request ));
	// Casting to int shows only the low 32 bits of Length.
	DebugOut.println(" L:" + Integer.toHexString( (int)this.Length ));
    }

    private boolean invalidHeaderMagic( int E_PTYPE )
    {
	if( this.ProtocolType != E_PTYPE ) return true;
	if( this.EyeCatcher != MMS_EYECATCH_VALUE ) return true;
	return false;
    }
}
