/*
 * Handles a request to release an LPAR inhibit lock. It reads a 16-byte body holding the source IP
 * and the LPAR number, sends an unlock request to the source server, and answers with a success
 * header that has no body, or with a failure reply.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CFuncCancelLparInhi {
	CByteStreamWrapper BSWUI;
	private CLogWrite CLogReq;
	public void run(CByteStreamWrapper setServerSocket, CMMSHeader mmsHead,CLogWrite setCLogWrite){
		BSWUI = setServerSocket;
		CLogReq = setCLogWrite;
		ByteBuffer recvBuf;
		// Length counts 8-byte units, so only 2 matches the 16 bytes read next; any other value is
		// rejected before the body is read.
		if(mmsHead.Length != 2) {
			DebugOut.println("too short the LparMover Length");
						CReqManager.sendFailure(BSWUI , mmsHead);
			return;
		}
		recvBuf = BSWUI.recvForce(16);
		if(recvBuf == null){
			CReqManager.sendFailure(BSWUI , mmsHead);
			return;
		}
		recvBuf.position(0);
		long setSrcIP    = recvBuf.getLong();
		long setSrcLpar  = recvBuf.getLong();

		CClientInhiUserLpar cciul = new CClientInhiUserLpar(
				CConvertName.IPfromLong(setSrcIP),
				CNetConst.LPARMOVER_PORTNUM
		);
		if(cciul.execClient(
				setSrcLpar,0L,0L,CClientInhiUserLpar.LOCKMODE_LPARINHI,CClientInhiUserLpar.LOCKSET_UNLOCK)) {
			CMMSHeader mmsHeader = new CMMSHeader(mmsHead);
			mmsHeader.Length = 0;
			// The reply copies the request header, ORs the success code into Request, and sets
			// Length 0 so no body follows; if encoding fails, no reply is sent.
			mmsHeader.Request |= CMMSHeader.MMSH_ERRCODE_SUCCEED;
			ByteBuffer sendBuf = mmsHeader.toByteBuffer();
			if(sendBuf == null) return;
			BSWUI.send(sendBuf);
		} else {
			CReqManager.sendFailure(BSWUI , mmsHead);
		}
	}
}
