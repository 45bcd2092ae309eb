/*
 * Runs on its own thread and aborts a migration once the requesting connection closes. run blocks
 * reading single bytes until recvForce returns null. Then, unless shutdown was requested, it sends
 * an abort message to the destination server and then to the source server, logging each step. The
 * volatile flags let other threads call shutdown and isExecuted safely while run is waiting.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CNetConst;

public class CFuncAbortMigration implements Runnable {
	private volatile boolean shutdownReq;
	private volatile boolean executed;
	private CByteStreamWrapper BSWUI;
	private CLogWrite CLogReq;
	private long setSrcIP;
	private long setSrcLpar;
	private long setDstIP;

	public CFuncAbortMigration(CByteStreamWrapper setServerSocket, CLogWrite setCLogWrite,
			long srcIP, long srcLpar, long dstIP) {
		shutdownReq = false;
		executed = false;
		BSWUI = setServerSocket;
		CLogReq = setCLogWrite;
		setSrcIP = srcIP;
		setSrcLpar = srcLpar;
		setDstIP = dstIP;
	}
	public void shutdown() {
		shutdownReq = true;
	}
	public boolean isExecuted(){
		return executed;
	}

	@Override
	public void run() {
		// wait until the connection is closed
		while(BSWUI.recvForce(1) != null) {};

		// The flag is checked only once, after the connection has closed, so shutdown must be
		// called before then to suppress the abort.
		if(shutdownReq) return;

		// start Abort
		CLogReq.println(BSWUI.getRequester()+":-:Migration:Shutdown MMC");
		// Set before any message is sent, so it reads true even if both abort sends fail.
		executed = true;

		CLogReq.println(BSWUI.getRequester()+":-:Migration:send Abort Message to DST");
		if(!(new CClientMigAbort(
				CConvertName.IPfromLong(setDstIP),
				CNetConst.LPARMOVER_PORTNUM
		)).execClient(setSrcIP,setSrcLpar,setDstIP )) {
			CLogReq.println(BSWUI.getRequester()+":-:Migration:Shutdown Failure(DST)");
		}
		CLogReq.println(BSWUI.getRequester()+":-:Migration:send Abort Message to SRC");
		// The source server is contacted even when the destination failed; a failure here is
		// logged only as a warning, and "Shutdown Successful" is logged either way.
		if(!(new CClientMigAbort(
				CConvertName.IPfromLong(setSrcIP),
				CNetConst.LPARMOVER_PORTNUM
		)).execClient(setSrcIP,setSrcLpar,setDstIP )) {
			CLogReq.println(BSWUI.getRequester()+":-:Migration:<Warning>Shutdown Failure(SRC)");
		}
		CLogReq.println(BSWUI.getRequester()+":-:Migration:Shutdown Successful");
	}

}
