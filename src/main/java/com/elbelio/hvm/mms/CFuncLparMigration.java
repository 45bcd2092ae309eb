/*
 * Handles one migration request from the MMC connection and moves a logical partition from a
 * source blade to a destination blade. run reads and checks the request, then opens connections to
 * the LPAR mover port on both blades. Over those connections it locks both sides, compares their
 * hardware, rewrites the source LPAR definition through the PCI and VNIC mappers, and defines the
 * LPAR on the destination. It then runs the source and destination migration clients on their own
 * threads while an abort watcher listens on the MMC socket. Progress is reported as numbered
 * stages through CMigrationStageMarge. Every exit sends one success or failure reply, and the
 * borrowed migration IP addresses are given back before that reply.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CCpuidElem;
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
 * One instance keeps per-request state in its fields, which run overwrites as it parses the
 * request, so an instance should serve only one run call at a time.
 */
public class CFuncLparMigration{

	/**
	 * Result value reported for the source side in every failure that this class detects itself;
	 * the destination side then gets 0 and a null error code.
	 */
	private final static long REASON_MIG_ERROR = 0x01;//Migrationエラー

	//Mg_Media
	private final static long MIG_MEDIA_ADMINLAN = 0x00; //Migration AdminLAN(で使える)
	/**
	 * Only the admin LAN and shared-LAN values are ever chosen in run; they are passed as mg_media
	 * to both migration clients.
	 */
	private final static long MIG_MEDIA_RU       = 0x01; //Migration RemoteUpdate(で使える)
	private final static long MIG_MEDIA_SHAREDLAN= 0x02; //Migration Shared-LAN(で使える)
	
	//Mg_Method
    private final static long MIG_METHOD_STANDBY_RESUME    = 0x00;  // Migration mode:Standby-Resume
    /**
     * run accepts only SHUTDOWN_REBOOT and SHUTDOWN_STAY and rejects every other method value with
     * ERR_MMS_METHOD before any blade is contacted.
     */
    private final static long MIG_METHOD_SHUTDOWN_REBOOT   = 0x01;  // Migration mode:Reboot
    private final static long MIG_METHOD_ACTIVE            = 0x02;  // Migration mode:Active
    private final static long MIG_METHOD_SHUTDOWN_STAY     = 0x03;  // Migration Mode:ShutDown/Stay
    private final static long MIG_METHOD_REHEARSAL         = 0x10;  // Rehearsal


// < CPUID flg > ******************************************************

	//CPUID(EAX=1),ECX
	private final static long MIG_CPUID_PCLMULQDQ= 0x02; //PCLMULQDQ
	private final static long MIG_CPUID_AESNI = 0x02000000;  //AESNI
	
    /**
     * Request fields decoded by run; the IP values are held as strings and turned back into longs
     * with CConvertName.IPtoLong whenever they are sent to a blade.
     */
    String targetSrc;
    long   targetSrcLpar;
    String targetDst;
    long   targetDstLpar;
    long   targetMethod;
    /**
     * targetProcGroup, ignoreOption and targetVc come only from the request code 8 payload; for
     * other requests targetProcGroup is set to -1, which turns off the ProcGroup version test in
     * checkMovablePartition.
     */
    long   targetProcGroup;
    long   ignoreOption;
    long   targetVc;
    /**
     * Migration addresses borrowed from CFMigList for the shared-LAN path; a non-null value means
     * the address is still owed back and releaseMgIP returns it.
     */
    String releaseSrcIP = null;
    String releaseDstIP = null;
    /**
     * VLAN and port for the migration traffic; both are -1 on the shutdown paths, where the blade
     * addresses themselves are used.
     */
    short  MgVlan;
    int    MgPort;
    
    /**
     * Address pool and migration settings; run sets it from its argument before anything can call
     * releaseMgIP.
     */
    private CConfigFileReadMg CFMigList = null;

    /**
     * Returns each borrowed address to the pool and clears the field, so a second call returns
     * nothing twice; sendFailure and the success path both call it.
     */
    private void releaseMgIP(){
        // 成功/失敗に関わらず後始末
        if(this.releaseSrcIP != null)this.CFMigList.putMgAddr(this.releaseSrcIP);
        this.releaseSrcIP = null;
        if(this.releaseDstIP != null)this.CFMigList.putMgAddr(this.releaseDstIP);
        this.releaseDstIP = null;
    }

    /**
     * Sends the failure reply to the MMC: a copy of the request header with the failure flag set,
     * then a body holding a source result, the source error code bytes, a destination result and
     * the destination error code bytes. A null error code is sent as the bytes of a default
     * CErrorCode. Borrowed IPs are released first, so every failure exit gives them back even when
     * the reply cannot be built.
     */
    private void sendFailure(CByteStreamWrapper sock,
                             CMMSHeader           head,
                             long                 srcResult,
                             CErrorCode           srcErrCode,
                             long                 dstResult,
                             CErrorCode           dstErrCode,
                             CLogWrite            log){
    	
        //<result> <CerrorCode>: SRC(Source Point)
        //<result> <CerrorCode>: DST(Destination Point)
        this.releaseMgIP();
        log.println("-:MMS:SendFailure");
        log.println("-:MMS:srcResult="+Long.toHexString(srcResult));
        if(srcErrCode != null)
        	log.println("-:MMS:srcErrCode="+srcErrCode.getValueStr());
        else
        	log.println("-:MMS:srcErrCode=(null)");
        log.println("-:MMS:dstResult="+Long.toHexString(dstResult));
        if(dstErrCode != null)
        	log.println("-:MMS:dstErrCode="+dstErrCode.getValueStr());
        else
        	log.println("-:MMS:dstErrCode=(null)");

        // Fixed 48-byte body buffer in network byte order; the two error-code byte blocks are
        // written between the result longs in the order the MMC reads them.
        ByteBuffer RB=ByteBuffer.allocate(48);
        if(RB == null){
        	DebugOut.println("LparMigration:SendFailure:alloc errBBuf");
        	return;
        }
        RB.order(CNetConst.NETWORK_BYTE_ORDER);
        RB.position(0);
        RB.putLong(srcResult);
        
        DebugOut.println("srcResult="+srcResult);
        ByteBuffer errBBuf = null;
        if(srcErrCode == null)
        	errBBuf = new CErrorCode().getByteBuffer();
        else
        	errBBuf = srcErrCode.getByteBuffer();
        if(errBBuf == null){
        	DebugOut.println("LparMigration:SendFailure:errBBuf");
        	return;
        }
        // The error-code buffer is rewound so that put copies it from its start and not from
        // wherever its position was left.
        errBBuf.position(0);
        RB.put(errBBuf);
        
        RB.putLong(dstResult);
    	DebugOut.println("dstResult="+dstResult);
        errBBuf = null;
        if(dstErrCode == null)
        	errBBuf = new CErrorCode().getByteBuffer();
        else
        	errBBuf = dstErrCode.getByteBuffer();
        if(errBBuf == null){
        	DebugOut.println("LparMigration:SendFailure:errBBuf");
        	return;
        }
        errBBuf.position(0);
        RB.put(errBBuf);

        // The reply header copies the incoming one and ORs the failure flag into Request, so the
        // MMC can match the reply to the request code it sent.
        CMMSHeader rh=new CMMSHeader(head);
        rh.Request|=CMMSHeader.MMSH_ERRCODE_FAILIOR;
        rh.Length=1;
        
        // The header goes out before the body; if it cannot be built, nothing is sent at all.
        ByteBuffer headBuf = rh.toByteBuffer();
        if(headBuf == null)return;
        sock.send(headBuf);
        sock.send(RB);
        DebugOut.println("LparMigration:SendFailure:Done");
        return;
    }

