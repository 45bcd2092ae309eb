/*
 * Fetches the PCI device list from an MMS peer in one request-reply exchange. execClient without
 * arguments opens a connection and delegates to execClient(connection). That method sends an empty
 * GETPCILIST request and checks the reply header. It then reads a 16-byte count block, followed by
 * the device data and the additional data, into the public fields.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CClientPciList extends CClientPlug
{
    /**
     * Filled from the reply's count block: the number of entries, the bytes per entry and the size
     * of the trailing additional data.
     */
    public int  getPciNum, getPciSize, getPciAddSize;
    public ByteBuffer getPciData = null;
    public ByteBuffer getPciAddData;

    public CClientPciList(String serverAddr, int portNo)
    {
        super(serverAddr, portNo);
    }
    public CClientPciList(Socket conSock)
    {
        super(conSock);
    }
    public boolean execClient()
    {
        CByteStreamWrapper connection = createClientConnection();
        if(connection == null)
            return(false);
        return(execClient(connection));
    }
    public boolean execClient(CByteStreamWrapper connection)
    {
    //初期化
        getPciData = null;
    //処理用変数の宣言
        CMMSHeader sendHeader;  //送信用Header構造体
        ByteBuffer sendHeaderBBuf;  //ヘッダの送信用ByteBuffer
        CMMSHeader recvHeader;  //受信ヘッダ格納用
        ByteBuffer recvHeaderBBuf; //受信ヘッダを受け取るためのByteBuffer
    //要求を作成
        //HEADER作成
        sendHeader = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
        sendHeader.Request=CMMSHeader.MMT_REQ_GETPCILIST; //PCILIST_Get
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
            DebugOut.println("receiving was failed");
            return(false);
        }
        try
        {
            recvHeader = new CMMSHeader(recvHeaderBBuf,0,CMMSHeader.MMS_PROTOTYPE_F_MMS);
        }
        catch (Exception ex)
        {
            DebugOut.println("Cannot Decode MMSHeader(CClientPciList)");
            return(false);
        }
        //statusチェック
        if(recvHeader.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED)
        {
            DebugOut.println("request was failed");
            return(false);
        }
        // A Length below 16 cannot hold the count block that is read next.
        if(recvHeader.Length < 16)
        {
            DebugOut.println("invalid packet length");
            return(false);
        }
        //リプレイPCIリスト取得
        ByteBuffer recvPCIBBuf = connection.recvForce(4*4);
        if(recvPCIBBuf == null)
        {
            DebugOut.println("receiving was failed");
            return(false);
        }
        recvPCIBBuf.position(0);
        getPciNum = recvPCIBBuf.getInt();
        getPciSize = recvPCIBBuf.getInt();
        getPciAddSize = recvPCIBBuf.getInt();
        recvPCIBBuf.getInt(); //4byte分パディング
        // Rejects negative values and any entry count times size that would not fit an int, e.g.
        // 100000 entries of 30000 bytes each.
        if(getPciNum < 0 || getPciSize < 0 || getPciAddSize < 0
            || (long)getPciNum * (long)getPciSize > Integer.MAX_VALUE)
        {
            DebugOut.println("invalid packet length");
            return(false);
        }
        // A product of zero, e.g. no entries, leaves getPciData null instead of reading;
        // getPciAddData is likewise null when its size is 0.
        if(getPciNum*getPciSize != 0)
        {
            getPciData = connection.recvForce(getPciNum*getPciSize);
            if(getPciData == null)
            {
                DebugOut.println("receiving was failed");
                return(false);
            }
        }
        else
            getPciData = null;

        if(getPciAddSize != 0)
        {
            DebugOut.println("getPciAddSize:"+getPciAddSize);
            getPciAddData = connection.recvForce(getPciAddSize);
            if(getPciAddData == null)
            {
                DebugOut.println("receiving was failed");
                return(false);
            }
        }
        else
            getPciAddData = null;

        return(true);
    }
}
