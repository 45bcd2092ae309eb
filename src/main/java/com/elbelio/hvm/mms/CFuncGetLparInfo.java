/*
 * Fetches one LPAR's definition from its source server and returns it to the requester. It reads a
 * 16-byte body holding the source IP and the LPAR number, then queries the source through
 * CClientGetLparInfo and rejects a dummy LPAR. Otherwise it replies with a success header of
 * Length 7 followed by the encoded definition, and any failing step sends a failure reply instead.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CMessageLparDefinition;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CFuncGetLparInfo {
	CByteStreamWrapper BSWUI;
	private CLogWrite CLogReq;
	public void run(CByteStreamWrapper setServerSocket, CMMSHeader mmsHead,CLogWrite setCLogWrite){
		BSWUI = setServerSocket;
		CLogReq = setCLogWrite;
		ByteBuffer recvBuf;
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

		CClientGetLparInfo cgli = new CClientGetLparInfo(
				CConvertName.IPfromLong(setSrcIP),
				CNetConst.LPARMOVER_PORTNUM,
				setCLogWrite
		);

		if(cgli.execClient(setSrcLpar,false)) {
			// Only a dummy LPAR whose deny-activate value is 0 is refused; a dummy with a nonzero
			// value is still reported.
			if((cgli.getInfoDummy != null) && (cgli.getDenyAct == 0) ) {
				DebugOut.println("GetLparInfo:this Lpar is Dummy LPAR");
				CReqManager.sendFailure(BSWUI , mmsHead);
				return;
			}
			CMMSHeader mmsHeader = new CMMSHeader(mmsHead);
			// Announces seven 8-byte units for the definition body sent after the header.
			mmsHeader.Length = 7;
			mmsHeader.Request |= CMMSHeader.MMSH_ERRCODE_SUCCEED;
			ByteBuffer sendBuf1 = mmsHeader.toByteBuffer();
			if(sendBuf1 == null) {
				CReqManager.sendFailure(BSWUI , mmsHead);
				return;
			}
			CMessageLparDefinition mMessageLparDefinition = new CMessageLparDefinition();
			// The casts to short keep only the low 16 bits, so larger counts wrap; the PCI counts
			// are copied without a cast.
			mMessageLparDefinition.numDedCpu = (short)cgli.getDedCpu;
			mMessageLparDefinition.numShrCpu = (short)cgli.getShrCpu;
			mMessageLparDefinition.numMemSize= (short)cgli.getMemSize;
			mMessageLparDefinition.stsDenyAct= (short)cgli.getDenyAct;
			mMessageLparDefinition.numDedPci = cgli.getDedPci;
			mMessageLparDefinition.numShrPci = cgli.getShrPci;
			mMessageLparDefinition.numVnic   = (short)cgli.getNumVnic;
			mMessageLparDefinition.numSfc    = (short)cgli.getNumSfc;

			ByteBuffer sendBuf2 = mMessageLparDefinition.toByteBuffer();
			if(sendBuf2 == null) {
				CReqManager.sendFailure(BSWUI , mmsHead);
				return;
			}
			// Both buffers are built before anything is sent, so an encoding failure yields a
			// failure reply rather than a header with no body.
			BSWUI.send(sendBuf1);
			BSWUI.send(sendBuf2);
		} else {
			CReqManager.sendFailure(BSWUI , mmsHead);
		}
	}
}
