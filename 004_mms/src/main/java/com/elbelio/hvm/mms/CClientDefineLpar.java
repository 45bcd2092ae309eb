package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CClientDefineLpar extends CClientPlug {
    public long getLparNum;
    public long getReason;
    public long getExtend;

    public CClientDefineLpar(String ipAddr, int port) {
	super(ipAddr, port);
    }

    public CClientDefineLpar(Socket s) {
	super(s);
    }

    public boolean execClient(int infoLen, ByteBuffer defineInfo, long hostCpuID, long trailMode, long delayMode, long redundancy) {
	CByteStreamWrapper s = createClientConnection();
	if (s == null) {
	    return false;
	}
	
	return execClient(s, infoLen, defineInfo, hostCpuID, trailMode, delayMode, redundancy);
    }
    
    public boolean execClient(CByteStreamWrapper s, int infoLen, ByteBuffer defineInfo, long hostCpuID, long trailMode, long delayMode, long redundancy) {
	ByteBuffer buffSend;
	ByteBuffer buffRecv;

	this.getLparNum = 0;
	this.getReason = -1;
	this.getExtend = -1;

	if (defineInfo == null || infoLen <= 0) return false;
	
	// allocate memory: id + tagged blocks (tag, length, value)
	buffSend = ByteBuffer.allocate((8 + 4 + 4 + infoLen)
				       + (4 + 4 + 8) 
				       + (4 + 4 + 8) 
				       + (4 + 4 + 8) 
				       );
	buffSend.order(CNetConst.NETWORK_BYTE_ORDER);
	
	CMMSHeader header = new CMMSHeader(-1091633150);
	// set message type
	header.Request = 7;
	header.Length = 4;
	ByteBuffer buffHeader = header.toByteBuffer();
	if (buffHeader == null) {
	    return false;
	}

	// set LPAR-DEFINITION	
	try {
	    buffSend.position(0);
	    
	    buffSend.putLong(hostCpuID);
	    
	    // Configuration Data
	    buffSend.put("LPAR".getBytes(), 0, 4);
	    buffSend.putInt(infoLen);
	    defineInfo.position(0);
	    buffSend.put(defineInfo);
	    
	    // Trail DSP operation mode (negative is sent as 0)
	    buffSend.put("CPUG".getBytes(), 0, 4);
	    buffSend.putInt(8);
	    if (trailMode < 0) {
		buffSend.putLong(0);
	    } else {
		buffSend.putLong(trailMode);
	    }

	    // Delay Start Mode
	    buffSend.put("MTHD".getBytes(), 0, 4);
	    buffSend.putInt(8);
	    buffSend.putLong(delayMode);
	    
	    // Redundancy
	    buffSend.put("IGNR".getBytes(), 0, 4);
	    buffSend.putInt(8);
	    buffSend.putLong(redundancy);
	} catch (Exception e) {
	    DebugOut.println("argument defineInfo is invalid length");
	    return false;
	}
	
	// send header
	if (s.send(buffHeader) != 0) return false;
	
	// send define-info
	if (s.send(buffSend) != 0) return false;
	
	// read ACK(header)
	buffRecv = s.recvForce(24);
	if (buffRecv == null) {
	    DebugOut.println("Cannot Receive Reply-header");
	    return false;
	}
	
	try {
	    header = new CMMSHeader(buffRecv, 0, -1091633150);
	} catch (Exception e) {
	    DebugOut.println("Cannot Decode MMSHeader(CClientDefineLpar)");
	    return false;
	}
	
	if (header.Length != 3) {
	    DebugOut.println("Invalid Packet Length");
	    return false;
	}
	
	// read ACK(body)
	buffRecv = s.recvForce(24);
	if (buffRecv == null) {
	    DebugOut.println("Cannot Receive MMSBody(CClientDefineLpar)");
	    return false;
	}
	
	// parse response data
	buffRecv.position(0);
	
	this.getLparNum = buffRecv.getLong();
	this.getReason = buffRecv.getLong();
	this.getExtend = buffRecv.getLong();
	
	if (header.getErrCode() != 655360) {
	    DebugOut.println("LPARDefinition is failure : " + CConvertName.HexLong(header.Request));
	    DebugOut.println("#REASON : " + CConvertName.HexLong(this.getReason));
	    return false;
	} else {
	    DebugOut.println("MigState : " + this.getReason + " LPAR#" + this.getLparNum);
	    return true;
	}        
    }
}