    /**
     * Runs the whole migration on the calling thread and returns only after a reply has been sent
     * or a send was abandoned. Order of work: header check, payload parse, source LPAR check,
     * choice of transport, stage 0, the socket opens, inhibit locks, blade and PCI queries, the
     * movable check, the buffer rewrite, the define check, the destination define, then the two
     * migration threads. Each failure before the threads closes every socket opened so far and
     * sends one failure reply.
     */
    public void run(CByteStreamWrapper sock,
                    CMMSHeader         head,
                    CLogWrite          log,
                    CConfigFileReadMg cFMgList){

        DebugOut.println("LPAR Migration");

        // Cleared first so that a failure during parsing, which calls sendFailure and so
        // releaseMgIP, cannot return addresses left over from an earlier run on this instance.
        this.releaseSrcIP = null;
        this.releaseDstIP = null;
        //マッパーの確保
        CMapperPci    pciMap            = new CMapperPci();
        CMapperVnic   vnicMap           = new CMapperVnic();
        this.CFMigList = cFMgList;
        // log2 is the per-migration log; its file name is written to the main log so the two can
        // be tied together.
        CLogWrite log2 = new CLogWrite(log);

        // Stage reporter on the MMC socket; both migration clients share this one object later, so
        // all stage replies go through it.
        CMigrationStageMarge marge = new CMigrationStageMarge(sock);

        //is Valid && PCI/VNICマッパーの構造を検出する
        //get BladeInfo(Src),(Dst)
        //get LPARInfo(Src)
        //set LPARInfo(Dst)
        //exec Migration Src/Dst
        if((head.Request!=CMMSHeader.MMS_REQ_MIGREQ  || head.Length!=4) &&
           (head.Request!=CMMSHeader.MMS_REQ_MIGREQ_V2  || head.Length!=8+1) ){
            //reject socket
            CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
        	log2.println("-:MMC:Invalid Request=#"+head.Request+" or Lengths="+head.Length);
            sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
            return;
        }

        //Request取り出し
        //  long IPaddr Src; long LparID  Src;
        //  long IPaddr Dst; long LparID  Dst; long Method;
        //  (Request 8 only) long ProcGroup; long ignoreOption; long Vc; long reserved
        //  short nMap; nMap*(int,int) pciMap
        //  short nVnicMap; nVnicMap*(short,short) vnicMap
        ByteBuffer payloadBBuf;
        
        // Reads the five fixed longs (5*8 = 40 bytes): source IP, source LPAR, destination IP,
        // destination LPAR, method. A null buffer means the stream ended or the read failed.
        payloadBBuf = sock.recvForce(5*8);
        if(payloadBBuf == null){
            CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
        	log2.println("-:MMC:Invalid Request Lengths");
        	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
            return;
        }
        payloadBBuf.position(0);

        this.targetSrc   = CConvertName.IPfromLong(payloadBBuf.getLong());
        this.targetSrcLpar=payloadBBuf.getLong();
        this.targetDst   = CConvertName.IPfromLong(payloadBBuf.getLong());
        this.targetDstLpar=payloadBBuf.getLong();
        this.targetMethod=payloadBBuf.getLong();

        DebugOut.println("SrcLPAR:DstLPAR = "+this.targetSrcLpar+":"+this.targetDstLpar);
        // Only the two shutdown methods pass this test, so the shared-LAN branch further down is
        // taken only for methods that this test lets through.
        if(this.targetMethod != MIG_METHOD_SHUTDOWN_REBOOT&& this.targetMethod != MIG_METHOD_SHUTDOWN_STAY){
        	log2.println("-:MMC:Invalid Request Method = #"+targetMethod);
        	  sendFailure(sock,head,REASON_MIG_ERROR,
                      new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_METHOD),
                      0,null,log2);
            return;
        }
        // The extended fields are read only when the request code is 8: ProcGroup, the
        // ignore-option bitmap, Vc and one reserved long, each as a separate 8-byte read that
        // fails the request on a short read.
        if(head.Request==8){
            payloadBBuf = sock.recvForce(8);
            if(payloadBBuf == null){
                CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
            	log2.println("-:MMC:Invalid Request Lengths");
            	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
                return;
            }
            payloadBBuf.position(0);
            this.targetProcGroup=payloadBBuf.getLong();
            DebugOut.println("targetProcGroup:"+this.targetProcGroup);
            //ignore オプション
            payloadBBuf = sock.recvForce(8);
            if(payloadBBuf == null){
                CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
            	log2.println("-:MMC:Invalid Request Lengths");
            	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
                return;
            }
            payloadBBuf.position(0);
            this.ignoreOption = payloadBBuf.getLong();
            DebugOut.println("ignore Option Bitmap:" + this.ignoreOption);
            payloadBBuf = sock.recvForce(8);
            if(payloadBBuf == null){
                CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
            	log2.println("-:MMC:Invalid Request Lengths");
            	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
                return;
            }
            payloadBBuf.position(0);
            this.targetVc=payloadBBuf.getLong();
            DebugOut.println("targetVc:"+this.targetVc);
            //reserved
            payloadBBuf = sock.recvForce(8);
            // The reserved long is read only to take it off the stream; its value is not kept, but
            // skipping the read would shift the map counts that follow by eight bytes.
            if(payloadBBuf == null){
                CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
            	log2.println("-:MMC:Invalid Request Lengths");
            	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
                return;
            }
        }else{
            this.targetProcGroup=-1;
            DebugOut.println("cannot set targetProcGroup:"+this.targetProcGroup);
        }

