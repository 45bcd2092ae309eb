/*
 * Serves one UI connection on its own thread. run reads a fixed-size header, decodes it, and
 * dispatches on its request number to a new handler object that answers over the same stream. Each
 * handled request is logged to the shared request log with the client address, ">" before and "<"
 * after. The loop ends when a read returns null, a header fails to decode, or an unknown request
 * arrives, which is answered with a failure header; the socket is then closed.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CReqManager implements Runnable {

    // parameters inhereted from CThreadManager
    private Socket sockUI; // Socket connected with UI
    /**
     * Stream wrapper over sockUI that every handler reads from and writes to.
     */
    private CByteStreamWrapper BSWUI;
    /**
     * Request log shared by all connections; its println is synchronized.
     */
    private CLogWrite CLogReq;
    private CConfigFileReadMg CFMigList;

    /**
     * Closes the UI socket. The superclass finalize is Object's, which does nothing.
     */
    private void threadFinalize() throws Throwable {
        sockUI.close();
        super.finalize();
    }

    /**
     * Any exception from building the stream wrapper propagates to the caller.
     */
    public CReqManager(Socket sockUI, CLogWrite RequestLog,
            CConfigFileReadMg MigList) throws Exception {
        this.sockUI = sockUI;

        this.CLogReq = RequestLog;
        CFMigList = MigList;
        this.BSWUI = new CByteStreamWrapper(this.sockUI);

    }

    public void run() {
        boolean IsOpState = true;

        // Client IP address as text, put in front of every request log line.
        String hostname = sockUI.getInetAddress().getHostAddress();

        for (;;) { // Operation	

            DebugOut.println("recv start");
            // Waits until a full header arrives; null ends the session.
            ByteBuffer buf = BSWUI.recvForce(CMMSHeader.MMSHEADER_SIZE);
            if (buf == null) {
                break;
            }
            CMMSHeader targetHeader = null;
            try {
                targetHeader =
                        new CMMSHeader(buf, 0, CMMSHeader.MMS_PROTOTYPE_F_UI);
            } catch (Exception e) {
                DebugOut.println("Cannot Decode MMSHeader(CReqManager)");
                break;
            }
            targetHeader.print("recv");

            // Each case runs to completion before the next header is read, so requests on one
            // connection are handled one at a time.
            switch (targetHeader.getReqNum()) {
            case CMMSHeader.MMS_REQ_LPARLIST:

                CLogReq.println(hostname + ":>:get LPAR List");
                new CFuncLparList().run(BSWUI, targetHeader, CLogReq);

                CLogReq.println(hostname + ":<:get LPAR List");

                break;
            case CMMSHeader.MMS_REQ_MIGREQ:
            case CMMSHeader.MMS_REQ_MIGREQ_V2:
                CLogReq.println(hostname + ":>:Migration");
                new CFuncLparMigration().run(BSWUI, targetHeader, CLogReq,
                        CFMigList);

                CLogReq.println(hostname + ":<:Migration");

                break;
            case CMMSHeader.MMS_REQ_MIGSTAT:
                CLogReq.println(hostname + ":>:get Migration Status");
                new CFuncGetMigStat().run(BSWUI, targetHeader, CLogReq);

                CLogReq.println(hostname + ":<:get Migration Status");

                break;
            case CMMSHeader.MMS_REQ_LPARINFO:
                CLogReq.println(hostname + ":>:get LPAR Info");
                new CFuncGetLparInfo().run(BSWUI, targetHeader, CLogReq);

                CLogReq.println(hostname + ":<:get LPAR Info");

                break;
            case CMMSHeader.MMS_REQ_CANCEL_LPARINHI:
                CLogReq.println(hostname + ":>:Cancel LPAR Inhibit");
                new CFuncCancelLparInhi().run(BSWUI, targetHeader, CLogReq);

                CLogReq.println(hostname + ":<:Cancel LPAR Inhibit");

                break;
            case CMMSHeader.MMS_REQ_CANCEL_USERINHI:
                CLogReq.println(hostname + ":>:Cancel USER Inhibit");
                new CFuncCancelUserInhi().run(BSWUI, targetHeader, CLogReq);

                CLogReq.println(hostname + ":<:Cancel USER Inhibit");

                break;
            case CMMSHeader.MMS_REQ_RECOVERY:
                CLogReq.println(hostname + ":>:Recovery");
                new CFuncRecovery().run(BSWUI, targetHeader, CLogReq);

                CLogReq.println(hostname + ":<:Recovery");

                break;

            // Unknown request numbers are answered with a failure header and end the session.
            default:
                procErrorHandler(targetHeader);
                IsOpState = false;
                break;
            }//Swiched

            // Only the default case clears IsOpState, so every known request keeps the loop going.
            if (IsOpState) {

            } else {
                break;
            }
        }//for(;;)
        DebugOut.println("closeSock");
        try {
            // Any error while closing is ignored. run then returns and the thread ends.
            this.threadFinalize();
        } catch (Throwable te) {
        }
    }

    /**
     * Sends back a copy of the received header with the failure code OR'd into Request; no body is
     * sent.
     */
    public static void sendFailure(CByteStreamWrapper BSWUI,
            CMMSHeader PassHeader) {
        CMMSHeader retHeader = new CMMSHeader(PassHeader);
        retHeader.Request |= CMMSHeader.MMSH_ERRCODE_FAILIOR;
        ByteBuffer retHeaderBin = retHeader.toByteBuffer();
        if (retHeaderBin == null) {
            return; //not reach
        }

        BSWUI.send(retHeaderBin);
    }

    private void procErrorHandler(CMMSHeader previousHeader) {
        DebugOut.println("unknown Request form UI : Req = "
                + previousHeader.Request);
        sendFailure(this.BSWUI, previousHeader);
    }
}
