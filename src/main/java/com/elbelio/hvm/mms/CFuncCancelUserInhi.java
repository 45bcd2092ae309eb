/*
 * Handles a request to release a user inhibit lock. It reads an 8-byte body holding only the
 * source IP, sends an unlock request with zeroed LPAR arguments to the source server, and answers
 * with a success header that has no body, or with a failure reply.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CFuncCancelUserInhi {
	CByteStreamWrapper BSWUI;
	private CLogWrite CLogReq;
	public void run(CByteStreamWrapper setServerSocket, CMMSHeader mmsHead,CLogWrite setCLogWrite){
		CLogReq = setCLogWrite;
		BSWUI = setServerSocket;
		ByteBuffer recvBuf;
		// Length counts 8-byte units, so only 1 matches the single 8-byte IP read next.
		if(mmsHead.Length != 1) {
			DebugOut.println("too short the LparMover Length");
			CReqManager.sendFailure(BSWUI , mmsHead);
			return;
		}
		recvBuf = BSWUI.recvForce(8);
		if(recvBuf == null){
			CReqManager.sendFailure(BSWUI , mmsHead);
			return;
		}
		recvBuf.position(0);
		long setSrcIP    = recvBuf.getLong();

		CClientInhiUserLpar cciul = new CClientInhiUserLpar(
				CConvertName.IPfromLong(setSrcIP),
				CNetConst.LPARMOVER_PORTNUM
		);
		if(cciul.execClient(
				0L,0L,0L,CClientInhiUserLpar.LOCKMODE_USERINHI,CClientInhiUserLpar.LOCKSET_UNLOCK)) {
			CMMSHeader mmsHeader = new CMMSHeader(mmsHead);
			mmsHeader.Request |= CMMSHeader.MMSH_ERRCODE_SUCCEED;
			mmsHeader.Length = 0;
			ByteBuffer sendBuf = mmsHeader.toByteBuffer();
			// If the success header cannot be encoded, the method returns without sending any
			// reply at all.
			if(sendBuf == null) return;
			BSWUI.send(sendBuf);
		} else {
			CReqManager.sendFailure(BSWUI , mmsHead);
		}
	}
}
