package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CErrorCode;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CMapperPci;
import com.elbelio.hvm.mmc.CMapperPciElem;
import com.elbelio.hvm.mmc.CMapperVnic;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Handles one LPAR migration request: it parses the request, reserves migration addresses,
 * inhibits both hosts, defines the destination LPAR, runs the source and destination movers and
 * sends exactly one success or failure reply on the requester connection.
 */
public class CFuncLparMigration {

	private static final long REASON_MIG_ERROR				= 0x01L;

	private static final long MIG_MEDIA_ADMINLAN			= 0x0L;
	private static final long MIG_MEDIA_RU					= 0x1L;
	private static final long MIG_MEDIA_SHAREDLAN			= 0x2L;

	private static final long MIG_METHOD_STANDBY_RESUME				= 0x0L;
	private static final long MIG_METHOD_SHUTDOWN_REBOOT			= 0x1L;
	private static final long MIG_METHOD_ACTIVE						= 0x2L;
	private static final long MIG_METHOD_SHUTDOWN_STAY				= 0x3L;
	private static final long MIG_METHOD_REHEARSAL					= 0x10L;

	String targetSrc;
	long targetSrcLpar;
	String targetDst;
	long targetDstLpar;
	long targetMethod;
	long targetProcGroup;
	long ignoreOption;
	long targetVc;

	/**
	 * Non-null only while an address from the migration pool is held; releaseMgIP must return it
	 * on every exit path.
	 */
	String releaseSrcIP = null;
	String releaseDstIP = null;

	short MgVlan;
	int MgPort;

	private CConfigFileReadMg CFMigList;

	/**
	 * Each field is cleared after it is returned, so calling this twice never hands the same
	 * address back to the pool twice.
	 */
	private void releaseMgIP(){

		if(this.releaseSrcIP != null){
			CFMigList.putMgAddr(releaseSrcIP);
		}
		releaseSrcIP = null;

		if(this.releaseDstIP != null){
			CFMigList.putMgAddr(releaseDstIP);
		}
		releaseDstIP = null;

	}

	/**
	 * Every failure exit of run ends here, so migration addresses are always given back before the
	 * reply is built.
	 */
	private void sendFailure(
			CByteStreamWrapper connect,
			CMMSHeader head,
			long srcResult,
			CErrorCode srcError,
			long dstResult,
			CErrorCode dstError,
			CLogWrite logfile){

		//Migration IPを回収する
		this.releaseMgIP();

		logfile.println("-:MMS:SendFailure");
		logfile.println("-:MMS:srcResult=" + Long.toHexString(srcResult));
		if(srcError != null){
			logfile.println("-:MMS:srcErrCode=" + srcError.getValueStr());
		}else{
			logfile.println("-:MMS:srcErrCode=(null)");
		}
		logfile.println("-:MMS:dstResult=" + Long.toHexString(dstResult));
		if(dstError != null){
			logfile.println("-:MMS:dstErrCode=" + dstError.getValueStr());
		}else{
			logfile.println("-:MMS:dstErrCode=(null)");
		}

		ByteBuffer msgBBuf;
		// The body is 48 bytes: two 8-byte results leave 32 bytes for the two error codes. Longer
		// error buffers make put throw BufferOverflowException.
		msgBBuf = ByteBuffer.allocate(12 * 4);
		if(msgBBuf == null){
			DebugOut.println("LparMigration:SendFailure:alloc errBBuf");
			return;
		}
		msgBBuf.order(CNetConst.NETWORK_BYTE_ORDER);
		ByteBuffer errBBuf = null;

		msgBBuf.position(0);

		msgBBuf.putLong(srcResult);
		DebugOut.println("srcResult=" + srcResult);
		//Src Error Code
		if(srcError == null){
			// A null error code is sent as a default CErrorCode, so the body keeps the same
			// layout.
			CErrorCode obj = new CErrorCode();
			errBBuf = obj.getByteBuffer();
		}else{
			errBBuf = srcError.getByteBuffer();
		}
		if(errBBuf == null){
			DebugOut.println("LparMigration:SendFailure:errBBuf");
			return;
		}
		errBBuf.position(0);
		msgBBuf.put(errBBuf);

		msgBBuf.putLong(dstResult);
		DebugOut.println("dstResult=" + dstResult);
		//Dst Error Code
		if(dstError == null){
			CErrorCode obj = new CErrorCode();
			errBBuf = obj.getByteBuffer();
		}else{
			errBBuf = dstError.getByteBuffer();
		}
		if(errBBuf == null){
			DebugOut.println("LparMigration:SendFailure:errBBuf");
			return;
		}
		errBBuf.position(0);
		msgBBuf.put(errBBuf);

		CMMSHeader msgHead = new CMMSHeader(head);
		// Failure replies echo the request header with 0x000F0000 set, while the success reply
		// sets 0x000A0000 instead.
		msgHead.Request |= 0x000F0000;
		msgHead.Length = 1;
		ByteBuffer headBBuf = msgHead.toByteBuffer();
		if(headBBuf == null){
			return;
		}

		connect.send(headBBuf);
		connect.send(msgBBuf);

		DebugOut.println("LparMigration:SendFailure:Done");

	}

