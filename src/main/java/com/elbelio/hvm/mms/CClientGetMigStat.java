/*
 * Queries a remote service for the migration state of one LPAR over a byte stream. The client
 * sends a header with request type MMT_REQ_GET_MIGINFO, then an 8-byte body holding the LPAR
 * number in network byte order. A reply is accepted only if its header reports success and a
 * Length of 1; the single 8-byte value that follows is stored in getState. The one-argument
 * execClient opens its own connection and passes it to the two-argument form, which can also be
 * given an existing stream.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CClientGetMigStat extends CClientPlug {
	/**
	 * Holds the state from the last successful reply; it is never reset, so after a false return
	 * it may still hold an older value.
	 */
	public long getState;

    public CClientGetMigStat(String ipAddr, int port) {
	super(ipAddr, port);
    }

    public boolean execClient(long lparNum) {
	CByteStreamWrapper s = createClientConnection();
	if (s == null) {
	    return false;
	}
	
	return execClient(s, lparNum);
    }

    public boolean execClient(CByteStreamWrapper s, long lparNum) {
	ByteBuffer buffSend;
	ByteBuffer buffHeader;
	ByteBuffer buffRecv;
	CMMSHeader header;
	
	// prepare send buffer
	buffSend = ByteBuffer.allocate(8);	
	buffSend.order(CNetConst.NETWORK_BYTE_ORDER);
	
	// set message type
	header = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
	header.Request = CMMSHeader.MMT_REQ_GET_MIGINFO;
	// Length counts the 8-byte values that follow the header: one here, for the LPAR number.
	header.Length = 1;
	buffHeader = header.toByteBuffer();
	if (buffHeader == null) {
	    return false;
	}
	
	// set LPAR ID
	buffSend.putLong(lparNum);
	
	// send header
	if (s.send(buffHeader) != 0) return false;
	
	// send body
	if (s.send(buffSend) != 0) return false;
	
	// read header
	buffRecv = s.recvForce(CMMSHeader.MMSHEADER_SIZE);
	if (buffRecv == null) {
	    DebugOut.println("Connection refused : cannot get reply-header");
	    return false;
	}
	
	try {
	    header = new CMMSHeader(buffRecv, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
	} catch (Exception e) {
	    DebugOut.println("Cannot Decode MMSHeader(CClientGetMigStat)");
	    return false;
	}
	
	if (header.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED) {
	    DebugOut.println("Request was failed");
	    return false;
	}
	
	// The reply body must be exactly one 8-byte value; any other length returns false without
	// reading the body.
	if (header.Length != 1) {
	    DebugOut.println("Invalid length");
	    return false;
	}
	
	// read body
	buffRecv = s.recvForce(8);
	if (buffRecv == null) {
	    DebugOut.println("Connection refused : cannot get reply-body");
	    return false;
	}
	
	// parse
	buffRecv.position(0);
	this.getState = buffRecv.getLong();
	
	return true;
    }
}
