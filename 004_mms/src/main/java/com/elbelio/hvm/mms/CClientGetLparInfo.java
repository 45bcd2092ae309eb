package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CClientGetLparInfo extends CClientPlug {
    /**
     * getInfoLPAR is LPAR Info
     */
    public ByteBuffer getInfoLpar;
    /**
     * Info-PCI is PCI-assigned Info
     */
    public ByteBuffer getInfoPci;
    /**
     * Info-CPU is CPU-assigned Info
     */
    public ByteBuffer getInfoCpu;
    /**
     * Info-LPARName is name of LPAR
     */
    public ByteBuffer getInfoName;
    /**
     * Info-DUMMY is Dummy
     */
    public ByteBuffer getInfoDummy;
    /**
     * Info-VNIC is VNIC assigned-info
     */
    public ByteBuffer getInfoVnic;
    /**
     * Info-SFC is SFC assigned-info
     */
    public ByteBuffer getInfoFive;

    public long getUUIDUpper;
    public long getUUIDLower;
    public short getShrPci;
    public short getDedPci;
    public int getCpuID;
    public int getShrCpu;
    public int getDedCpu;
    public int getMemSize;
    public int getDenyAct;
    public String getNameStr;
    public int getNumVnic;
    public int getNumSfc;  // number of FiberChannels
    public int[] getSfcBDFList; // BDFList of FiberChannels	
    
    private CLogWrite CLogReq = null;
    
    public CClientGetLparInfo(String ipAddr, int port, CLogWrite log) {
	super(ipAddr, port);
	this.CLogReq = log;
	initBuffers();
    }

    public CClientGetLparInfo(Socket s) {
	super(s);
	initBuffers();
    }

    /**
     * initialize buffers
     */
    private void initBuffers() {
	this.getInfoLpar = null;    
	this.getInfoPci = null;
	this.getInfoCpu = null;
	this.getInfoName = null;
	this.getInfoDummy = null;
	this.getInfoVnic = null;
	this.getInfoFive = null;
	this.getNameStr = null;
	this.getSfcBDFList = null;
	this.getUUIDUpper = -1;
	this.getUUIDLower = -1;
	this.getShrPci = -1;
	this.getDedPci = -1;
	this.getCpuID = -1;
	this.getShrCpu = -1;
	this.getDedCpu = -1;
	this.getMemSize = -1;
	this.getDenyAct = -1;
	this.getNumVnic = -1;
	this.getNumSfc = -1;
    }    
    
    public boolean execClient(long lparNum, boolean sslFlag) {
	CByteStreamWrapper s = createClientConnection(sslFlag, CLogReq, "getLparInfo");
	if (s == null) {
	    return false;
	}
	
	return execClient(s, lparNum);
    }

    /**
     * send "GetLPARInfo" request
     * Send; lparID
     * Recv; header + UUID(128bit) + N*data-header + data-body
     */
    public boolean execClient(CByteStreamWrapper s, long lparNum) {
	ByteBuffer buffSend;
	ByteBuffer buffHeader;
	ByteBuffer buffRecv;
	CMMSHeader header;

	// initialize output to default value
	initBuffers();
	    
	// prepare send buffer
	buffSend = ByteBuffer.allocate(8);
	buffSend.order(CNetConst.NETWORK_BYTE_ORDER);
    
	// set message type
	header = new CMMSHeader(-1091633150);
	header.Request = 2;
	header.Length = 1;
	
	buffHeader = header.toByteBuffer();
	
	// set LPAR ID
	buffSend.putLong(lparNum);

	// send header
	if (s.send(buffHeader) != 0) return false;
	
	// send body
	if (s.send(buffSend) != 0) return false;
	
	// read ACK(header)
	buffRecv = s.recvForce(24);
	if (buffRecv == null) {
	    if (this.CLogReq != null) this.CLogReq.println("cannot receive packet in GetLparInfo");
	    DebugOut.println("Receive Failure. (socket closed)");
	    return false;
	}
	
	try {
	    header = new CMMSHeader(buffRecv, 0, -1091633150);
	} catch (Exception e) {
	    if (this.CLogReq != null) this.CLogReq.println("cannot decode packet in GetLparInfo");
	    DebugOut.println("Cannot Decode MMSHeader(CClientGetLparInfo)");
	    return false;
	}
	if (header.getErrCode() != 655360) {
	    if (this.CLogReq != null) this.CLogReq.println("request was failed in GetLparInfo");
	    DebugOut.println("Request Failure.");
	    return false;
	}
	
	// read ACK(UUID)
	buffRecv = s.recvForce(16);
	if (buffRecv == null) {
	    if (this.CLogReq != null) this.CLogReq.println("cannot decode packet in GetLparInfo");
	    DebugOut.println("Receive Failure. (cannot get header)");
	    return false;
	}
	
	// parse response data
	buffRecv.position(0);
	this.getUUIDLower = buffRecv.getLong();
	this.getUUIDUpper = buffRecv.getLong();
	
	// read response data
	int idHeader;
	int len;	
	for (int i = 0; i < (int) header.Length; i++) {
	    // response Data-Header
	    buffRecv = s.recvForce(8);
	    if (buffRecv == null) {
		if (this.CLogReq != null) this.CLogReq.println("cannot receive packet in GetLparInfo <Data-Header>");
		DebugOut.println("Receive Failure. (cannot get data-header)");
		return false;
	    }
	    buffRecv.position(0);
	    
	    idHeader = buffRecv.getInt(); // data-id
	    len = buffRecv.getInt(); // data-length
	    DebugOut.println("Configdata:" + CConvertName.LparInfoType(idHeader) + ":Len=" + len);
	    if (len < 0) {
		if (this.CLogReq != null) this.CLogReq.println("invalid data-length in GetLparInfo <Data-Header>");
		DebugOut.println("Receive Failure. (invalid data-length)");
		return false;
	    }
	    
	    // response Data-Body
	    buffRecv = s.recvForce(len);
	    if (buffRecv == null) {
		if (this.CLogReq != null) this.CLogReq.println("cannot receive packet in GetLparInfo <Data-Body>");
		DebugOut.println("Receive Failure. (unrecognized data)");
		return false;
	    }
	    // data-id is a four-character tag packed into an int
	    switch (idHeader) {
	    case 4801360:
		this.getInfoPci = buffRecv;
		break;
	    case 5591107:
		this.getInfoCpu = buffRecv;
		break;
	    case 5852484:
		this.getInfoDummy = buffRecv;
		break;
	    case 1128877654:
		this.getInfoVnic = buffRecv;
		break;
	    case 1162690894:
		this.getInfoName = buffRecv;
		break;
	    case 1163282758:
		this.getInfoFive = buffRecv;
		break;
	    case 1380012108:
		this.getInfoLpar = buffRecv;
		break;
	    default:
		buffRecv = null;
	    }
	}

	this.convert();

	return true;
    }

    /**
     * convert assignedInfos to member-values
     */
    private void convert() {
	// initialize output to default value
	this.getDenyAct = -1;
	
	// case DUMMY
	if (this.getInfoDummy != null) {
	    this.getInfoDummy.position(0);
	    this.getDenyAct = this.getInfoDummy.getInt(); //get denied
	}
		
	// case VNIC
	if (this.getInfoVnic != null) {
	    this.getInfoVnic.position(0);
	    this.getNumVnic = this.getInfoVnic.getInt();
	} else {
	    this.getNumVnic = -1;
	}

	// case SFC
	if (this.getInfoFive != null) {
	    this.getInfoFive.position(0);
	    this.getNumSfc = this.getInfoFive.getInt();
	    int lenBDFList = this.getInfoFive.getInt();
	    if (lenBDFList < 0 || lenBDFList > this.getInfoFive.remaining() / 4) {
		DebugOut.println("invalid BDFList length = " + lenBDFList);
		this.getSfcBDFList = null;
	    } else {
		this.getSfcBDFList = new int[lenBDFList];
		for (int i = 0; i < lenBDFList; i++) {
		    this.getSfcBDFList[i] = this.getInfoFive.getInt();
		}
	    }
	} else {
	    this.getNumSfc = -1;
	    this.getSfcBDFList = null;
	}
	
	// case PCI
	if (this.getInfoPci != null) {
	    this.getInfoPci.position(0);
	    int pciInfo  = this.getInfoPci.getInt();
	    this.getDedPci = (short)((pciInfo >> 16) & 0xffff);
	    this.getShrPci = (short)(pciInfo & 0xffff);

	    DebugOut.println("get PciNums(D/S) = " + this.getDedPci + "/" + this.getShrPci);
	} else {
	    this.getDedPci = -1;
	    this.getShrPci = -1;
	}
		
	// case NAME
	if (this.getInfoName != null) {
	    this.getInfoName.position(0);
	    this.getNameStr = new String(this.getInfoName.array());
	    DebugOut.println("get NAME = " + this.getNameStr);
	} else {
	    this.getNameStr = null;
	}
		
	// case CPU
	if (this.getInfoCpu != null) {
	    this.getInfoCpu.position(0);
		
	    this.getCpuID   = this.getInfoCpu.getInt();
	    this.getShrCpu	= this.getInfoCpu.getInt();
	    this.getDedCpu    = this.getInfoCpu.getInt();
	    this.getMemSize	= this.getInfoCpu.getInt();
	    // override DeniesAction
	    this.getDenyAct	= this.getInfoCpu.getInt();

	    DebugOut.println("get CPUID = " + this.getCpuID);
	    DebugOut.println("get S_CPU = " + this.getShrCpu);
	    DebugOut.println("get D_CPU = " + this.getDedCpu);
	    DebugOut.println("get MEM   = " + this.getMemSize);
	    DebugOut.println("get DENIED= " + this.getDenyAct);		
	} else {
	    this.getCpuID = -1;
	    this.getShrCpu = -1;
	    this.getDedCpu = -1;
	    this.getMemSize = -1;
	}
    }
}