	public void run(CByteStreamWrapper connect, CMMSHeader head, CLogWrite logfile, CConfigFileReadMg CFMig){
		DebugOut.println("LPAR Migration");

		this.releaseSrcIP = null;
		this.releaseDstIP = null;

		CMapperPci pciMon = new CMapperPci();
		CMapperVnic vnicMon = new CMapperVnic();

		CFMigList = CFMig;

		CLogWrite migLog = new CLogWrite(logfile);

		CMigrationStageMarge migStage = new CMigrationStageMarge(connect);

		// Request 2 carries only the fixed 40-byte block. Request 8 adds four 8-byte words:
		// process group, ignore bitmap, VC, and one word that is read but not used.
		if(
				((head.Request == 0x00000002) && (head.Length == 4)) ||
				((head.Request == 0x00000008) && (head.Length == 9)) ){
			//valid length

		}else{

			CErrorCode exceptionDetail = new CErrorCode((byte)2, (short)16, 1);
			migLog.println("-:MMC:Invalid Request=#" + head.Request + " or Lengths=" + head.Length);
			sendFailure(connect, head, 1, exceptionDetail, 0, null, migLog);
			return;

		}

		ByteBuffer MigBuf;

		//40Bytes
		if((MigBuf = connect.recvForce(40)) == null){

			CErrorCode exceptionDetail = new CErrorCode((byte)2, (short)16, 1);
			migLog.println("-:MMC:Invalid Request Lengths");
			sendFailure(connect, head, 1, exceptionDetail, 0, null, migLog);
			return;
		}
		// Five big-endian longs follow: source IP, source LPAR, destination IP, destination LPAR
		// and method.
		MigBuf.position(0);
		targetSrc = CConvertName.IPfromLong(MigBuf.getLong());
		targetSrcLpar = MigBuf.getLong();
		targetDst = CConvertName.IPfromLong(MigBuf.getLong());
		targetDstLpar = MigBuf.getLong();
		targetMethod = MigBuf.getLong();
		DebugOut.println("SrcLPAR:DstLPAR = " + targetSrcLpar + ":" + targetDstLpar);
		// Only the two shutdown methods are accepted. Every other method value is rejected before
		// any further bytes are read.
		if((targetMethod != MIG_METHOD_SHUTDOWN_REBOOT) && (targetMethod != MIG_METHOD_SHUTDOWN_STAY)){

			CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 2);
			migLog.println("-:MMC:Invalid Request Method = #" + targetMethod);
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;

		}

		if(head.Request == 0x00000008){

			//8Bytes
			if((MigBuf = connect.recvForce(8)) == null){

				CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
				migLog.println("-:MMC:Invalid Request Lengths");
				sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
				return;
			}
			MigBuf.position(0);
			targetProcGroup = MigBuf.getLong();
			DebugOut.println("targetProcGroup:" + targetProcGroup);
			//8Bytes
			if((MigBuf = connect.recvForce(8)) == null){

				CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
				migLog.println("-:MMC:Invalid Request Lengths");
				sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
				return;
			}
			MigBuf.position(0);
			ignoreOption = MigBuf.getLong();
			DebugOut.println("ignore Option Bitmap:" + ignoreOption);
			//8Bytes
			if((MigBuf = connect.recvForce(8)) == null){

				CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
				migLog.println("-:MMC:Invalid Request Lengths");
				sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
				return;
			}
			MigBuf.position(0);
			targetVc = MigBuf.getLong();
			DebugOut.println("targetVc:" + targetVc);

			//8Bytes (read and discarded)
			if((MigBuf = connect.recvForce(8)) == null){

				CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
				migLog.println("-:MMC:Invalid Request Lengths");
				sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
				return;
			}

		}else{

			// -1 marks the group as not given, and checkMovablePartition skips the LM version
			// check for process groups in that case.
			targetProcGroup = -1;
			DebugOut.println("cannot set targetProcGroup:" + targetProcGroup);

		}

		//getMapPciNumber
		short getMapPciNum;
		//2Bytes
		if((MigBuf = connect.recvForce(2)) == null){

			CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
			migLog.println("-:MMC:Invalid Request Lengths");
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;
		}
		MigBuf.position(0);
		getMapPciNum = MigBuf.getShort();
		DebugOut.println("getMapPciNum:" + getMapPciNum);
		// The count is a signed short, so a negative value is rejected. The largest valid count is
		// 32767, which is 262136 bytes of PCI pairs.
		if(getMapPciNum < 0){

			CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
			migLog.println("-:MMC:Invalid Request Lengths");
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;
		}
		if(getMapPciNum != 0){
			//8.getMapPciNumBytes
			if((MigBuf = connect.recvForce(8 * getMapPciNum)) == null){

				CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
				migLog.println("-:MMC:Invalid Request Lengths");
				sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
				return;
			}
			// Each PCI entry is two 4-byte ints, source then destination, so 3 entries read 24
			// bytes.
			MigBuf.position(0);
			for(int i=0; i<getMapPciNum; i++){
				int src = MigBuf.getInt();
				int dst = MigBuf.getInt();

				if(pciMon.put(src, dst) != 0){

					CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
					migLog.println("-:MMC:Invalid Parse PCI Mapper[parse Packet]");
					sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
					return;

				}
			}
		}

