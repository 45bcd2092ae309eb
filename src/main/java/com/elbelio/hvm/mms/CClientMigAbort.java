/*
 * Asks a remote service to abort migration for one LPAR. The request header has type
 * MMT_REQ_MIGABORT and Length 3. The 24-byte body that follows holds the LPAR number, a reason and
 * an extend value, each a long in network byte order. The reply must declare Length 1; its 8-byte
 * body is stored in getReason before the error code is tested. A rejected request therefore still
 * exposes the returned value while execClient returns false.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CClientMigAbort extends CClientPlug {
	/**
	 * Set to -1 at the start of each call and replaced only when a reply body is read.
	 */
	public long getReason;

    public CClientMigAbort(String ipAddr, int port) {
	super(ipAddr, port);
    }

    /**
     * Opens a connection and returns false if that fails; otherwise the abort runs on that stream
     * through the overload below.
     */
    public boolean execClient(long lparNum, long reason, long extend) {
	CByteStreamWrapper  s = createClientConnection();
	if (s == null) {
	    return false;
	}
	
	return execClient(s, lparNum, reason, extend);
    }

    public boolean execClient(CByteStreamWrapper s, long lparNum, long reason, long extend) {
	ByteBuffer buffSend;
	ByteBuffer buffHeader;
	ByteBuffer buffRecv;
	CMMSHeader header;

	this.getReason = -1;

	// prepare send buffer
	buffSend = ByteBuffer.allocate(8 + 8 + 8);
	buffSend.order(CNetConst.NETWORK_BYTE_ORDER);
	
	// set message type
	header = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
	header.Request = CMMSHeader.MMT_REQ_MIGABORT;
	// Three 8-byte values follow: 3 × 8 = 24 bytes, the size of buffSend.
	header.Length = 3;
	buffHeader = header.toByteBuffer();

	// set body
	buffSend.putLong(lparNum);
	buffSend.putLong(reason);
	buffSend.putLong(extend);
	
	// send header
	if (s.send(buffHeader) != 0) return false;
	
	// send body
	if (s.send(buffSend) != 0) return false;
	
	// read header
	buffRecv = s.recvForce(CMMSHeader.MMSHEADER_SIZE);
	if (buffRecv == null) {
	    DebugOut.println("Cannot get Reply(Header)");
	    return false;
	}
	
	try {
	    header = new CMMSHeader(buffRecv, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
	} catch (Exception e) {
	    DebugOut.println("Cannot Decode MMSHeader(CClientMigAbort)");
	    return false;
	}

	// Any reply that does not declare exactly one value ends the call before the body is read,
	// leaving getReason at -1.
	if (header.Length != 1) {
	    DebugOut.println("Invalid Length(CClientMigAbort)");
	    return false;
	}
	
	// read body
	buffRecv = s.recvForce(8);
	if (buffRecv == null) {
	    DebugOut.println("Cannot get Reply(Body)");
	    return false;
	}

	// The position is set to 0 so the long is decoded from the first received bytes.
	buffRecv.position(0);
	this.getReason = buffRecv.getLong();
	// The success check comes after storing getReason, so the reply's value is kept even when
	// false is returned.
	if (header.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED) {
	    DebugOut.println("Request was Failed(CClientMigAbort)");
	    return false;
	}
	
	return true;
    }
}