        //nMap --->pci Mapper
        payloadBBuf = sock.recvForce(2);
        // The PCI map count is a 16-bit field that is widened to int with its sign, so a raw value
        // of 0xFFFF becomes -1 and is rejected below instead of asking for a huge read.
        int nMap= 0;
        if(payloadBBuf == null){
            CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
        	log2.println("-:MMC:Invalid Request Lengths");
        	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
            return;
        }else{
            payloadBBuf.position(0);
            nMap=payloadBBuf.getShort();
            DebugOut.println("getMapPciNum:"+nMap);
        }
        if(nMap < 0){
            CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
        	log2.println("-:MMC:Invalid Parse PCI Mapper[count]");
        	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
            return;
        }
        if(nMap!=0){
            // Each PCI pair is two ints, so 8 bytes per entry; for example 3 pairs read 24 bytes.
            // A nonzero return from pciMap.put stops parsing and fails the request.
            payloadBBuf = sock.recvForce(8*nMap);
            if(payloadBBuf == null){
                CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
            	log2.println("-:MMC:Invalid Request Lengths");
            	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
                return;
            }else{
                payloadBBuf.position(0);
                for(int i = 0 ; i < nMap ; i ++){
                    int SrcPci = payloadBBuf.getInt();
                    int DstPci = payloadBBuf.getInt();
                    if(pciMap.put(SrcPci,DstPci) != 0){
                        //err
                        CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
                        log2.println("-:MMC:Invalid Parse PCI Mapper[parse Packet]");
                        sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
                        return ;
                    }
                }
            }
        }
        // vnic 構造の取り出し
        payloadBBuf = sock.recvForce(2);
        // The VNIC count follows the PCI pairs directly and is widened with its sign in the same
        // way as the PCI count.
        if(payloadBBuf == null){
            CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
        	log2.println("-:MMC:Invalid Parse VNIC Mapper");
        	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
            return;
        }
        payloadBBuf.position(0);
        int nVnicMap=payloadBBuf.getShort();
        DebugOut.println("getMapVnicNum:"+nVnicMap);
        if(nVnicMap < 0){
            CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
        	log2.println("-:MMC:Invalid Parse VNIC Mapper[count]");
        	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
            return;
        }
        if(nVnicMap!= 0){
            // Each VNIC pair is two shorts, 4 bytes per entry (2*n*2); for example 3 pairs read 12
            // bytes. A nonzero return from vnicMap.put rejects the request.
            payloadBBuf = sock.recvForce(2*nVnicMap*2);
            if(payloadBBuf == null){
                CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
            	log2.println("-:MMC:Invalid Parse VNIC Mapper[get Packet]");
            	sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
                return;
            }
            payloadBBuf.position(0);
            for(int i = 0 ; i < nVnicMap ; i ++){
                short SrcVnic = payloadBBuf.getShort();
                short DstVnic = payloadBBuf.getShort();
                if(vnicMap.put(SrcVnic,DstVnic)!= 0){
                    //err
                    CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID);
                    log2.println("-:MMC:Invalid Parse VNIC Mapper[parse Packet]");
                    sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
                    return ;
                }
            }
        }


        //SRC Blade 参照系でのLparIDチェックを行う
        //失敗時はログへ記録の後、MMCへ応答
        if(this.targetSrcLpar == 0){
        	// A source LPAR number of 0 is refused with ERR_MMS_INVALID_LPARNUM_SRC; a destination
        	// of 0 is allowed and is logged as "(none)", and the define step later replaces it
        	// with the number the destination reports.
        	log2.println("-:MMS:targetSrcLpar["+this.targetSrcLpar+"] is invalid value.");
        	log.println(sock.getRequester() + ":-:Migration:"
        			+ "targetSrcLpar["+this.targetSrcLpar+"] is invalid value.");
            sendFailure(sock,head,REASON_MIG_ERROR,
                        	new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_INVALID_LPARNUM_SRC),
                        				 0,null,log2);
            return;
        }


        // 転送セグメント：0: Adminlan
        //                1: Remote-Update
        //                2: Shared-LAN
        long  mg_media;

        // The addresses handed to the migration clients for data transfer: the blade addresses on
        // the shutdown path, or the two borrowed addresses on the shared-LAN path.
        String sendSrcIP;
        String sendDstIP;

        // Shutdown methods use the admin LAN and borrow no addresses, so both release fields stay
        // null and releaseMgIP has nothing to return on this path.
        if(targetMethod == MIG_METHOD_SHUTDOWN_REBOOT
        || targetMethod == MIG_METHOD_SHUTDOWN_STAY ){
            this.releaseSrcIP = null;
            this.releaseDstIP = null;
            mg_media = MIG_MEDIA_ADMINLAN;
            MgVlan = -1;
            MgPort = -1;
            sendSrcIP= this.targetSrc;
            sendDstIP= this.targetDst;

        } else {
        	//MD_PORT/IP確保(default=Shared-NIC)
        	MgVlan = this.CFMigList.getMgVlan();
        	// A VLAN of -1 from the configuration means no migration VLAN is set, and this path
        	// needs one, so it fails with ERR_MMS_CONFFILE.
        	if(MgVlan == -1){
                CErrorCode BC = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_CONFFILE);
                log2.println("-:MMS:<Failed>VLANID for Migration is not defined 'mg_vlan:'");

                log.println(sock.getRequester()+":-:Migration:<Failed>VLANID for Migration is not defined");

                sendFailure(sock,head,REASON_MIG_ERROR,BC,0,null,log2);
                return;
            }else{
                // Two addresses are taken from the pool. If either is missing, the one that was
                // obtained is given back by releaseMgIP before the resource error is sent.
                MgPort = this.CFMigList.getMgPort();
                this.releaseSrcIP = this.CFMigList.getMgAddr();
                this.releaseDstIP = this.CFMigList.getMgAddr();
                if(this.releaseSrcIP != null && this.releaseDstIP != null){
                    //success
                    log2.println("-:MMS:Alloc MigrationIP SRC="+this.releaseSrcIP+"/DST="+this.releaseDstIP);
                } else {
                    //trylater
                    CErrorCode BC = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_REQERROR,CErrorCode.ERR_MMS_RESOURCE_IP);
                    log2.println("-:MMS:<Failed>IPaddr for Migration can not be Alloced");
                    log.println(sock.getRequester()+":-:Migration:<Failed>IPaddr for Migration can not be Alloced");
                    this.releaseMgIP();
                    sendFailure(sock,head,REASON_MIG_ERROR,BC,0,null,log2);
                    return;
                }
                sendSrcIP = this.releaseSrcIP;
                sendDstIP = this.releaseDstIP;
	            mg_media  = MIG_MEDIA_SHAREDLAN;
            }
        }
        log2.println("S:LPAR Mover:"+this.targetSrc+":"+this.targetSrcLpar);
        if(this.targetDstLpar==0){
        	log2.println("D:LPAR Mover:"+this.targetDst+":"+"(none)");
        }else{
        	log2.println("D:LPAR Mover:"+this.targetDst+":"+this.targetDstLpar);
        }
        log2.println("-:LPAR Mover:Method = "+this.targetMethod);
        // The main log gets one line linking this request to the per-migration log file; stage 0
        // is then sent to tell the MMC the request was accepted.
        log.println(sock.getRequester()+":-:Migration:"+this.targetSrc+"("+this.targetSrcLpar+") -> "+this.targetDst+":"+" LogFile="+log2.getFileName());

        //reply(stage=0)
        marge.sendStage(0L);

        /////////////////////////////////////////////////////////////
        // 3.0. Socket Open
        // 3.1. Denyshutdown
        // 3.2. GetBladeInfo
        // 3.3. GetBladeInfo
        // 3.4. SetLparDefine
        // 3.5. SetLparDefine
        // 3.6. DoMigration
        // 3.7. DoMigration
        // 3.8. ConnectClosed
        /////////////////////////////////////////////////////////////
        Socket dstSock = null;
        // The source and destination sockets are owned by run; every exit from here on must close
        // whichever of them is open.
        Socket srcSock = null;
        CConfigFileReadAttribute cFA;
        {
            // Supplies the local bind address used for both outgoing connections to the LPAR mover
            // port.
            cFA = new CConfigFileReadAttribute();
        }
        String bindaddr = cFA.getBindAddr();
        //make connection(DST);
        //make connection(SRC);
        dstSock = CClientPlug.openTimeoutedSock(bindaddr, this.targetDst, CNetConst.LPARMOVER_PORTNUM,
                                  log2,"DstSockOpen");
        // The destination is opened first, so a failure here has no other socket to close; a
        // failure to open the source must close dstSock.
        if(dstSock == null){
            log2.println("D:LPAR Mover:Connection Refused");
            sendFailure(sock,head,REASON_MIG_ERROR,new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_OPBLOCK,CErrorCode.ERR_MMS_CONNECT_DST),0,null,log2);
            return;
        }

        srcSock = CClientPlug.openTimeoutedSock(bindaddr, this.targetSrc, CNetConst.LPARMOVER_PORTNUM,
                                  log2,"SrcSockOpen");
        if(srcSock == null){
            try{dstSock.close();}catch(Exception e){};
            log2.println("S:LPAR Mover:Connection Refused");
            sendFailure(sock,head,REASON_MIG_ERROR,new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_OPBLOCK,CErrorCode.ERR_MMS_CONNECT_SRC),0,null,log2);
            return;
        }

        /////////////////////////////////////////////////////////////
        // 3.1. Denyshutdown
        /////////////////////////////////////////////////////////////
        {
        	// ret stays -1 unless a lock call fails and reports a reason; that value picks the
        	// error sent to the MMC.
        	long ret = -1;
        	int dstInhiFailed = 0;
        	int srcInhiFailed = 0;
	        //shutdownDENY(DST)
        	DebugOut.println("DenyOp");
	        {
	            // Destination lock: LPAR number 0 with user-inhibit mode, naming the destination
	            // as target and the source as peer.
	            CClientInhiUserLpar inhibitClient = new CClientInhiUserLpar(dstSock);
	            if(!inhibitClient.execClient(
	            		0L,
	            		CConvertName.IPtoLong(this.targetDst),
	            		CConvertName.IPtoLong(this.targetSrc),
	            		CClientInhiUserLpar.LOCKMODE_USERINHI, CClientInhiUserLpar.LOCKSET_LOCK)){
	            	dstInhiFailed=1;
	            	ret= inhibitClient.retReason;
	                log2.println("D:LPAR Mover:USER Inhibit Failure:Connection Refused");
	            }
	        }
	        //shutdownDENY(SRC)
	        if(dstInhiFailed==0){
		        // Source lock: the source LPAR with LPAR-inhibit mode. It is tried only after the
		        // destination lock succeeded, so at most one of the two failure flags can be set.
		        CClientInhiUserLpar inhibitClient = new CClientInhiUserLpar(srcSock);
		        if(!inhibitClient.execClient(
		        		this.targetSrcLpar,
		        		CConvertName.IPtoLong(this.targetSrc),
		        		CConvertName.IPtoLong(this.targetDst),
		        		CClientInhiUserLpar.LOCKMODE_LPARINHI, CClientInhiUserLpar.LOCKSET_LOCK)){
		        	srcInhiFailed=1;
		        	ret = inhibitClient.retReason;
		            log2.println("S:LPAR Mover:LPAR Inhibit Failure:Connection Refused");
		        }
	        }

	        if(dstInhiFailed==1 || srcInhiFailed==1){
				// Reason -1 maps to a connection error for the side that failed; reason 4 maps to
				// "another operation running"; any other reason maps to "another migration
				// running".
				CErrorCode errBCC1;
		        if(ret == -1){
		            if(srcInhiFailed==1)
			            errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_OPBLOCK,CErrorCode.ERR_MMS_CONNECT_SRC);
		            else
		            	errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_OPBLOCK,CErrorCode.ERR_MMS_CONNECT_DST);
		        }else if (ret == 4){
		        	errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_OPBLOCK,CErrorCode.ERR_MMS_EXEC_ANOTHER_OP);
		        }else{
		        	errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_OPBLOCK,CErrorCode.ERR_MMS_EXEC_ANOTHER_MG);
		        }
		        log2.println("-:MMS:Shutdown for USER/LPAR Inhibit Error");
				sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
		        try{dstSock.close();}catch(Exception e){}
		        try{srcSock.close();}catch(Exception e){}
				return;
	        }
	        // Stage 16 reports that both locks are held; stage 32 follows right after the block
	        // ends.
	        marge.sendStage(16L);
        }
        marge.sendStage(32L);
        /////////////////////////////////////////////////////////////
        // 3.2. GetBladeInfo
        /////////////////////////////////////////////////////////////
        CClientQueryLpar   cQL1 = null;
        // Query results for each side, kept because the movable check, the buffer rewrite and the
        // define step all read them later.
        CClientQueryLpar   cQL2 = null;
        CClientPciList     cPL1 = null;
        CClientPciList     cPL2 = null;
        CClientGetLparInfo cGL1 = null;
        {
        	DebugOut.println("get BladeInfo(SRC)");
        	// All source queries run before any destination query. A failure reports the side
        	// through PRG_MMS_GET_SRC_BLADEINFO or PRG_MMS_GET_DST_BLADEINFO with detail 1.
        	cQL1 = new CClientQueryLpar(srcSock);
        	if(!cQL1.execClient()){
        		//MMCに失敗を通達
				log2.println("S:LPAR Mover:Cannot Get BladeInfo");
	
				CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_GET_SRC_BLADEINFO,1);
				log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
				try{dstSock.close();}catch(Exception E){}
				try{srcSock.close();}catch(Exception E){}
				sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
				return;
        	}

        	//get PCILIST(SRC)
        	DebugOut.println("get PCIInfo(Src)");
        	// The PCI list carries getPciAddData, which the movable check passes to CLspciChecker
        	// to compare device IDs between the blades.
        	cPL1 = new CClientPciList(srcSock);
        	if(!cPL1.execClient()){
        		//MMCに失敗を通達
				log2.println("S:LPAR Mover:Cannot Get PciInfo");
	
				CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_GET_SRC_BLADEINFO,1);
				log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
				try{dstSock.close();}catch(Exception E){}
				try{srcSock.close();}catch(Exception E){}
				sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
				return;
        	}

        	//get BladeInfo(DST)
        	DebugOut.println("get BladeInfo(DST)");
        	// Destination blade info supplies the hypervisor and mover versions, the blade model
        	// and the CPUID list that are compared with the source.
        	cQL2 = new CClientQueryLpar(dstSock);
        	if(!cQL2.execClient()){
        		//MMCに失敗を通達
		        log2.println("D:LPAR Mover:Cannot Get BladeInfo");
	
		        CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_GET_DST_BLADEINFO,1);
		        log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
		        try{dstSock.close();}catch(Exception E){}
		        try{srcSock.close();}catch(Exception E){}
				sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
		        return;		
        	}

        	//get PCILIST(DST)
        	DebugOut.println("get PCIInfo(Dst)");
        	cPL2 = new CClientPciList(dstSock);
        	if(!cPL2.execClient()){
        		//MMCに失敗を通達
	        log2.println("D:LPAR Mover:Cannot Get PciInfo");
	
	        CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_GET_DST_BLADEINFO,1);
	        log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
	        try{dstSock.close();}catch(Exception E){}
	        try{srcSock.close();}catch(Exception E){}
			sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
	        return;		
        	}
        }
        /////////////////////////////////////////////////////////////
        // 3.3. GetBladeInfo
        /////////////////////////////////////////////////////////////
        CInfoSysPci        info_SysPci_Dst = null;
        // errBCC carries the destination define error from the define step to the failure reply
        // after it.
        CErrorCode errBCC = null;
        {
        	try{
        		// The destination PCI list is decoded before the movable check, because both the
        		// mapping test and the SFC rewrite look up destination BDFs in it; any exception
        		// while decoding is a destination blade-info failure.
        		info_SysPci_Dst= new CInfoSysPci(cPL2.getPciData,cPL2.getPciNum);
        	}catch(Exception E){
        		log2.println("D:LPAR Mover:Cannot Decode PciInfo");
        	
        		CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_GET_DST_BLADEINFO,1);
        		log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
        		try{dstSock.close();}catch(Exception E2){}
        		try{srcSock.close();}catch(Exception E2){}
        		sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
        		return;
        	}
        }
        /////////////////////////////////////////////////////////////
        // 3.4. SetLparDefine
        /////////////////////////////////////////////////////////////
        {
	        DebugOut.println("get LPARInfo(Src)");
        	// Reads the source LPAR definition; getInfoLpar holds the buffer that
        	// modifyMovablePartition rewrites in place and that the define step sends to the
        	// destination.
        	cGL1 = new CClientGetLparInfo(srcSock);//Get_Lpar
        	if(!cGL1.execClient(this.targetSrcLpar,false)){
        		//MMCに失敗を通達
		        log2.println("S:LPAR Mover:Cannot Get LPARInfo");
	
		        CErrorCode errBCC1 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_GET_LPARINFO,1);
		        log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
		        try{dstSock.close();}catch(Exception E){}
		        try{srcSock.close();}catch(Exception E){}
				sendFailure(sock,head,REASON_MIG_ERROR,errBCC1,0,null,log2);
		        return;		
        	}

			//check LparMovable
	        DebugOut.println("checkMovablePartition");
        	short errBCC1;
        	// A nonzero short from the movable check is sent back as the detail of a
        	// PRG_MMS_MOBABLE_CHECK error, so the MMC can tell which comparison failed.
        	if((errBCC1=this.checkMovablePartition(cGL1,cQL1,cQL2,info_SysPci_Dst,pciMap,vnicMap,cPL1.getPciAddData,cPL2.getPciAddData
        									,targetProcGroup,ignoreOption))!=0){
        		//lparが移行先と一致していない場合
		        CErrorCode errBCC2 =null;
		        log2.println("-:MMS:LPAR is not Movable (LPAR)");
				errBCC2 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_MOBABLE_CHECK,errBCC1);
				log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
		        try{dstSock.close();}catch(Exception E){}
		        try{srcSock.close();}catch(Exception E){}
				sendFailure(sock,head,REASON_MIG_ERROR,errBCC2,0,null,log2);
		        return;		
        	}

    		/////////////////////////////////////////////////////////////
	        // 3.5. modifyMovablePartition(set CInfoVnic/CInfoSfc)
    		/////////////////////////////////////////////////////////////
    		//VIOに応じて、Pciを組み替える
	        DebugOut.println("modifyMovablePartition");
		    // Rewrites the VNIC and SFC sections of the source definition in place using the maps
		    // from the request; it must run before the define step, which sends that same buffer.
		    if((errBCC1=this.modifyMovablePartition(cGL1, pciMap, vnicMap, info_SysPci_Dst))!= 0){
		    	log2.println("-:MMS:cannot convert DST-LPAR");
				CErrorCode errBCC2 = null;
				errBCC2 = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_MOBABLE_CHECK,errBCC1);
				log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
		        try{dstSock.close();}catch(Exception E){}
		        try{srcSock.close();}catch(Exception E){}
				sendFailure(sock,head,REASON_MIG_ERROR,errBCC2,0,null,log2);
		        return;		
		    	
		    }

			//check Defineable LPAR
    		CErrorCode dRL=null;
		    // Version-gated features in use on the source are tested against the destination mover
		    // version; a non-null result is sent as the reply error as it is.
		    if( (dRL=this.checkDefineLPAR(cGL1,cQL2)) !=null){
		    	
		        log2.println("-:MMS:could not define LPAR(before check on MMS)");
		        log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");
		        try{dstSock.close();}catch(Exception E){}
		        try{srcSock.close();}catch(Exception E){}
		        sendFailure(sock,head,REASON_MIG_ERROR,dRL,0,null,log2);
		        return;
		    }

		    /////////////////////////////////////////////////////////////
	        // 3.6. SetLparDefine
	        /////////////////////////////////////////////////////////////
	        boolean definedLPARSuccess = false;
	        {
		        // Runs on the destination socket and sends the rewritten source definition
		        // together with the VNC data, target LPAR number, ProcGroup, method and ignore
		        // bitmap.
		        DebugOut.println("define LPAR (DST)");
	        	CClientDefineLpar cDL = new CClientDefineLpar(dstSock);
	        	// Takes the buffer's current position as the byte count to send, which is why
	        	// modifyMovablePartition puts the position back after reading the header.
	        	int defSize = cGL1.getInfoLpar.position();
	        	if(!cDL.execClient(defSize,cGL1.getInfoLpar,cGL1.getInfoVnc2,targetDstLpar,targetProcGroup, targetMethod, ignoreOption)){
			        log2.println("D:LPAR Mover:Cannot Define LPAR (Reason=0x"+Long.toHexString(cDL.getReason)+")");
	
		        	// On failure the mover's reason becomes the error detail and its extend value
		        	// is passed along with it.
		        	errBCC = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_LPARDEFINE,
			                           ((int)cDL.getReason),
			                           cDL.getExtend);
	        	}else{
	        		//DefineSuccess
	        		if((int)cDL.getExtend != 0){
	        			// A successful define may still report attributes it could not apply; that
	        			// nonzero bitmap is sent to the MMC as stage 34 and the migration goes on.
	        			marge.sendStage(34,(int)cDL.getExtend);
	        			log2.println("D:LPAR Mover:Could not define some LPAR attributes (bitmap="+CConvertName.HexInt((int)cDL.getExtend)+")");
	        		}
	        	    // From here on, targetDstLpar is the LPAR number the destination reports,
	        	    // which matters when the request asked for 0; stage 37 then reports it to the
	        	    // MMC.
	        	    targetDstLpar = cDL.getLparNum;
	                log2.println("D:LPAR Mover:"+this.targetDst+":"+targetDstLpar);
	        		definedLPARSuccess= true;
	        	}
	        }

	        //check ErrStatus
	        if(!definedLPARSuccess){
		        log2.println("-:MMS:Shutdown Migration(in Define-LPAR)");

		        try{dstSock.close();}catch(Exception E){}
		        try{srcSock.close();}catch(Exception E){}
				sendFailure(sock,head,REASON_MIG_ERROR,errBCC,0,null,log2);
		        return;		
	        }

	        //reply stage(dstLparid)
	        marge.sendStage(37,(int)targetDstLpar);
        }
        /////////////////////////////////////////////////////////////
        // 3.7. DoMigration(before Thread)
        /////////////////////////////////////////////////////////////
        marge.srcStage = 32;
        // Starting stage values for the two sides, set on the shared reporter before either
        // migration client is built.
        marge.dstStage = 48;

	        CClientMigration srcClientMig;
	        CClientMigration dstClientMig;
        	DebugOut.println("exec Migration");
	        // Source client (true flag) and destination client (false flag) get the same
	        // arguments, apart from their socket, so both blades see one view of addresses, LPARs,
	        // method, media, port, VLAN and maps.
	        srcClientMig= new CClientMigration(srcSock,true ,log2,
                        CConvertName.IPtoLong(this.targetSrc),
                        this.targetSrcLpar,
                        CConvertName.IPtoLong(this.targetDst),
                        this.targetDstLpar,
                        this.targetMethod,
                        mg_media,
                        CConvertName.IPtoLong(sendSrcIP),
                        CConvertName.IPtoLong(sendDstIP),
                        this.MgPort,this.MgVlan,
                        pciMap,vnicMap, marge);
	        dstClientMig= new CClientMigration(dstSock,false,log2,
                        CConvertName.IPtoLong(this.targetSrc),
                        this.targetSrcLpar,
                        CConvertName.IPtoLong(this.targetDst),
                        this.targetDstLpar,
                        this.targetMethod,
                        mg_media,
                        CConvertName.IPtoLong(sendSrcIP),
                        CConvertName.IPtoLong(sendDstIP),
                        this.MgPort,this.MgVlan,
                        pciMap,vnicMap, marge);

	        // The destination thread starts first, and the source is started only after the
	        // destination has acknowledged its start.
	        java.lang.Thread dstMigThread = new java.lang.Thread(dstClientMig);

	        dstMigThread.start();
	        
	        // waitMMSThreadAck blocks until the destination thread reports. A negative result
	        // means the destination failed to start: the source thread is then never started, the
	        // destination thread is joined, both sockets are closed, and the failure carries the
	        // destination thread's own result and error code.
	        DebugOut.println("waiting DstThread-Ack");
	        //  起動完了まで確実に待つ
	        if(dstClientMig.waitMMSThreadAck()<0){
	        	//MMS初期化ステージ失敗
	        	log.println(sock.getRequester()+":-:Migration:SRC will not wake(SRC is Failure)");
		        log2.println("S:Failure");
		        try{
					dstMigThread.join();
				} catch (InterruptedException e){
					/* receive interrupt */
				}
		        log.println(sock.getRequester()+":-:Migration:DST LPAR Mover Finished[On Error]");
		        log2.println("D:Failure");
		        //    * close sockets (SRC/DST)
		        try{dstSock.close();srcSock.close();}catch(Exception e){}

				CErrorCode dstErr= new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_MIGRATION,CErrorCode.ERR_MMS_NOEXEC);
		        DebugOut.println("Output Detail Reason: Error on DstLPAR iniatlizing");

				sendFailure(sock,head,REASON_MIG_ERROR,dstErr,dstClientMig.getResult,dstClientMig.getErrCode,log2);
		        return;
	        }