		short getMapVnicNum;
		//2Bytes
		if((MigBuf = connect.recvForce(2)) == null){
			CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
			migLog.println("-:MMC:Invalid Parse VNIC Mapper");
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;
		}
		MigBuf.position(0);
		getMapVnicNum = MigBuf.getShort();
		DebugOut.println("getMapVnicNum:" + getMapVnicNum);
		if(getMapVnicNum < 0){

			CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
			migLog.println("-:MMC:Invalid Parse VNIC Mapper[get Packet]");
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;
		}
		if(getMapVnicNum != 0){
			//4.getMapVnicNumBytes
			if((MigBuf = connect.recvForce(4 * getMapVnicNum)) == null){

				CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
				migLog.println("-:MMC:Invalid Parse VNIC Mapper[get Packet]");
				sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
				return;
			}
			MigBuf.position(0);
			// Each VNIC entry is two 2-byte shorts, so 3 entries read 12 bytes.
			for(int i=0; i<getMapVnicNum; i++){
				short src = MigBuf.getShort();
				short dst = MigBuf.getShort();

				if(vnicMon.put(src, dst) != 0){

					CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 1);
					migLog.println("-:MMC:Invalid Parse VNIC Mapper[parse Packet]");
					sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
					return;
				}
			}
		}

		//SRC LPAR number 0 is invalid
		if(targetSrcLpar == 0){

			// This check runs only after the whole request body, including both mapper lists, has
			// been read.
			CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 5);
			migLog.println("-:MMS:targetSrcLpar[" + targetSrcLpar + "] is invalid value.");
			logfile.println(connect.getRequester() + ":-:Migration:" + "targetSrcLpar[" + targetSrcLpar + "] is invalid value.");
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;
		}

		/* IP API */
		//Alloc IP addr Manager
		long mediaBit = MIG_MEDIA_ADMINLAN;
		String migSrc = null;
		String migDst = null;

		// With an admin LAN method, migration traffic uses the host addresses themselves, and VLAN
		// and port are set to -1.
		if((targetMethod == MIG_METHOD_SHUTDOWN_REBOOT) || (targetMethod == MIG_METHOD_SHUTDOWN_STAY)){
			releaseSrcIP = null;
			releaseDstIP = null;

			mediaBit = MIG_MEDIA_ADMINLAN;
			MgVlan = -1;
			MgPort = -1;

			migSrc = targetSrc;
			migDst = targetDst;
		}else{
			//Shared LAN(DynamicIPaddr Network)
			mediaBit = MIG_MEDIA_SHAREDLAN;
			//settings File and API
			MgVlan = CFMigList.getMgVlan();
			// -1 from getMgVlan means no migration VLAN is configured.
			if(MgVlan == -1){

				CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 3);
				migLog.println("-:MMS:<Failed>VLANID for Migration is not defined 'mg_vlan:'");
				logfile.println(connect.getRequester() + ":-:Migration:<Failed>VLANID for Migration is not defined");
				sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
				return;
			}
			MgPort = CFMigList.getMgPort();
			// Two pool addresses are taken. If only one is obtained, releaseMgIP returns it before
			// the failure reply.
			releaseSrcIP = CFMigList.getMgAddr();
			releaseDstIP = CFMigList.getMgAddr();

			if((releaseSrcIP == null) || (releaseDstIP == null)){

				CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)16, 4);
				migLog.println("-:MMS:<Failed>IPaddr for Migration can not be Alloced");
				logfile.println(connect.getRequester() + ":-:Migration:<Failed>IPaddr for Migration can not be Alloced");

				this.releaseMgIP();

				sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
				return;
			}

			migLog.println("-:MMS:Alloc MigrationIP SRC=" + releaseSrcIP + "/DST=" + releaseDstIP);

			migSrc = releaseSrcIP;
			migDst = releaseDstIP;
		}

		migLog.println("S:LPAR Mover:" + targetSrc + ":" + targetSrcLpar);
		// A destination LPAR of 0 means no number was requested. It is replaced later by the
		// number the destination host assigns.
		if(targetDstLpar == 0){
			migLog.println("D:LPAR Mover:" + targetDst + ":(none)");
		}else{
			migLog.println("D:LPAR Mover:" + targetDst + ":" + targetDstLpar);
		}
		migLog.println("-:LPAR Mover:Method = " + targetMethod);

		logfile.println(connect.getRequester() + ":-:Migration:" + targetSrc + "(" + targetSrcLpar + ")" + " -> " + targetDst + ":" + " LogFile=" + migLog.getFileName());

		//Send 'SRC = 0' SubStage
		migStage.sendStage(0L);

		//OpenClient.
		boolean execResult;
		CClientInhiUserLpar iuSrc, iuDst;

		CConfigFileReadAttribute CFRAttr = new CConfigFileReadAttribute();
		String bindAddr = CFRAttr.getBindAddr();

		// The destination is opened first. If the source then fails to open, the destination
		// socket is closed so nothing is left open.
		Socket socDst = CClientPlug.openTimeoutedSock(bindAddr, targetDst, 23401, migLog, "DstSockOpen");
		if(socDst == null){

			migLog.println("D:LPAR Mover:Connection Refused");

			CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)32, 2);
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;

		}

		Socket socSrc = CClientPlug.openTimeoutedSock(bindAddr, targetSrc, 23401, migLog, "SrcSockOpen");
		if(socSrc == null){

			try{
				socDst.close();
			}catch(Exception e){
			}

			migLog.println("S:LPAR Mover:Connection Refused");

			CErrorCode migOptionDetail = new CErrorCode((byte)2, (short)32, 1);
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;
		}

		long iuFailCode = -1;
		boolean iuExecDstReq = false;
		boolean iuExecSrcReq = false;

		DebugOut.println("DenyOp");
		iuDst = new CClientInhiUserLpar(socDst);
		// The destination is inhibited with LPAR 0. The source is tried only if that succeeds, so
		// a destination failure never touches the source.
		execResult = iuDst.execClient(0, CConvertName.IPtoLong(targetDst), CConvertName.IPtoLong(targetSrc), true, true);
		if(execResult == false){

			migLog.println("D:LPAR Mover:USER Inhibit Failure:Connection Refused");

			iuFailCode = iuDst.retReason;

		}else{
			//SUCCESS
			iuExecDstReq = true;
		}
		if(iuExecDstReq != false){

			iuSrc = new CClientInhiUserLpar(socSrc);
			execResult = iuSrc.execClient(targetSrcLpar, CConvertName.IPtoLong(targetSrc), CConvertName.IPtoLong(targetDst), false, true);
			if(execResult == false){

				migLog.println("S:LPAR Mover:LPAR Inhibit Failure:Connection Refused");

				iuFailCode = iuSrc.retReason;

			}else{
				//SUCCESS
				iuExecSrcReq = true;
			}
		}

		// iuExecSrcReq is false whenever either inhibit step failed, so this block is the single
		// error exit for both.
		if(iuExecSrcReq == false){ //For single Error Path

			//Send Error
			CErrorCode migOptionDetail;
			// If no reason was recorded (-1), subcode 1 blames the source and subcode 2 blames the
			// destination. A recorded reason of 4 maps to subcode 4, and any other reason maps to
			// subcode 3.
			if(iuFailCode == -1){
				if(iuExecDstReq != false){
					migOptionDetail = new CErrorCode((byte)2, (short)32, 1);
				}else{
					migOptionDetail = new CErrorCode((byte)2, (short)32, 2);
				}
			}else{
				if(iuFailCode == 0x0000000000000004L){
					migOptionDetail = new CErrorCode((byte)2, (short)32, 4);
				}else{
					migOptionDetail = new CErrorCode((byte)2, (short)32, 3);
				}
			}

			migLog.println("-:MMS:Shutdown for USER/LPAR Inhibit Error");
			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);

			//socClose
			try{
				socDst.close();
				socSrc.close();
			}catch(Exception e){
			}

			return;
		}

		//Send SubStage 16
		migStage.sendStage(16L);

		/* getBlade Hardware Information */
		CClientQueryLpar cqlSrc, cqlDst;
		CClientPciList cplSrc, cplDst;

		// The chain below stops at the first failure. Each failure only sets migOptionDetail and
		// leaves defresult false, so cleanup happens once at the check after the chain. Subcode 96
		// marks source query errors, 101 destination ones, 112 LPAR info, 128 movability, and 48
		// define errors.
		boolean defresult = false;
		CErrorCode migOptionDetail = null;

		//Send SubStage 32
		migStage.sendStage(32L);

		DebugOut.println("get BladeInfo(SRC)");
		cqlSrc = new CClientQueryLpar(socSrc);

		execResult = cqlSrc.execClient();
		if(!execResult){

			migLog.println("S:LPAR Mover:Cannot Get BladeInfo");

			migOptionDetail = new CErrorCode((byte)2, (short)96, 1);
		}else{

    		DebugOut.println("get PCIInfo(Src)");
    		cplSrc = new CClientPciList(socSrc);
    		execResult = cplSrc.execClient();
    		if(!execResult){

    			migLog.println("S:LPAR Mover:Cannot Get PciInfo");

    			migOptionDetail = new CErrorCode((byte)2, (short)96, 1);
    		}else{

    			DebugOut.println("get BladeInfo(DST)");
    			cqlDst = new CClientQueryLpar(socDst);
    			execResult = cqlDst.execClient();
    			if(!execResult){

    				migLog.println("D:LPAR Mover:Cannot Get BladeInfo");

    				migOptionDetail = new CErrorCode((byte)2, (short)101, 1);
    			}else{

    				DebugOut.println("get PCIInfo(Dst)");
    				cplDst = new CClientPciList(socDst);
    				execResult = cplDst.execClient();
    				if(!execResult){

    					migLog.println("D:LPAR Mover:Cannot Get PciInfo");

    					migOptionDetail = new CErrorCode((byte)2, (short)101, 1);
    				}else{

    					CInfoSysPci cispDst;
    					try{
    						// A decode failure returns here directly, because the shared cleanup
    						// after the chain would have no cispDst to work with.
    						cispDst = new CInfoSysPci(cplDst.getPciData, cplDst.getPciNum);
    					}catch(Exception e){

    						migLog.println("D:LPAR Mover:Cannot Decode PciInfo");
        					migOptionDetail = new CErrorCode((byte)2, (short)101, 1);

    						//socClose
    						migLog.println("-:MMS:Shutdown Migration(in Define-LPAR)");
    						try{
    							socDst.close();
    							socSrc.close();
    						}catch(Exception ex){
    						}
    						sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
    						return;
    					}

    					DebugOut.println("get LPARInfo(Src)");
    					CClientGetLparInfo cgliSrc = new CClientGetLparInfo(socSrc);
    					execResult = cgliSrc.execClient(targetSrcLpar, false);
    					if(!execResult){

    						migLog.println("S:LPAR Mover:Cannot Get LPARInfo");

    						migOptionDetail = new CErrorCode((byte)2, (short)112, 1);
    					}else{

    						//Examination of LPAR
    						DebugOut.println("checkMovablePartition");
    						short ret;
    						// A non-zero code from checkMovablePartition is passed through as the
    						// detail value of the 128 error.
    						if((ret = checkMovablePartition(cgliSrc, cqlSrc, cqlDst, cispDst, pciMon, vnicMon, cplSrc.getPciAddData, cplDst.getPciAddData, targetProcGroup)) != 0){

    							migLog.println("-:MMS:LPAR is not Movable (LPAR)");

    							migOptionDetail = new CErrorCode((byte)2, (short)128, ret);
    						}else{

    							//getInfo and 'add and modify LPAR';
    							DebugOut.println("modifyMovablePartition");
    							if((ret = modifyMovablePartition(cgliSrc, pciMon, vnicMon, cispDst)) != 0){

    								migLog.println("-:MMS:cannot convert DST-LPAR");

    								migOptionDetail = new CErrorCode((byte)2, (short)128, ret);
    							}else{

    								/* Defining LPAR */
    								DebugOut.println("define LPAR (DST)");
    								CClientDefineLpar cdlDst = new CClientDefineLpar(socDst);

    								// The current position of getInfoLpar is passed as the first
    								// argument. modifyMovablePartition puts the position back
    								// after reading the header, so this value depends on that
    								// restore.
    								execResult = cdlDst.execClient(cgliSrc.getInfoLpar.position(), cgliSrc.getInfoLpar, targetDstLpar, targetProcGroup, targetMethod, ignoreOption);
    								if(execResult == false){

    									migLog.println("D:LPAR Mover:Cannot Define LPAR (Reason=0x" + Long.toHexString(cdlDst.getReason) + ")");

    									migOptionDetail = new CErrorCode((byte)2, (short)48, (int)cdlDst.getReason, cdlDst.getExtend);
    								}else{

    									// A non-zero extend bitmap does not fail the migration. It
    									// is reported as stage 34 together with the bitmap.
    									if((int)cdlDst.getExtend != 0){
    										migStage.sendStage(34, (int)cdlDst.getExtend);

    										migLog.println("D:LPAR Mover:Could not define some LPAR attributes" + " (bitmap=" + CConvertName.HexInt((int)cdlDst.getExtend) + ")");
    									}

    									// Both mover clients and stage 37 must use the LPAR number
    									// the destination actually assigned.
    									targetDstLpar = cdlDst.getLparNum;
    									migLog.println("D:LPAR Mover:" + targetDst + ":" + targetDstLpar);

    									defresult = true;
    								}

    							}

    						}

    					}

    				}
    			}
    		}
		}

		if(defresult == false){

			//socClose
			migLog.println("-:MMS:Shutdown Migration(in Define-LPAR)");
			try{
				socDst.close();
				socSrc.close();
			}catch(Exception e){
			}

			sendFailure(connect, head, 1, migOptionDetail, 0, null, migLog);
			return;
		}

		//Send SubStage 37 with the DST LPAR number
		migStage.sendStage(37, (int)targetDstLpar);

		//Initial SRC/DST SubStages
		migStage.srcStage = 32;
		// From here on, the source and destination stages are tracked separately, starting at 32
		// and 48.
		migStage.dstStage = 48;

		DebugOut.println("exec Migration");

		CClientMigration cMigSrc, cMigDst;
		cMigSrc = new CClientMigration(socSrc, true, migLog,
				CConvertName.IPtoLong(targetSrc), targetSrcLpar,
				CConvertName.IPtoLong(targetDst), targetDstLpar,
				targetMethod, mediaBit,
				CConvertName.IPtoLong(migSrc), CConvertName.IPtoLong(migDst), MgPort, MgVlan,
				pciMon, vnicMon, migStage);
		cMigDst = new CClientMigration(socDst, false, migLog,
				CConvertName.IPtoLong(targetSrc), targetSrcLpar,
				CConvertName.IPtoLong(targetDst), targetDstLpar,
				targetMethod, mediaBit,
				CConvertName.IPtoLong(migSrc), CConvertName.IPtoLong(migDst), MgPort, MgVlan,
				pciMon, vnicMon, migStage);

		/* 1. */
		Thread migDstThread = new Thread(cMigDst);

		// The destination mover must start and acknowledge before the source starts. If the
		// acknowledgement is negative, the source thread is never created.
		migDstThread.start();

		DebugOut.println("waiting DstThread-Ack");
		// On this path only the destination thread exists, so only it is joined, and its result
		// goes into the destination half of the reply.
		if(cMigDst.waitMMSThreadAck() < 0){

			logfile.println(connect.getRequester() + ":-:Migration:SRC will not wake(SRC is Failure)");
			migLog.println("S:Failure");

			try{
				migDstThread.join();
			}catch(InterruptedException e){}

			logfile.println(connect.getRequester() + ":-:Migration:DST LPAR Mover Finished[On Error]");
			migLog.println("D:Failure");

			CErrorCode exceptionDetail = new CErrorCode((byte)2, (short)64, 1);

			DebugOut.println("Output Detail Reason: Error on DstLPAR iniatlizing");

			//socClose
			try{
				socDst.close();
				socSrc.close();
			}catch(Exception e){
			}

			sendFailure(connect, head, 1, exceptionDetail, cMigDst.getResult, cMigDst.getErrCode, migLog);
			return;
		}

		/* 2. */
		Thread migSrcThread = new Thread(cMigSrc);

		migSrcThread.start();

		/* MMC Abort SubThread Starter 3. */
		CFuncAbortMigration cFAMig = new CFuncAbortMigration(connect, logfile, CConvertName.IPtoLong(targetSrc), targetSrcLpar, CConvertName.IPtoLong(targetDst));
		// The abort listener starts only after both movers are running. It is shut down once both
		// movers have been joined.
		Thread migAbortThread = new Thread(cFAMig);

		migAbortThread.start();

		/* Wait for the Main Stage to complete. */
		try{
			migSrcThread.join();
		}catch(InterruptedException e){

		}
		logfile.println(connect.getRequester() + ":-:Migration:SRC LPAR Mover Finished");

		try{
			migDstThread.join();
		}catch(InterruptedException e){

		}
		logfile.println(connect.getRequester() + ":-:Migration:DST LPAR Mover Finished");

		//Send 'AFTER PROCESS SubStage'
		migStage.sendStage(128L);

		cFAMig.shutdown();

		switch(cMigSrc.getExecCode()){
		case 0:
			migLog.println("S:Success");
			break;
		case 1:
			migLog.println("S:Failure");
			break;
		case 2:
			migLog.println("S:Abort");
			break;
		}

		switch(cMigDst.getExecCode()){
		case 0:
			migLog.println("D:Success");
			break;
		case 1:
			migLog.println("D:Failure");
			break;
		case 2:
			migLog.println("D:Abort");
			break;
		}

		//Client Disconnect
		try{
			// Both host sockets are closed before the final reply, whatever the outcome of the
			// movers.
			socDst.shutdownInput();
		}catch(IOException e){
		}
		try{
			socDst.shutdownOutput();
		}catch(IOException e){
		}
		try{
			socDst.close();
		}catch(IOException e){
		}
		try{
			socSrc.shutdownInput();
		}catch(IOException e){
		}
		try{
			socSrc.shutdownOutput();
		}catch(IOException e){
		}
		try{
			socSrc.close();
		}catch(IOException e){
		}

		//Send Success Failed
		if((cMigSrc.getExecCode() == 0) && (cMigDst.getExecCode() == 0)){

			// Both movers can succeed while an abort request was also accepted. The reply is then
			// a failure with abort detail 80/1 for both sides.
			if(cFAMig.isExecuted()){

				CErrorCode abortDetail = new CErrorCode((byte)2, (short)80, 1);
				sendFailure(connect, head, 1, abortDetail, 1, abortDetail, migLog);

				try{
					migAbortThread.join();
				}catch(InterruptedException e){
				}

			}else{

				// Pool addresses are returned here because this success path does not go through
				// sendFailure.
				this.releaseMgIP();

				DebugOut.println("LparMigration:SendSuccess");
				// This body has the same 48-byte layout as the failure body: zero results and
				// default error codes.
				ByteBuffer msgBBuf = ByteBuffer.allocate(48);
				msgBBuf.order(CNetConst.NETWORK_BYTE_ORDER);
				msgBBuf.position(0);

				msgBBuf.putLong(0);

				CErrorCode obj = new CErrorCode();
				ByteBuffer errBBuf = obj.getByteBuffer();
				if(errBBuf == null){
					return;
				}
				errBBuf.position(0);
				msgBBuf.put(errBBuf);

				msgBBuf.putLong(0);

				errBBuf.position(0);
				msgBBuf.put(errBBuf);

				CMMSHeader msgHead = new CMMSHeader(head);
				msgHead.Length = 1;
				msgHead.Request |= 0x000A0000;
				ByteBuffer headBBuf = msgHead.toByteBuffer();
				if(headBBuf == null){
					return;
				}

				if(connect.send(headBBuf) != 0){
					return;
				}

				if(connect.send(msgBBuf) != 0){
					return;
				}

				//Complete Thread
				try{
					migAbortThread.join();
				}catch(InterruptedException e){
				}

				return;
			}
		}else{
			//FailureMessage
			logfile.println(connect.getRequester() + ":-:Migration:is Failure");

			// The mover results and error codes are passed through exactly as each mover reported
			// them.
			sendFailure(connect, head, cMigSrc.getResult, cMigSrc.getErrCode, cMigDst.getResult, cMigDst.getErrCode, migLog);

			try{
				migAbortThread.join();
			}catch(InterruptedException e){
			}

			return;
		}

	}

	/**
	 * Remaps the VNIC and PCI addresses inside the source LPAR buffer, changing the buffer in
	 * place. Returns 0 on success, -1 for a null buffer, 8193 for a broken or unconvertible
	 * buffer, 8194 for a damaged LPAR, and 8195 or 8196 when a VNIC or SFC mapping cannot be
	 * applied.
	 */
	private short modifyMovablePartition(CClientGetLparInfo srcCGLI, CMapperPci pci, CMapperVnic vnic, CInfoSysPci cispDst){

		CInfoLpar DISLpar;
		CInfoSfc SIFedit;
		CInfoVnic VIVnic;

		ByteBuffer lparBBuf = null;

		lparBBuf = srcCGLI.getInfoLpar;

		if(lparBBuf == null){
			return -1;
		}

		int oldPos = lparBBuf.position();
		DebugOut.println("oldPos:"+ oldPos);
		// The nine-int header is read from offset 0. Its values give the offsets and sizes used by
		// the convert and replace calls below.
		lparBBuf.position(0);
		/* LPAR information header (9 ints) */
		int z0;
		int cil0;
		int cnvnic0;
		int cil1;
		int cnvfc0;
		int cil2;
		int cif0;
		int cil3;
		int cil4;
		try{
			z0 = lparBBuf.getInt();
			cil0 = lparBBuf.getInt();
			cnvnic0 = lparBBuf.getInt();
			cil1 = lparBBuf.getInt();
			cnvfc0 = lparBBuf.getInt();
			cil2 = lparBBuf.getInt();
			cif0 = lparBBuf.getInt();
			cil3 = lparBBuf.getInt();
			cil4 = lparBBuf.getInt();
		}catch(Exception e){
			//LPARBuf is broken
			lparBBuf.position(oldPos);
			return 8193;
		}
		DebugOut.println("LPARINFO HEADER:" + z0 + "/" + cil0 + "/" + cnvnic0 + "/" + cil1 + "/" + cnvfc0 + "/" + cil2 + "/" + cif0 + "/" + cil3 + "/" + cil4);
		// The position is restored before conversion. A buffer shorter than 36 bytes is reported
		// as 8193, not thrown.
		lparBBuf.position(oldPos);

		DebugOut.println("convert LPAR");
		DISLpar = new CInfoLpar();
		if(DISLpar.convert(lparBBuf, z0) != 0){
			return 8193;
		}
		// LparState 3 is treated as damaged, and such an LPAR is refused.
		if(DISLpar.LparState == 3){
			//damaged = Yes
			DebugOut.println("dameged LPAR");
			return 8194;
		}

		// VNIC data is converted and rewritten only when at least one mapping was requested. The
		// same rule applies to PCI below.
		if((vnic != null) && (vnic.getSize() != 0)){
			/* CIDefVnic */
			DebugOut.println("convert VNIC");
			VIVnic = new CInfoVnic();
			if(VIVnic.convert(lparBBuf, cil1, cil3) != 0){
				return 8193;
			}
			// A null element ends the loop early without an error, so any later mappings are not
			// applied.
			for(int i=0; i<vnic.getSize(); i++){

				short printBuffer[] = vnic.showElem(i);
				if(printBuffer == null){
					break;
				}
				if(VIVnic.reAddress(printBuffer[0], printBuffer[1]) == false){
					DebugOut.println("Cannot Map VNIC " + printBuffer[0] + "->" + printBuffer[1]);
					return 8195;
				}

			}
			DebugOut.println("replace VNIC");
			if(VIVnic.replace(lparBBuf, cil1) != 0){
				DebugOut.println("cannot get CIVnicByteBuffer");
				return 8193;
			}

		}

		if((pci != null) && (pci.getSize() != 0)){
			/* CIDefVfc */
			DebugOut.println("convert VFC");
			SIFedit = new CInfoSfc();
			if(SIFedit.convert(lparBBuf, cnvfc0, cil4) != 0){
				return 8193;
			}
			for(int i=0; i<pci.getSize(); i++){

				CMapperPciElem[] printBuffer = pci.showElem(i);
				if(printBuffer == null){
					break;
				}
				if(SIFedit.reAddress(printBuffer[0], printBuffer[1], cispDst) == false){
					DebugOut.println("Cannot Map SFC " + printBuffer[0].getAddress() + "->" + printBuffer[1].getAddress());
					return 8196;
				}

			}
			DebugOut.println("replace SFC");
			if(SIFedit.replace(lparBBuf, cnvfc0) != 0){
				DebugOut.println("cannot get CISfcByteBuffer");
				return 8193;
			}

		}

		return 0;
	}



	/**
	 * Only the destination side of each mapping is checked, and it must exist on the destination
	 * host. A null mapper counts as valid.
	 */
	private short checkMappingIsValid(CMapperPci pciMap, CInfoSysPci cispPic){

		if(pciMap == null){
			return 0;
		}

		for(int i=0; i<pciMap.getSize(); i++){

			CMapperPciElem[] printBuffer = pciMap.showElem(i);
			// The bus, device and function values are narrowed to bytes before the lookup.
			if(cispPic.searchBDF((byte)printBuffer[1].bus, (byte)printBuffer[1].dev, (byte)printBuffer[1].func) < 0){
				DebugOut.println("Cannot Map PCI " + (byte)printBuffer[0].bus + ":" + (byte)printBuffer[0].dev + "." + (byte)printBuffer[0].func + "->" + (byte)printBuffer[1].bus + ":" + (byte)printBuffer[1].dev + "." + (byte)printBuffer[1].func + "(this device isnot existed on DST)");
				return -1;
			}
		}

		return 0;
	}

	/**
	 * Returns 0 when the LPAR can move. Otherwise it returns the first failing rule, from 4097 to
	 * 4104, in the order checked below.
	 */
	private short checkMovablePartition(CClientGetLparInfo cgliLpar, CClientQueryLpar cqlSrc, CClientQueryLpar cqlDst, CInfoSysPci cispDst, CMapperPci pci, CMapperVnic vnic, ByteBuffer getUsbList, ByteBuffer getDstUsbList, long targetProcGroup){

		// Only the upper 32 bits of the version must match. For example, 0x0001000200000005 and
		// 0x0001000200000007 are compatible.
		if((cqlSrc.getHVVer >> 32) != (cqlDst.getHVVer >> 32)){
			DebugOut.println("checkHVVER:" + cqlSrc.getHVVer + "/" + cqlDst.getHVVer);
			return 4097;
		}

		if((cqlSrc.getLMVer >> 32) != (cqlDst.getLMVer >> 32)){
			DebugOut.println("checkLMVER:" + cqlSrc.getLMVer + "/" + cqlDst.getLMVer);
			return 4098;
		}

		if(cqlSrc.getBladeModel != cqlDst.getBladeModel){
			DebugOut.println("checkBDMODEL:" + cqlSrc.getBladeModel + "/" + cqlDst.getBladeModel);
			return 4099;
		}

		CCpuidElem countMax;
		// CPUID leaf 0 EAX must be identical on both hosts. A missing leaf on either host counts
		// as a model mismatch.
		if((countMax = cqlSrc.cpuidList.getElem(0)) == null){
			DebugOut.println("checkBDMODEL:cannot get CPUID 0x00");
			return 4099;
		}

		if((cqlDst.cpuidList.getElem(0)) == null){
			DebugOut.println("checkBDMODEL:cannot get CPUID 0x00");
			return 4099;
		}
		if(countMax.eax != cqlDst.cpuidList.getElem(0).eax){
			DebugOut.println("checkBDMODEL:different Instruction set");
			return 4099;
		}

		// For leaf 1, the low four bits of EAX are masked off, so 0x000306C3 and 0x000306C2 both
		// compare as 0x000306C0. ECX and EDX must match exactly.
		CCpuidElem instSet;
		if((instSet = cqlSrc.cpuidList.getElem(1)) == null){
			DebugOut.println("checkBDMODEL:cannot get CPUID 0x01");
			return 4099;
		}

		if((cqlDst.cpuidList.getElem(1)) == null){
			DebugOut.println("checkBDMODEL:cannot get CPUID 0x01");
			return 4099;
		}

		//Ignore Stepping Information
		if(((instSet.eax & 0xFFFFFFF0) != (cqlDst.cpuidList.getElem(1).eax & 0xFFFFFFF0)) ||
				(instSet.ecx != cqlDst.cpuidList.getElem(1).ecx) ||
				instSet.edx != cqlDst.cpuidList.getElem(1).edx){
			DebugOut.println("checkBDMODEL:different Feature");
			return 4099;
		}

		// Any dedicated PCI device assigned to the LPAR blocks the move.
		if(cgliLpar.getDedPci != 0){
			DebugOut.println("checkDEDDEV:" + cgliLpar.getDedPci);
			return 4100;
		}

		//Examine PCI Mapper is Valid
		DebugOut.println("checkMappingIsValid");
		if(this.checkMappingIsValid(pci, cispDst) != 0){

			DebugOut.println("checkPCIMAP");
			return 4101;

		}

		//Examine USB Mapper is Valid
		DebugOut.println("checkUSBDevice");
		if(!CLspciChecker.compareUSBDeviceIDs(getUsbList, getDstUsbList)){
			DebugOut.println("checkUSBDevice:false");

			return 4102;

		}
		DebugOut.println("checkUSBDevice:end");

			//Examine vfc is Valid
			if(cgliLpar.getSfcBDFList != null){
				for(int i=0; i<cgliLpar.getSfcBDFList.length; i++){
					DebugOut.println(i + ":" + cgliLpar.getSfcBDFList[i]);
					// Each entry is a packed BDF: bus in bits 8 to 15, device in bits 3 to 7,
					// function in bits 0 to 2. For example, 0x0219 is bus 2, device 3, function 1.
					if(!CLspciChecker.compareSomeDeviceIDs(getUsbList, getDstUsbList, (((cgliLpar.getSfcBDFList[i] >> 8) & 0xFF)), (((cgliLpar.getSfcBDFList[i] >> 3) & 0x1F)), (cgliLpar.getSfcBDFList[i] & 0x07), false)){
						DebugOut.println("checkSFCDevice");
						return 4103;
					}
				}
			}

		//LparMover-Version Same ProcGroup
		DebugOut.println("test LparMoverVersion for setProcGroup(" + targetProcGroup + ")");
		// The process group check applies only when request 8 supplied a group, meaning
		// targetProcGroup is 0 or more.
		if(targetProcGroup >= 0){
			DebugOut.println("CCliBladeDst.getLMVer = " + Long.toHexString(cqlDst.getLMVer));
			if(CConvertName.compareLongToLong(cqlDst.getLMVer, 0x0001000F, 8)){
				DebugOut.println("checkLMVER for ProcGroup:" + Long.toHexString(cqlDst.getLMVer));
				return 4104;
			}
		}

		return 0;
	}
}
