/*
 * Reports the migration state of one LPAR. It reads a 24-byte body holding the source IP, the LPAR
 * number and a remote IP, of which the remote IP is not used. It asks the source server through
 * CClientGetMigStat, then replies with a success header of Length 1 followed by the state as 8
 * bytes in network byte order.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CFuncGetMigStat {
	private CLogWrite CLogReq;
	CByteStreamWrapper BSWUI;
	public void run(CByteStreamWrapper setServerSocket, CMMSHeader mmsHead,CLogWrite setCLogWrite){
		BSWUI = setServerSocket;
		CLogReq = setCLogWrite;
		ByteBuffer recvBuf;
		// Length counts 8-byte units, so 3 matches the three 8-byte values read next.
		if(mmsHead.Length != 3) {
			DebugOut.println("too short the LparMover Length");
						CReqManager.sendFailure(BSWUI , mmsHead);
			return;
		}
		recvBuf = BSWUI.recvForce(24);
		if(recvBuf == null){
					CReqManager.sendFailure(BSWUI , mmsHead);
			return;
		}
		recvBuf.position(0);
		long setSrcIP    = recvBuf.getLong();
		long setSrcLpar  = recvBuf.getLong();
		@SuppressWarnings("unused")
		long setRemoteIP = recvBuf.getLong();

		CClientGetMigStat cgms = new CClientGetMigStat(
				CConvertName.IPfromLong(setSrcIP),
				CNetConst.LPARMOVER_PORTNUM
		);

		if(cgms.execClient(setSrcLpar)) {
			ByteBuffer sendBuf1 = ByteBuffer.allocate(8);
			if(sendBuf1 == null) {
				CReqManager.sendFailure(BSWUI , mmsHead);
				return;
			}
			sendBuf1.order(CNetConst.NETWORK_BYTE_ORDER);
			// The state is written as one 8-byte long, which matches the Length of 1 set below.
			sendBuf1.putLong(cgms.getState);

			CMMSHeader mmsHeader = new CMMSHeader(mmsHead);
			mmsHeader.Length = 1;
			mmsHeader.Request |= CMMSHeader.MMSH_ERRCODE_SUCCEED;
			ByteBuffer sendBuf2 = mmsHeader.toByteBuffer();
			if(sendBuf2 == null) {
				CReqManager.sendFailure(BSWUI , mmsHead);
				return;
			}
			// The header is sent before the state body, the reverse of the order in which they
			// were built.
			BSWUI.send(sendBuf2);
			BSWUI.send(sendBuf1);
		} else {
			CReqManager.sendFailure(BSWUI , mmsHead);
		}
	}
}
