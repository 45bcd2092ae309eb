/*
 * Sends a recovery request for one LPAR to a remote server and decodes the reply into public
 * fields. execClient either opens a connection or reuses a given stream, writes a header and a
 * 16-byte body, then reads a reply header. A success code with no body sets the success flag. A
 * non-success code must carry a 32-byte body, whose fields fill getAddr through getDetail, and
 * isDeniedActivate reads them afterwards.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CClientRecovery extends CClientPlug {
	/**
	 * True only when the last reply header carried the success code; every execClient call resets
	 * it first.
	 */
	private boolean reqSucceed;
	public long getAddr;
	public long getLparNum;
	public int getActProtect;
	public int getLparDef;
	public long getDetail;

	public CClientRecovery(String targetIP, int targetPort) {
		super(targetIP, targetPort);
		reqSucceed = false;
	}
	//getter
	public boolean isSucceed() {
		return reqSucceed;
	}

	// Activation was denied when both address and LPAR number are zero
	public boolean isDeniedActivate() {
		DebugOut.println("checkDeniedAct:Addr"+getAddr+":LPAR"+getLparNum);
		// execClient zeroes both fields before sending, so this also returns true after a success
		// reply or after a call that failed before any reply body was read.
		return (getAddr == 0) && (getLparNum == 0);
	}
	//private member
	private void initMembers(){
		reqSucceed = false;
		getAddr = 0;
		getLparNum = 0;
		getLparDef = 0;
		getActProtect = 0;
		getDetail = 0;
	}

	public boolean execClient(long lparNum, int actProtect, int lparDef){
		CByteStreamWrapper cBtSW = createClientConnection();
		if(cBtSW == null)
			return false;
		return execClient(cBtSW,lparNum,actProtect,lparDef);
	}
	public boolean execClient(CByteStreamWrapper cBtSW, long lparNum, int actProtect, int lparDef) {
		//send REQUEST

		initMembers();

		// The body is the 8-byte LPAR number, then lparDef, then actProtect, 4 bytes each. lparDef
		// is written before actProtect, the reverse of the parameter order.
		ByteBuffer dataArea = ByteBuffer.allocate(16); //16 bytes
		dataArea.order(CNetConst.NETWORK_BYTE_ORDER);

		CMMSHeader mmsHead = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
		mmsHead.Request = CMMSHeader.MMT_REQ_RECOVERY;
		// Length counts 8-byte units, so 2 announces exactly the 16-byte dataArea sent after the
		// header.
		mmsHead.Length = 2; //in 8-byte units

		ByteBuffer sendHeaderBuf = mmsHead.toByteBuffer();
		if(sendHeaderBuf == null)
			return false;

		dataArea.putLong(lparNum);
		dataArea.putInt(lparDef);
		dataArea.putInt(actProtect);

		// The header must go out before the body; send returns nonzero on failure, which ends the
		// call with false.
		if(cBtSW.send(sendHeaderBuf)!=0) return false;
		if(cBtSW.send(dataArea)!=0)return false;

		//Receive REPLY

		ByteBuffer recvHeaderBuf= null;
		recvHeaderBuf= cBtSW.recvForce(CMMSHeader.MMSHEADER_SIZE);
		if(recvHeaderBuf== null){
			DebugOut.println("Receive Failure");
			return false;
		}
		CMMSHeader recvMmsHeader;

		try {
			recvMmsHeader = new CMMSHeader(recvHeaderBuf, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
		} catch (Exception e1) {
			DebugOut.println("Cannot Decode MMSHeader(CClientRecovery)");
			return false;
		}

		// extract Header
		if((recvMmsHeader.getErrCode() == CMMSHeader.MMSH_ERRCODE_SUCCEED)) {

			if (recvMmsHeader.Length != 0){
				DebugOut.println("Invalid Data length : recuest is succeed but,");
				return false;
			} else {
				reqSucceed = true;
				return true;
			}
		}
		// A non-success reply must announce 4 units, 32 bytes, which matches the five fields read
		// below (8+8+4+4+8).
		if (recvMmsHeader.Length != 4) {
			DebugOut.println("Invalid Data length : recuest is failed");
			return false;
		}

		ByteBuffer recvDataBuf;
		recvDataBuf = cBtSW.recvForce(32);
		if (recvDataBuf == null){
			DebugOut.println("Connection Refused (on reading reply)");
			return false;
		}

		// Rewinds to the start so the reads begin at the first received byte, whatever position
		// recvForce left.
		recvDataBuf.position(0);
		getAddr          = recvDataBuf.getLong(); // 8 bytes
		getLparNum       = recvDataBuf.getLong(); // 8 bytes
		getLparDef       = recvDataBuf.getInt();  // 4 bytes
		getActProtect    = recvDataBuf.getInt();  // 4 bytes
		getDetail        = recvDataBuf.getLong(); // 8 bytes
		reqSucceed = false;
		// True here means a failure reply was received and decoded, not that recovery worked;
		// callers tell the two apart with isSucceed.
		return true; //Received the REPLY.
	}
}