//ここから分流！！
	        java.lang.Thread srcMigThread = new java.lang.Thread(srcClientMig);
	        // From here the source migration runs alongside the destination.
	        srcMigThread.start();

	        //ABORT監視
	        CFuncAbortMigration cFAM;
	        // The abort watcher reads the MMC socket on its own thread while the migration runs;
	        // isExecuted later tells whether an abort was carried out.
	        cFAM =new CFuncAbortMigration(sock,log,
	                CConvertName.IPtoLong(this.targetSrc),
	                this.targetSrcLpar,
	                CConvertName.IPtoLong(this.targetDst)
	        );
	        java.lang.Thread cFAMThread = new java.lang.Thread(cFAM);
	        cFAMThread.start();

	        //S待ち,D待ち
	        try{
	        	// Waits for the source and then the destination; an interrupt only ends that wait
	        	// early, and the code goes on without joining again.
	        	srcMigThread.join();
	        } catch (InterruptedException e){
	            /* receive interrupt */
	        }
	        log.println(sock.getRequester()+":-:Migration:SRC LPAR Mover Finished");

	        try{
	        	dstMigThread.join();
	        } catch (InterruptedException e){
	            /* receive interrupt */
	        }
	        log.println(sock.getRequester()+":-:Migration:DST LPAR Mover Finished");

