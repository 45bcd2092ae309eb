/*
 * Answers a request to list blades and their LPARs. It reads an 8-byte address pair from the
 * stream and picks an address source: the configuration's network list when the upper word is
 * zero, otherwise the list that CConvertName builds from both words. It then starts a fixed pool
 * of CFuncReqBladeInfo worker threads. The workers pull addresses through the synchronized
 * getServerAddr and hand results back through addBlade. After joining them, run sends a success
 * header whose Length is the blade count, followed by each blade record.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CMessageBladeInfo;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CFuncLparList
{

    /**
     * Number of worker threads started for each request; each worker keeps taking addresses until
     * getServerAddr returns null.
     */
    private final int MAX_CHILDLEN = 8;

	 protected CLogWrite        CLogReq;

    private CByteStreamWrapper BSWUI;
    
    /**
     * The address list and its cursor are shared by all workers and change only inside
     * getServerAddr under the object lock, so no two workers get the same list entry.
     */
    String[] reqAddrList = null;
    int indexAddrList = 0;

    CConfigFileReadNetList ConfNet = null;

    /**
     * Filled concurrently by workers through addBlade and read by run only after the join loop.
     */
    ArrayList<CMessageBladeInfo> ArrayBladeList = new ArrayList<CMessageBladeInfo>();

    public synchronized void addBlade(CMessageBladeInfo bi)
    {
        ArrayBladeList.add(bi);
    }
    
    /**
     * When reqAddrList is null, which is the configuration mode chosen in run, every call goes to
     * ConfNet.getNetList. Otherwise it walks the list once: a list of three addresses gives three
     * addresses and then null to every later caller, which ends each worker's loop.
     */
    public synchronized String getServerAddr()
    {
    	String reqAddr = null;
    	
    	if (reqAddrList == null) {
    		reqAddr = ConfNet.getNetList();
    	}
    	else {
    		if (indexAddrList >= reqAddrList.length) {
    			return null;
    		}
    		else {
    			reqAddr = reqAddrList[indexAddrList];
    			indexAddrList++;
    		}
    	}
    	
    	return reqAddr;
    }
    public void run(CByteStreamWrapper byteStr, CMMSHeader Header, CLogWrite Log)
    {
        BSWUI = byteStr;
        CLogReq = Log;

        // The request must carry exactly one payload unit, read below as two 4-byte ints.
        if(Header.Length != 1)
        {
            DebugOut.println("too short the LparMover Length");
            CReqManager.sendFailure(BSWUI, Header);
            return;
        }

        ByteBuffer ReqInfo = byteStr.recvForce(8);
        if(ReqInfo == null)
        {
            CReqManager.sendFailure(BSWUI, Header);
            return;
        }

        ReqInfo.position(0);
        int reqAddrU     = ReqInfo.getInt();
        int reqAddrL     = ReqInfo.getInt();

        DebugOut.println(
                "Addr:" + 
                Integer.toHexString(reqAddrU) + "/" + 
                Integer.toHexString(reqAddrL));

        // An upper word of zero selects the configured network list; any other value makes both
        // words the input to IPListfromLong, and a null result fails the request.
        if(reqAddrU == 0)
        {
            ConfNet = new CConfigFileReadNetList();
        }
        else
        {
        DebugOut.println("open Network Addr");

        reqAddrList = CConvertName.IPListfromLong(reqAddrU, reqAddrL);
        if(reqAddrList == null)
        {
            CReqManager.sendFailure(BSWUI, Header);
            return;
        }
        }

        CFuncReqBladeInfo [] InfoList;
        Thread    [] ThreadList;

        InfoList = new CFuncReqBladeInfo[MAX_CHILDLEN];
        ThreadList = new Thread[MAX_CHILDLEN];
        // Every worker gets this object as its parent and so shares the address cursor and the
        // blade list.
        for(int i = 0; i < MAX_CHILDLEN; i++)
        {
            InfoList[i] = new CFuncReqBladeInfo(this);
            ThreadList[i] = new Thread(InfoList[i]);
            ThreadList[i].start();
        }
        for(int i = 0; i < MAX_CHILDLEN; i++)
        {
            try{
                ThreadList[i].join();
            }
            catch(InterruptedException ie)
            {}
        }

        // No worker produced a blade, either because every address failed or because none was
        // available, so a failure is returned instead of an empty list.
        if(ArrayBladeList.size() == 0)
        {
            DebugOut.println("Cannot Get Some Blade");
            CReqManager.sendFailure(BSWUI, Header);
            return;
        }

        int bladeNum = ArrayBladeList.size();

        DebugOut.println("BLADESIZE = " + bladeNum);

        // The reply header copies the request header, sets Length to the blade count and ORs in
        // the success flag.
        CMMSHeader resHead = new CMMSHeader(Header);
        resHead.Length = bladeNum;
        resHead.Request |= CMMSHeader.MMSH_ERRCODE_SUCCEED;

        ByteBuffer data = resHead.toByteBuffer();
        if(data == null)
        {
            CReqManager.sendFailure(BSWUI, Header);
            return;
        }

        // A nonzero send result ends the reply at once, and the remaining blades are not sent.
        if(BSWUI.send(data)!=0) return;

        for(int i = 0; i < bladeNum; i++)
        {
            // remove(0) drains the list in insertion order, which is the order in which workers
            // finished their blades.
            CMessageBladeInfo BI = ArrayBladeList.remove(0);

            data = BI.toByteBuffer();
            if(data == null) return;

            if(BSWUI.send(data)!=0) return;
        }

        return;
    }
}
