/*
 * Sets or clears an inhibit on user operations or on one LPAR's operations. The two boolean flags
 * pick one of four request types and decide the body. LPAR lock sends the LPAR number, user CPU ID
 * and stamp; user lock sends CPU ID and stamp; LPAR unlock sends only the LPAR number; user unlock
 * sends no body. The reply must declare one 8-byte reason code, which is stored in retReason
 * before the error code is checked, so a rejected request still reports its reason.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CClientInhiUserLpar extends CClientPlug {
    /**
     * Each boolean pair names the two values of an execClient flag: lockMode chooses user or LPAR
     * inhibit, lockSet chooses lock or unlock.
     */
    public static final boolean LOCKMODE_USERINHI = true;
    public static final boolean LOCKMODE_LPARINHI = false;
    public static final boolean LOCKSET_LOCK = true;
    public static final boolean LOCKSET_UNLOCK = false;
    /**
     * REASON_INITIATED equals the -1 that retReason is set to before each request.
     */
    public static final long REASON_INITIATED = -1;
    public static final long REASON_MG_F_INV_OP = 2;
    public static final long REASON_MG_F_INV_STATE = 4;

    /**
     * Reason code from the last reply body that was read, or -1 if the current call stopped before
     * reading one.
     */
    public long retReason = -1;
    
    public CClientInhiUserLpar(String ipAddr, int port) {
	super(ipAddr, port);
    }

    public CClientInhiUserLpar(Socket s) {
	super(s);
    }

    
    public boolean execClient(long lparNum, long userCPUID, long stamp, boolean lockMode, boolean lockSet) {	
	CByteStreamWrapper s = createClientConnection();
	if (s == null) {
	    return false;
	}
	return execClient(s, lparNum, userCPUID, stamp, lockMode, lockSet);
    }
    
    public boolean execClient(CByteStreamWrapper s, long lparNum, long userCPUID, long stamp, boolean lockMode, boolean lockSet) {	
	int myRequest = 0;
	ByteBuffer buffSend = null;

	// Reset so a reason from an earlier call is not reported when this call fails before a reply
	// body arrives.
	this.retReason = -1;

	// set Action
	if (lockMode == LOCKMODE_USERINHI) {
	    if (lockSet == LOCKSET_LOCK) {
		DebugOut.println("USER Inhibit ON");
		myRequest = CMMSHeader.MMT_REQ_SET_STOP_OP;
	    } else {
		DebugOut.println("USER Inhibit OFF");
		myRequest = CMMSHeader.MMT_REQ_SET_START_OP;
	    }
	} else {
	    if (lockSet == LOCKSET_LOCK) {
		DebugOut.println("LPAR Inhibit ON (" + lparNum + ")");
		myRequest = CMMSHeader.MMT_REQ_SET_STOP_LPAROP;
	    } else {
		DebugOut.println("LPAR Inhibit OFF (" + lparNum + ")");
		myRequest = CMMSHeader.MMT_REQ_SET_START_LPAROP;
	    }
	}
	
	// allocate payload
	if (lockSet == LOCKSET_LOCK) {
	    if (lockMode == LOCKMODE_LPARINHI) {
		buffSend = ByteBuffer.allocate(8 * 3);
		buffSend.order(CNetConst.NETWORK_BYTE_ORDER);
		buffSend.putLong(lparNum);
		buffSend.putLong(userCPUID);
		buffSend.putLong(stamp);
	    } else {
		buffSend = ByteBuffer.allocate(8 * 2);
		buffSend.order(CNetConst.NETWORK_BYTE_ORDER);
		buffSend.putLong(userCPUID);
		buffSend.putLong(stamp);
	    }
	} else {
	    if (lockMode == LOCKMODE_LPARINHI) {
		buffSend = ByteBuffer.allocate(8);
		buffSend.order(CNetConst.NETWORK_BYTE_ORDER);
		buffSend.putLong(lparNum);
	    } else {
		// Unlock User 
		buffSend = null;
	    }
	}
	
	// set Header
	CMMSHeader header = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
	header.Request = myRequest;
	// Length must match the body: LPAR lock gives 1 + 2 = 3 (24 bytes), user lock 0 + 2 = 2 (16
	// bytes), LPAR unlock 1 (8 bytes), user unlock 0 (no body).
	if (lockMode == LOCKMODE_LPARINHI) {
	    header.Length = 1;
	} else {
	    header.Length = 0;
	}
	if (lockSet == LOCKSET_LOCK) {
	    header.Length += 2;
	}
	
	ByteBuffer buffHeader;
	ByteBuffer buffRecv;
	buffHeader = header.toByteBuffer();
	if (buffHeader == null) {
	    return false;
	}
	
	if (s.send(buffHeader) != 0) return false;
	// For a user unlock buffSend is null, so only the header goes out.
	if (buffSend != null) {
	    if (s.send(buffSend) != 0) return false;
	}	

	// Logs the request header after sending; header is replaced by the reply header below.
	header.print("U/L Inhibit");
	
	// read reply
	buffRecv = s.recvForce(CMMSHeader.MMSHEADER_SIZE);
	if (buffRecv == null) {
	    DebugOut.println("Receive Failure. (data)");
	    return false;
	}
	
	try {
	    header = new CMMSHeader(buffRecv, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
	} catch (Exception e) {
	    DebugOut.println("Cannot Decode MMSHeader(CClientInhiUserLpar)");
	    return false;
	}

	// Checked before the error code: the reply must carry exactly one value, whether or not the
	// request succeeded.
	if (header.Length != 1) {
	    DebugOut.println("Invalid length");
	    return false;
	}
	
	// Reason Code
	buffRecv = s.recvForce(8);
	if (buffRecv == null) {
	    DebugOut.println("Receive Failure. (data)");
	    return false;
	}
	buffRecv.position(0);
	this.retReason = buffRecv.getLong();
	
	// The error code is tested only after the reason is read, so on failure retReason still holds
	// the value from the reply.
	if (header.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED) {
	    DebugOut.println("Request is failure");
	    return false;
	}
	
	return true;	
    }

}