// S/Dを統合した後
	          marge.sendStage(128L);
	
			  // Stage 128 is sent first, then the abort watcher is stopped; its thread is joined
			  // only after the final reply.
			  cFAM.shutdown();// kill abortThread
			  
		      // Exec codes 0, 1 and 2 are logged as success, failure and abort; any other value
		      // writes no line.
		      switch(srcClientMig.getExecCode()){
			          case 0:{
			            log2.println("S:Success");
			            break;
			        }case 1:{
			            log2.println("S:Failure");
			            break;
			        }case 2:{
			            log2.println("S:Abort");
			            break;
			        }
			    }
			    switch(dstClientMig.getExecCode()){
			          case 0:{
			            log2.println("D:Success");
			            break;
			        }case 1:{
			            log2.println("D:Failure");
			            break;
			        }case 2:{
			            log2.println("D:Abort");
			            break;
			        }
			    }
			// Each shutdown and close has its own try, so an error on one step does not skip
			// closing the rest.
			try{dstSock.shutdownInput();}catch(IOException e){}
			try{dstSock.shutdownOutput();}catch(IOException e){}
			try{dstSock.close();}catch(IOException e){}
			try{srcSock.shutdownInput();}catch(IOException e){}
			try{srcSock.shutdownOutput();}catch(IOException e){}
			try{srcSock.close();}catch(IOException e){}

			// Both sides must report code 0 for the success path; any other mix falls through to a
			// failure that carries each side's own result and error code.
			if(srcClientMig.getExecCode() == 0
			&& dstClientMig.getExecCode() == 0){
				//check and Abort
                if(cFAM.isExecuted()){
                    // Both sides succeeded, but an abort was carried out: the reply is a failure
                    // with result 1 and a PRG_MMS_ABORTMIG error for both sides.
                    errBCC = new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_ABORTMIG,1);
                    sendFailure(sock,head,1,errBCC,1,errBCC,log2);
                    try{cFAMThread.join();}catch(InterruptedException e){/*no-op*/}
                    return;
                }

                // The borrowed addresses are returned here because the success path does not go
                // through sendFailure.
                this.releaseMgIP();
                DebugOut.println("LparMigration:SendSuccess");

                // Success body with the same layout as a failure: result 0 and a default error
                // code, written twice, once for the source and once for the destination.
                ByteBuffer BB = ByteBuffer.allocate(48);
                BB.order(CNetConst.NETWORK_BYTE_ORDER);
                BB.position(0);
                BB.putLong(0);
                //result,success
                ByteBuffer berrBBuf = new CErrorCode().getByteBuffer();
                if(berrBBuf == null){
                	return;
                }

                berrBBuf.position(0);
                BB.put(berrBBuf);
                //src===dst
                BB.putLong(0);
                //result,success
                berrBBuf.position(0);
                BB.put(berrBBuf);
            

                CMMSHeader rh=new CMMSHeader(head);//mig_request
                rh.Length = 1;
                rh.Request |=CMMSHeader.MMSH_ERRCODE_SUCCEED;
                ByteBuffer headBuf = rh.toByteBuffer();
                if(headBuf == null){
                	return;
                }

                // A nonzero result from send ends run at once, before the abort thread is joined.
                if(sock.send(headBuf)!= 0){
                	return;
                }
                if(sock.send(BB)!= 0){
                	return;
                }
                try{cFAMThread.join();}catch(InterruptedException e){/*no-op*/}
                return;
		    }

			// Reached when either side did not return exec code 0.
			log.println(sock.getRequester()+":-:Migration:is Failure");
            sendFailure(sock,head,
            		srcClientMig.getResult,srcClientMig.getErrCode,
            		dstClientMig.getResult,dstClientMig.getErrCode,log2);
            
				try{cFAMThread.join();}catch(InterruptedException e){/*no-op*/}
                return;
    } //run()

    /**
     * Returns null when the destination can take the source definition, otherwise the error to
     * send. The VNIC16 expansion test comes first. The VNIC CLI v2 test comes next and reports
     * value -1 with the fixed 0x10000000 / 0x000bffff code pair, and any other nonzero value with
     * 0x30000000 and that value as detail. Each test fires only when the feature is in use on the
     * source and assertMoverVersion returns true for the destination mover version.
     */
    private CErrorCode checkDefineLPAR(CClientGetLparInfo srcInfo,CClientQueryLpar cQL2) {
        DebugOut.println("test LparMoverVersion for VNIC16");
        //VNIC16むけのバージョンチェックを先に行う。
        long isExpansionEnable;
        if((isExpansionEnable=srcInfo.isVnicExpansionEnable()) != 0
                && CConvertName.assertMoverVersion(cQL2.getLMVer,CNetConst.VERSION_LPARMOVER_SUPPORT_VNIC16_H,CNetConst.VERSION_LPARMOVER_SUPPORT_VNIC16_L)){
            DebugOut.println("checkLMVER for VNIC16:"+Long.toHexString(cQL2.getLMVer));
            return new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_LPARDEFINE,0x30000000,isExpansionEnable);
        }

        DebugOut.println("test LparMoverVersion for VNIC CLIv2");
        long isCliV2FeatureEnable=srcInfo.isVnicCliV2FeatureEnable();
        //V2機能をつかうか否か切り替わった地点を
        //積極的に座礁する
        if(isCliV2FeatureEnable != 0
                && CConvertName.assertMoverVersion(cQL2.getLMVer,CNetConst.VERSION_LPARMOVER_SUPPORT_VNIC_CLI_V2_H,CNetConst.VERSION_LPARMOVER_SUPPORT_VNIC_CLI_V2_L)){
                DebugOut.println("checkLMVER for VNIC Cli2:"+Long.toHexString(cQL2.getLMVer));
                //VNICの種類で出す。
                if(isCliV2FeatureEnable == -1){
                	//LAGの指示
                    return new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_LPARDEFINE,
                               0x10000000,
                               0x000bffff);
                }else{
                	//L2/L3の機能指示(Portの)
                    return new CErrorCode(CErrorCode.MODULE_MMS,CErrorCode.PRG_MMS_LPARDEFINE,
                               0x30000000,
                               isCliV2FeatureEnable);
                }
        }
        return null;
    }

    
    //bufferの書き換え(vnic/sfc)
    private short modifyMovablePartition(CClientGetLparInfo srcLPAR,
			CMapperPci       pciMapper,
            CMapperVnic      vnicMapper,
            CInfoSysPci      dstSysPci){
        //VNICconstruct(vnicMapper)
        //SFCconstruct(pciMapper,dstSysPci)

		//ret
		//0 success
		// error -> error code

        ByteBuffer basebuf=srcLPAR.getInfoLpar;
        // Returns 0 after rewriting the source LPAR buffer in place, or an error code for the
        // movable-check reply: -1 when there is no buffer, and format, damaged-state, VNIC or PCI
        // mapping errors otherwise. The VNIC and SFC sections are rewritten only when their mapper
        // holds entries, so empty maps leave them unchanged.
        if(basebuf == null){
        	return -1;
        }

        //LPARINFO header (9 words)
        int oldPos = basebuf.position();
    	// oldPos is kept because run later uses this buffer's position as the define size, and the
    	// header read below moves it.
    	DebugOut.println("oldPos:"+oldPos);
        basebuf.position(0);
        int lparLength,header1,header2,vnicVersion,sfcVersion,header5,header6,vnicLength,sfcLength;
        // The header is nine ints (36 bytes) from offset 0, giving the section lengths and
        // versions used below; a buffer shorter than that throws and is reported as an invalid
        // format after the position is restored.
        try{
        lparLength =basebuf.getInt();
        header1    =basebuf.getInt();
        header2    =basebuf.getInt();
        vnicVersion=basebuf.getInt();
        sfcVersion =basebuf.getInt();
        header5    =basebuf.getInt();
        header6    =basebuf.getInt();
        vnicLength =basebuf.getInt();
        sfcLength  =basebuf.getInt();
        }catch(Exception e){
        	basebuf.position(oldPos);
        	return CErrorCode.ERR_MMS_MOVABLE_INVALID_FORMAT;
        }
    	DebugOut.println("LPARINFO HEADER:"+lparLength+"/"+header1+"/"+header2+"/"+vnicVersion+
    			          "/"+sfcVersion+"/"+header5+"/"+header6+"/"+vnicLength+"/"+sfcLength);
        basebuf.position(oldPos);

        //bufferの分解とconstruct 0
    	DebugOut.println("convert LPAR");
        CInfoLpar lpar = new CInfoLpar();
        // The LPAR section is decoded with the length from the header; only its state is checked
        // here.
        if(lpar.convert(basebuf,lparLength)!=0){
        	return CErrorCode.ERR_MMS_MOVABLE_INVALID_FORMAT;
        }

        //preventing to migrate in case that system-status of the LPAR is damaged.
        if(lpar.LparState == 3){// state damaged
        	// State 3 is treated as damaged, and the LPAR is refused with
        	// ERR_MMS_MOVABLE_LPAR_IS_FAILURE.
        	DebugOut.println("dameged LPAR");
        	return CErrorCode.ERR_MMS_MOVABLE_LPAR_IS_FAILURE;
        }

        //bufferの分解とconstruct(VNIC)
        if(vnicMapper != null && vnicMapper.getSize() != 0){
        	DebugOut.println("convert VNIC");
	        CInfoVnic vnic = new CInfoVnic();
	        if(vnic.convert(basebuf,vnicVersion,vnicLength)!=0){
	        	return CErrorCode.ERR_MMS_MOVABLE_INVALID_FORMAT;
	        }
	        //modify Map(VNIC)
	        for(int i = 0 ; i < vnicMapper.getSize();i++){
	            // Each pair moves a source VNIC to its destination slot; a null element ends the
	            // loop early, and one failed reAddress fails the whole rewrite.
	            short[] mapElem=vnicMapper.showElem(i);
	            if(mapElem == null){
	                break;
	            }else{
	                if(vnic.reAddress(mapElem[0],mapElem[1])== false){
	                    DebugOut.println("Cannot Map VNIC "+mapElem[0]+"->"+mapElem[1]);
	                    return CErrorCode.ERR_MMS_MOVABLE_INVALID_VNIC;
	                }
	            }
	        }
	        DebugOut.println("replace VNIC");
	        // replace writes the changed VNIC section back into the same buffer in the given
	        // version's layout.
	        if(vnic.replace(basebuf,vnicVersion)!=0){
	        	DebugOut.println("cannot get CIVnicByteBuffer");
	        	return CErrorCode.ERR_MMS_MOVABLE_INVALID_FORMAT;
	        }
        }
        //PCI(SFC)
        if(pciMapper!= null&& pciMapper.getSize() != 0){
        	// The SFC section is decoded with its own version and length from the header.
        	DebugOut.println("convert VFC");
	        CInfoSfc sfc = new CInfoSfc();
	        if(sfc.convert(basebuf , sfcVersion , sfcLength)!=0){
	        	return CErrorCode.ERR_MMS_MOVABLE_INVALID_FORMAT;
	        }
	        for(int i = 0 ; i < pciMapper.getSize();i++){
	            CMapperPciElem[] mapElem=pciMapper.showElem(i);
	            if(mapElem == null){
	                break;
	            }else{
	                // reAddress is given the destination PCI list, so a pair can be checked
	                // against the devices that exist on the destination.
	                if(sfc.reAddress(mapElem[0],mapElem[1],dstSysPci)== false){
	                    DebugOut.println("Cannot Map SFC "+
	                    mapElem[0].getAddress()+"->"+
	                    mapElem[1].getAddress());
	                    return CErrorCode.ERR_MMS_MOVABLE_INVALID_PCI;
	                }
	            }
	        }
			DebugOut.println("replace SFC");
	        if(sfc.replace(basebuf,sfcVersion)!=0){
	        	DebugOut.println("cannot get CISfcByteBuffer");
	        	return CErrorCode.ERR_MMS_MOVABLE_INVALID_FORMAT;
	        }
        }
        // 0 means every needed section was decoded, remapped and written back.
        return 0;
    }

	/**
	 * Returns -1 at the first pair whose destination bus:device.function is not found in the
	 * destination PCI list, otherwise 0; a null or empty map passes. Only the destination half of
	 * each pair is looked up, and each part is cut to a byte before the search.
	 */
	private short checkMappingIsValid(CMapperPci pciMap, CInfoSysPci info_SysPci_Dst) {
		// do PCI mapping test with ptrMap
		if(pciMap == null)return 0;
		for(int i = 0 ; i < pciMap.getSize(); i ++){
			CMapperPciElem[] pair = pciMap.showElem(i);
			if(info_SysPci_Dst.searchBDF((byte)pair[1].bus,(byte)pair[1].dev,(byte)pair[1].func) < 0){
				DebugOut.println("Cannot Map PCI "+
						(byte)pair[0].bus+":"+(byte)pair[0].dev+"."+(byte)pair[0].func+"->"+
						(byte)pair[1].bus+":"+(byte)pair[1].dev+"."+(byte)pair[1].func+"(this device isnot existed on DST)");
                return -1;
			}
		}
		return 0;
	}	
    /**
     * Returns 0 when the source LPAR may move to the destination, otherwise the code of the first
     * failed test. The hypervisor and mover versions, dedicated PCI, the PCI mapping test and the
     * ProcGroup test always run. Blade model, CPUID, USB and SFC device tests are skipped when
     * IGBIT_CHECK_PARTITION is set in ignoreOption.
     */
    private short checkMovablePartition(CClientGetLparInfo srcLPAR,
                                        CClientQueryLpar   cQS1,
                                        CClientQueryLpar   cQD1,
                                        CInfoSysPci        info_SysPci_Dst,
                                        CMapperPci       pciMap,
                                        CMapperVnic      vnicMap,
                                        ByteBuffer getSrcUSBID,
                                        ByteBuffer getDstUSBID,
                                        long     targetProcGroup,
                                        long     ignoreOption){

        //check HVmmVer  (HVver)
        if(!((cQS1.getHVVer>>32)==(cQD1.getHVVer>>32))){
            // Only the upper 32 bits are compared: 0x0001000200000005 and 0x0001000200000009 pass,
            // while 0x0001000300000005 does not.
            DebugOut.println("checkHVVER:"+cQS1.getHVVer+"/"+cQD1.getHVVer);
            return CErrorCode.ERR_MMS_MOVABLE_HYPER_VIRSION;
        }
        //check MMSver
        if(!((cQS1.getLMVer>>32)==(cQD1.getLMVer>>32))){
            // The mover versions are compared on their upper 32 bits in the same way.
            DebugOut.println("checkLMVER:"+cQS1.getLMVer+"/"+cQD1.getLMVer);
            return CErrorCode.ERR_MMS_MOVABLE_LMOVER_VIRSION;
        }
        //check Model (BladeType)
        if((ignoreOption & CConvertName.IGBIT_CHECK_PARTITION) == 0){
	        if(!(cQS1.getBladeModel == cQD1.getBladeModel)){
	            DebugOut.println("checkBDMODEL:"+cQS1.getBladeModel+"/"+cQD1.getBladeModel);
	            return CErrorCode.ERR_MMS_MOVABLE_BLADE_MODEL;
	        }
        } else {
            DebugOut.println("checkBDMODEL: check skipped");
        }
        //check CPU ID
        if((ignoreOption & CConvertName.IGBIT_CHECK_PARTITION) == 0){
	        // fl and fr hold the same CPUID leaf for source and destination; a missing leaf 0 or
	        // leaf 1 on either side fails the test.
	        CCpuidElem fl;
	        CCpuidElem fr;
	        if((fl=cQS1.cpuidList.getElem(0))==null){
	        	DebugOut.println("checkCPUINFO:cannot get CPUID 0x00");
	            return CErrorCode.ERR_MMS_MOVABLE_CPUID;
	        }
	        if((fr=cQD1.cpuidList.getElem(0))==null){
	        	DebugOut.println("checkCPUINFO:cannot get CPUID 0x00");
	            return CErrorCode.ERR_MMS_MOVABLE_CPUID;
	        }
	        //max Query CPUID 0
	        if(!(fl.eax == fr.eax)){
	            // Leaf 0 EAX is the highest basic CPUID leaf, and it must be equal on both blades.
	            DebugOut.println("checkCPUINFO:different Instruction set");
	            return CErrorCode.ERR_MMS_MOVABLE_CPUID;
	        }
	        if((fl=cQS1.cpuidList.getElem(1))==null){
	            DebugOut.println("checkCPUINFO:cannot get CPUID 0x01");
	            return CErrorCode.ERR_MMS_MOVABLE_CPUID;
	        }
	        if((fr=cQD1.cpuidList.getElem(1))==null){
	            DebugOut.println("checkCPUINFO:cannot get CPUID 0x01");
	            return CErrorCode.ERR_MMS_MOVABLE_CPUID;
	        }
	        // The low four bits of leaf 1 EAX, the stepping field, are masked, so CPUs that differ
	        // only in stepping pass: 0x000306C3 and 0x000306C2 compare equal.
	        if(!((fl.eax&(~0x0f)) == (fr.eax&(~0x0f)))){
	            DebugOut.println("checkCPUINFO:different Feature");
	            return CErrorCode.ERR_MMS_MOVABLE_CPUID;
	        }
	        long chkBits=MIG_CPUID_PCLMULQDQ|MIG_CPUID_AESNI;
	        // All ECX feature bits other than PCLMULQDQ (bit 1) and AESNI (bit 25) must match
	        // exactly.
	        if(!((fl.ecx&(~chkBits)) == (fr.ecx&(~chkBits)))){
	            DebugOut.println("checkCPUINFO:different Feature");
	            return CErrorCode.ERR_MMS_MOVABLE_CPUID;
	        }
	        // A difference in just those two bits fails with ERR_MMS_MOVABLE_CPUID_AESNI unless
	        // IGBIT_AES is set. For example, source ECX with 0x02000002 set and destination with
	        // neither bit set passes the line above and then fails here without the ignore bit.
	        if(!((fl.ecx&chkBits) == (fr.ecx&chkBits))){
	            int ignoreFlg = (int)(ignoreOption&CConvertName.IGBIT_AES);
	            if(ignoreFlg == 0){
		            DebugOut.println("checkCPUINFO:different AESNI"+(int)(fl.ecx&chkBits)+","+(int)(fr.ecx&chkBits));
		            return CErrorCode.ERR_MMS_MOVABLE_CPUID_AESNI;
	            }
	        }//Feature pclmulq(1),aesni(25),
	        // Leaf 1 EDX must match in full; no bit of it can be waived.
	        if(!(fl.edx == fr.edx) ){
	            DebugOut.println("checkCPUINFO:different Feature");
	            return CErrorCode.ERR_MMS_MOVABLE_CPUID;
	        }
        } else {
            DebugOut.println("checkCPUINFO:check skipped");
        }
        // An LPAR with any dedicated PCI device is refused even when the partition checks are
        // skipped.
        if(srcLPAR.getDedPci != 0){
            DebugOut.println("checkDEDDEV:"+srcLPAR.getDedPci);
            return CErrorCode.ERR_MMS_MOVABLE_DEDCATED_PCI;
        }
        
        DebugOut.println("checkMappingIsValid");
        if(checkMappingIsValid(pciMap,info_SysPci_Dst)!=0){
        	DebugOut.println("checkPCIMAP");
            return CErrorCode.ERR_MMS_MOVABLE_PCI_MAPPING;
        }
        
        if((ignoreOption & CConvertName.IGBIT_CHECK_PARTITION) == 0){
	        DebugOut.println("checkUSBDevice");
	        // The PCI address data of both blades is compared through CLspciChecker; a false
	        // result fails with ERR_MMS_MOVABLE_USB_DEVID.
	        if(!CLspciChecker.compareUSBDeviceIDs(getSrcUSBID,getDstUSBID)){
	            DebugOut.println("checkUSBDevice:false");
	            return CErrorCode.ERR_MMS_MOVABLE_USB_DEVID;
	        }
	        DebugOut.println("checkUSBDevice:end");
        } else {
            DebugOut.println("checkUSBDevice:check skipped");
        }

        if((ignoreOption & CConvertName.IGBIT_CHECK_PARTITION) == 0){
	        if(srcLPAR.getSfcBDFList!=null){
	            // Each SFC entry is a packed PCI BDF: bus in bits 15..8, device in bits 7..3,
	            // function in bits 2..0. For example, 0x0312 gives bus 0x03, device 2 and function
	            // 2, and that device's IDs must match on both blades.
	            for(int i = 0;i < srcLPAR.getSfcBDFList.length ; i ++){
	            	DebugOut.println(i+":"+srcLPAR.getSfcBDFList[i]);	
	                if(!CLspciChecker.compareSomeDeviceIDs(getSrcUSBID,getDstUSBID ,
	                        (srcLPAR.getSfcBDFList[i]>>8)&0xff,
	                        (srcLPAR.getSfcBDFList[i]>>3)&0x1f,
	                        (srcLPAR.getSfcBDFList[i]>>0)&0x07,false)){
	                    DebugOut.println("checkSFCDevice");
	                    return CErrorCode.ERR_MMS_MOVABLE_SFC_DEVID;
	                }
	            }
	        }
        } else {
	    	DebugOut.println("checkSFCDevice:check skipped");
        }
        
        
        DebugOut.println("test LparMoverVersion for setProcGroup("+targetProcGroup+")");
        // A negative ProcGroup, as set for requests without the extended fields, skips this test;
        // otherwise the move is refused when assertMoverVersion returns true for the destination
        // mover version against the ProcGroup thresholds.
        if(targetProcGroup >= 0){
        	DebugOut.println("CCliBladeDst.getLMVer = "+Long.toHexString(cQD1.getLMVer));
        	if(CConvertName.assertMoverVersion(cQD1.getLMVer,CNetConst.VERSION_LPARMOVER_SUPPORT_PROCGROUP_H , CNetConst.VERSION_LPARMOVER_SUPPORT_PROCGROUP_L)){
        		DebugOut.println("checkLMVER for ProcGroup:"+Long.toHexString(cQD1.getLMVer));
        		return CErrorCode.ERR_MMS_MOVABLE_PROCGROUP;
        	}
        }
        return 0;
    }

}
