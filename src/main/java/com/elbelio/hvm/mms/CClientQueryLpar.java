/*
 * Queries an MMS peer for the migration-related state of an LPAR and its blade. execClient sends
 * an empty QUERYLPARMOVER request and requires a successful reply with Length 6. It then reads a
 * fixed 52-byte body, a CPUID table whose size the body gives, and finally a chassis ID whose
 * length the body also gives. Results land in the public fields and cpuidList, and failures are
 * logged through CLogReq when one was supplied.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CCpuidList;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CClientQueryLpar extends CClientPlug
{

    //Lparの状態返却
    public long getLMState;
    public long getBladeModel;
    public long getSlot;
    public long getLMVer;
    public long getHVVer;
    public ByteBuffer getChassisID;
    public CCpuidList cpuidList;
    /**
     * Set only by the address constructor; with the socket constructor it stays null and all log
     * messages are skipped.
     */
    private CLogWrite CLogReq = null;

    public CClientQueryLpar(String serverAddr, int portNo, CLogWrite CLog)
    {
        super(serverAddr, portNo);
        cpuidList = new CCpuidList();
        this.CLogReq = CLog;
    }
    public CClientQueryLpar(Socket conSock)
    {
        super(conSock);
        cpuidList = new CCpuidList();
    }
    public boolean execClient()
    {
        // Passes the log and the id "QueryLpar", so connection failures and retries are logged
        // under that name.
        CByteStreamWrapper connection = createClientConnection(false, CLogReq, "QueryLpar");
        if(connection == null)
            return(false);
        return(execClient(connection));
    }
    public boolean execClient(CByteStreamWrapper connection)
    {
    //処理用変数の宣言
        CMMSHeader sendHeader;  //送信用Header構造体
        ByteBuffer sendHeaderBBuf;  //ヘッダの送信用ByteBuffer
        CMMSHeader recvHeader;  //受信ヘッダ格納用
        ByteBuffer recvHeaderBBuf; //受信ヘッダを受け取るためのByteBuffer

    //要求を作成
        //HEADER作成
        sendHeader = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
        sendHeader.Request=CMMSHeader.MMT_REQ_QUERYLPARMOVER; //DEFINE_DEVLIST_QUERY_BLADE
        sendHeader.Length=0;    //固定長なので
        sendHeaderBBuf = sendHeader.toByteBuffer();
    //要求して結果取得
        //要求送信
        if(connection.send(sendHeaderBBuf) != 0)
            return(false);
        //リプレイヘッダ取得
        recvHeaderBBuf = connection.recvForce(CMMSHeader.MMSHEADER_SIZE);
        if(recvHeaderBBuf == null)
        {
            if(CLogReq!=null) CLogReq.println("cannot receive packet in QueryBlade");
            return(false);
        }
        try
        {
            recvHeader = new CMMSHeader(recvHeaderBBuf,0,CMMSHeader.MMS_PROTOTYPE_F_MMS);
        }
        catch (Exception ex)
        {
            if(CLogReq!=null) CLogReq.println("cannot decode packet in QueryBlade");
            return(false);
        }
        //statusチェック
        if(recvHeader.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED)
        {
            if(CLogReq!=null) CLogReq.println("request was failed in QueryBlade");
            return(false);
        }
        if(recvHeader.Length != 6)
        {
            if(CLogReq!=null) CLogReq.println("invalid data length in QueryBlade ("+recvHeader.Length+")");
            return(false);
        }
        //body取得
        ByteBuffer recvBodyBBuf = connection.recvForce(4*8+0x14);
        if(recvBodyBBuf == null)
        {
            if(CLogReq!=null) CLogReq.println("cannot receive Body in QueryBlade");
            return(false);
        }
        recvBodyBBuf.position(0);
        //body分解
        getLMState = recvBodyBBuf.getLong();
        getBladeModel = recvBodyBBuf.getLong();
        // The third field is the chassis ID length in bytes; it is used only after the CPUID table
        // has been read.
        long chassisLen = recvBodyBBuf.getLong();
        getSlot = recvBodyBBuf.getLong();
        getLMVer = recvBodyBBuf.getLong();
        getHVVer = recvBodyBBuf.getLong();
        DebugOut.println("getLMState:"+getLMState);
        DebugOut.println("getBladeModel:"+getBladeModel);
        DebugOut.println("getChassis:"+chassisLen);
        DebugOut.println("getSlot:"+getSlot);
        DebugOut.println("getLMVer:"+getLMVer);
        DebugOut.println("getHVVer:"+getHVVer);
        int  cpuidcount = recvBodyBBuf.getInt();
        // Limits the count so that 5*4*cpuidcount fits an int, e.g. 3 entries need 60 bytes, and
        // bounds chassisLen before it is cast to int.
        if(cpuidcount < 0 || cpuidcount > Integer.MAX_VALUE / (5*4)
            || chassisLen < 0 || chassisLen > Integer.MAX_VALUE)
        {
            if(CLogReq!=null) CLogReq.println("invalid data length in QueryBlade ("+cpuidcount+","+chassisLen+")");
            return(false);
        }

        //CPUID取得
        recvBodyBBuf = connection.recvForce(5*4*cpuidcount);
        if(recvBodyBBuf == null)
        {
            if(CLogReq!=null) CLogReq.println("cannot receive CPUID in QueryBlade");
            return(false);
        }
        recvBodyBBuf.position(0);
        // Each CPUID entry is five ints: the id followed by the eax, ebx, ecx and edx values; they
        // are appended to the list created in the constructor, and any nonzero result from addElem
        // fails the query.
        for(int i=0;i<cpuidcount;i++)
        {
            int _id   = recvBodyBBuf.getInt();
            int _eax  = recvBodyBBuf.getInt();
            int _ebx  = recvBodyBBuf.getInt();
            int _ecx  = recvBodyBBuf.getInt();
            int _edx  = recvBodyBBuf.getInt();
            DebugOut.println("CPUID "+_id+" ="+_eax+","+_ebx+","+_ecx+","+_edx);
            if(cpuidList.addElem(_id, _eax, _ebx, _ecx, _edx) != 0)
            {
                DebugOut.println("Decode Failure. (CPUID)");
                return(false);
            }
        }

        //ChassisID取得
        getChassisID = connection.recvForce((int)chassisLen);
        if(getChassisID == null)
        {
            if(CLogReq!=null) CLogReq.println("cannot receive ChassisID in QueryBlade");
            return(false);
        }
        DebugOut.println("CClientQueryLpar:"+getChassisID.position());

        return(true);
    }
}
