/*
 * Runs one migration request against an MMS peer as a client, either directly or on its own
 * thread, and lets other threads wait for its progress. execClient opens or reuses a connection
 * and sends a header. It then sends a body of nine 8-byte words of addresses and options, followed
 * by the PCI and VNIC map bytes, and hands the connection to migReplyProc. migReplyProc loops over
 * reply packets until it gets a done reply, an error reply or a bad packet. Progress reaches other
 * threads through getMMTAck: waitMMSThreadAck blocks until signalMMSThreadAck stores a nonzero
 * value, which is 1 on an acknowledgement or success and -1 on failure. Reply packets also update
 * getResult and getErrCode, and stage changes are pushed to the shared CMigrationStageMarge.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CErrorCode;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CMapperPci;
import com.elbelio.hvm.mmc.CMapperVnic;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CClientMigration extends CClientPlug implements Runnable
{
    public static final int EXIT_SUCCESS = 0;
    public static final int EXIT_FAILURE = 1;
    public static final int EXIT_ABORT = 2;
    /**
     * Chooses the "S:" or "D:" prefix of every log line and the SIDE word sent in the request: 1
     * for the sending side, 0 otherwise.
     */
    private boolean isSrc;
    /**
     * Holds execClient's return value only when it runs through run(); it stays false until run
     * finishes, so getExecCode reports failure while the thread is still working.
     */
    private boolean retExecCode;

    private CLogWrite CLog;

    /**
     * Handshake value guarded by this object's monitor: 0 means no news yet, 1 means acknowledged
     * or finished, -1 means failure; waitMMSThreadAck treats any nonzero value as final.
     */
    private int getMMTAck;
    /**
     * When non-null, execClient uses this stream instead of opening a connection; it is
     * package-visible and null by default.
     */
    CByteStreamWrapper setConnection = null;
    private long setSrcIP, setSrcLpar, setDstIP, setDstLpar,
                 setMethod, setMedia, setMigSrc, setMigDst;
    private int setMigNicPort;
    private short setMigVlan;
    private CMapperPci setPciMap;
    private CMapperVnic setVnicMap;
    /**
     * Starts as a network error code from setParam and becomes null when reply processing begins.
     * It is decoded from a done reply and replaced by a default CErrorCode on success, so a
     * failure before any reply leaves the network code and most reply failures leave null.
     */
    public CErrorCode getErrCode; //取得したエラーコード(内部用/外部用)
    /**
     * Set to 1 when reply processing starts, overwritten by the first 8-byte word of each ack,
     * done or failure reply, and reset to 0 after a successful done reply.
     */
    public long getResult; //処理結果/状態を返す
    /**
     * Receives each stage change the peer reports, through migFuncChangeState.
     */
    CMigrationStageMarge StageMargor;

    /** 
     * コンストラクタ
     *
     * @param serverAddr 接続先MMSのIPアドレス
     * @param portNo 接続先MMSの待ち受けポート番号
     * @param isSrc 動作VM種別 true:送信VM,false:受信VM
     * @param CLogInstance Streamログクラスのインスタンス
     */
    public CClientMigration(String serverAddr, int portNo,
                            boolean isSrc,
                            CLogWrite CLogInstance,
                            long setSrcIP, long setSrcLpar,
                            long setDstIP, long setDstLpar, long setMethod, long setMedia,
                            long setMigSrc, long setMigDst, int setMigNicPort, short setMigVlan,
                            CMapperPci setPciMap, CMapperVnic setVnicMap,
                            CMigrationStageMarge StageMargor)
    {
        // Only stores the address and port; the socket is opened later when execClient calls
        // createClientConnection.
        super(serverAddr, portNo);
        setParam(isSrc, CLogInstance, setSrcIP, setSrcLpar, setDstIP, setDstLpar, setMethod, setMedia,
                                setMigSrc, setMigDst, setMigNicPort, setMigVlan, setPciMap, setVnicMap, StageMargor);
    }
    public CClientMigration(Socket conSock,
                            boolean isSrc,
                            CLogWrite CLogInstance,
                            long setSrcIP, long setSrcLpar,
                            long setDstIP, long setDstLpar, long setMethod, long setMedia,
                            long setMigSrc, long setMigDst, int setMigNicPort, short setMigVlan,
                            CMapperPci setPciMap, CMapperVnic setVnicMap,
                            CMigrationStageMarge StageMargor)
    {
        // Wraps an already connected socket, so createClientConnection skips opening a new one.
        super(conSock);
        setParam(isSrc, CLogInstance, setSrcIP, setSrcLpar, setDstIP, setDstLpar, setMethod, setMedia,
                                setMigSrc, setMigDst, setMigNicPort, setMigVlan, setPciMap, setVnicMap, StageMargor);
    }
    /**
     * Shared by both constructors so the migration parameters and the starting handshake, result
     * and error state are set the same way whichever connection source is used.
     */
    private void setParam(boolean isSrc,
                            CLogWrite CLogInstance,
                            long setSrcIP, long setSrcLpar,
                            long setDstIP, long setDstLpar, long setMethod, long setMedia,
                            long setMigSrc, long setMigDst, int setMigNicPort, short setMigVlan,
                            CMapperPci setPciMap, CMapperVnic setVnicMap,
                            CMigrationStageMarge StageMargor)
    {
        this.StageMargor = StageMargor;
        getMMTAck = 0;
        getErrCode = new CErrorCode(CErrorCode.MODULE_MMS, CErrorCode.PRG_MMS_MIGRATION, CErrorCode.ERR_MMS_NETWORK);
        getResult = 0;
        retExecCode = false;
        this.CLog = CLogInstance;
        this.isSrc = isSrc;
        this.setSrcIP = setSrcIP;
        this.setSrcLpar = setSrcLpar;
        this.setDstIP = setDstIP;
        this.setDstLpar = setDstLpar;
        this.setMethod = setMethod;
        this.setMedia = setMedia;
        this.setMigSrc = setMigSrc;
        this.setMigDst = setMigDst;
        this.setMigNicPort = setMigNicPort;
        this.setMigVlan = setMigVlan;
        this.setPciMap = setPciMap;
        this.setVnicMap = setVnicMap;
    }
    /*************************************************************
        execClient用ラッパ
            Runnableのrun()ではboolean型のreturnが定義出来ないので
            ラッパにて対応
    *************************************************************/
    public void run()
    {
        // The boolean is stored only after execClient returns, so getExecCode is only meaningful
        // once the thread has ended.
        boolean retBool = execClient();
        retExecCode = retBool;
    }
    /*************************************************************
        execClient実行結果返却関数
    *************************************************************/
    public int getExecCode()
    {
        // EXIT_ABORT is not produced here; the outcome is only success or failure.
        if(retExecCode == true)
            return(EXIT_SUCCESS);
        else
            return(EXIT_FAILURE);
    }
    /*************************************************************
        スレッド間同期用パラメータ
    *************************************************************/
    public synchronized int waitMMSThreadAck()
    {
        // The loop rechecks after every wakeup, including spurious ones, and exits only once
        // signalMMSThreadAck has stored a nonzero value.
        while (this.getMMTAck == 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag for the caller and reports -1, the same value a
                // migration failure gives.
                Thread.currentThread().interrupt();
                return(-1);
            }
        }
        return(this.getMMTAck);
    }
    public synchronized void signalMMSThreadAck(int sig)
    {
        // A later signal overwrites an earlier one: an ack stores 1 and a later failure stores -1,
        // but a waiter that already returned with 1 does not see the -1.
        this.getMMTAck = sig;
        notifyAll();
    }
    /*******************************************************
        接続失敗時の処理
    *******************************************************/
    private void connectionFailure()
    {
        // Called on every failure path of execClient: it logs a side-prefixed shutdown and wakes
        // waiters with -1.
        if(isSrc)
            CLog.println("S:Shutdown");
        else
            CLog.println("D:Shutdown");
        signalMMSThreadAck(-1);
    }
    /*******************************************************
        メイン
    *******************************************************/
    public boolean execClient()
    {
        //送信用バッファ
        ByteBuffer sendBuf = ByteBuffer.allocate(9*8
                                                     + setPciMap.reqSizeForByteBuf()
                                                     + setVnicMap.reqSizeForByteBuf());
        // The fixed part is 9*8 = 72 bytes: eight longs (64), two shorts (4) and one int (4). The
        // map parts are sized by reqSizeForByteBuf, so put throws BufferOverflowException if a map
        // buffer has more bytes remaining than reported.
        sendBuf.order(CNetConst.NETWORK_BYTE_ORDER);    //バッファをネットワークバイトオーダーに
        ByteBuffer sendHeaderBBuf;
        CByteStreamWrapper connection;

        //接続確立
        if(setConnection == null)
        {
            // A new connection is made only when setConnection was not supplied;
            // createClientConnection in turn reuses a socket given to the constructor.
            connection = createClientConnection();
            if(connection == null)
            {
                DebugOut.println("Connection Refused");
                connectionFailure();
                return(false);
            }
        }
        else
        {
            connection = setConnection;
        }

        //移送要求パケット送信
        CMMSHeader msghdr = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS); //header作成
        msghdr.Request=CMMSHeader.MMT_REQ_MIG_ACK; //移送要求
        // 9 is the 72-byte fixed part counted in 8-byte words, the same unit the reply handling
        // uses when it reads Length 1 and 3 as 8 and 24 bytes; the map bytes appended later are
        // not counted.
        msghdr.Length=9;    //固定長のみなのでbufferの大きさ分確定
        sendHeaderBBuf = msghdr.toByteBuffer();
        if(sendHeaderBBuf == null)
        {
            connectionFailure();
            return(false);
        }

        sendBuf.putLong(setSrcIP);
        sendBuf.putLong(setSrcLpar);
        sendBuf.putLong(setDstIP);
        sendBuf.putLong(setDstLpar);
        sendBuf.putLong(setMethod);
        sendBuf.putLong(setMedia);
        sendBuf.putLong(setMigSrc);
        sendBuf.putLong(setMigDst);
        // Masking keeps only the low 16 bits of the port, e.g. 0x12345 is sent as 0x2345.
        sendBuf.putShort((short)(setMigNicPort&0xffff));
        sendBuf.putShort(setMigVlan);
        if(isSrc)
            sendBuf.putInt(1);      //SIDE=localhost(送信VM側)
        else
            sendBuf.putInt(0);      //SIDE=unknown(受信VM側)

        DebugOut.print("sendSize:"+sendBuf.position()+"(MAINDATA)");
        //PCI送信バッファ
        ByteBuffer PciMapBBuf = setPciMap.getByteBuffer();
        if(PciMapBBuf == null)
        {
            connectionFailure();
            return(false);
        }
        DebugOut.println("PciMapBBuf = "+PciMapBBuf.position());
        // The map buffer's position marks how many bytes were written, as the log above shows;
        // rewinding it to 0 makes put copy from the first byte up to the buffer's limit.
        PciMapBBuf.position(0);
        sendBuf.put(PciMapBBuf);
        DebugOut.print("sendSize:"+sendBuf.position()+"(PCIDATA)");

        //NIC送信バッファ
        ByteBuffer VnicMapBBuf = setVnicMap.getByteBuffer();
        if(VnicMapBBuf == null)
        {
            connectionFailure();
            return(false);
        }
        DebugOut.println("VnicMapBBuf = "+VnicMapBBuf.position());
        // Rewound for the same reason as the PCI buffer.
        VnicMapBBuf.position(0);
        sendBuf.put(VnicMapBBuf);
        DebugOut.print("sendSize:"+sendBuf.position()+"(VNICDATA)");

        // Header and body go out as two separate sends, and any nonzero return aborts before a
        // reply is awaited.
        if(connection.send(sendHeaderBBuf) != 0)
        {
           connectionFailure();
           return(false);
        }
        if(connection.send(sendBuf) != 0)
        {
           connectionFailure();
           return(false);
        }

        //リプレイ処理
        if(migReplyProc(connection) != true)
        {
            // migReplyProc has already set getResult and getErrCode for the failure, so this only
            // adds the shutdown log and the -1 signal.
            connectionFailure();
            return(false);
        }
        // Signals 1 after the done reply; if a migration ack already signalled 1, this repeats the
        // same value.
        signalMMSThreadAck(1);
        return(true);
    }
    /*******************************************************
        Replyプロトコル処理
    *******************************************************/
    private boolean migReplyProc(CByteStreamWrapper connection)
    {
        CMMSHeader recvHeader;
        ByteBuffer recvBuf;

        // Defaults before any reply: result 1 and no error code, which a packet-level failure
        // leaves in place unless a reply has overwritten them.
        this.getResult = 1;
        this.getErrCode = null;

        while(true)
        {
            DebugOut.println("Waiting Next Packet...");
            //header受信
            recvBuf = connection.recvForce(3*8);
            if(recvBuf == null)
            {
                DebugOut.println("Receive Failure (Receieve-Responce Header)");
                return(false);
            }
            try
            {
                recvHeader = new CMMSHeader(recvBuf, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
            }
            catch (Exception ex)
            {
                DebugOut.println("Cannot Decode MMSHeader(CClientMigration)");
                return(false);
            }
            recvHeader.print("getDara");

            //Errorの場合は詳細エラーコード取得
            int req = recvHeader.getReqNum();
            // This error branch always returns false, after storing the peer's result word and,
            // for a done reply, its error code.
            if( recvHeader.getErrCode() == CMMSHeader.MMSH_ERRCODE_FAILIOR )
            { //Error
                //リプレイパケット処理分岐
                if(req == CMMSHeader.MMT_REQ_MIG_ACK)
                {
                    if(recvHeader.Length != 1)
                    {
                        DebugOut.println("Invalid Length (get Failure Responce)");
                        return(false);
                    }
                    // Length 1 means one 8-byte word, which holds the result value.
                    recvBuf = connection.recvForce(1*8);
                    if(recvBuf == null)
                    {
                        DebugOut.println("Receive Failure (get Failure Responce)");
                        return(false);
                    }
                    try
                    {
                        recvBuf.position(0);
                        this.getResult = recvBuf.getLong();
                    }
                    catch(Exception ex2)
                    {
                        return(false);
                    }
                    DebugOut.println("Migration is Failed");
                    return(false);
                }
                else if(req == CMMSHeader.MMT_REQ_MIG_DONE)
                {
                    if(recvHeader.Length != 3)
                    {
                        DebugOut.println("Invalid Length (get Failure Responce)");
                        return(false);
                    }
                    // Length 3 means 24 bytes: an 8-byte result, then the bytes CErrorCode decodes
                    // from the buffer's current position.
                    recvBuf = connection.recvForce(3*8);
                    if(recvBuf == null)
                    {
                        DebugOut.println("Receive Failure (get Failure Responce)");
                        return(false);
                    }
                    try
                    {
                        recvBuf.position(0);
                        this.getResult = recvBuf.getLong();
                        this.getErrCode = new CErrorCode(recvBuf);
                    }
                    catch(Exception ex)
                    {
                        return(false);
                    }
                    DebugOut.println("Migration is Failed");
                    return(false);
                }
                else
                {
                    DebugOut.println("Request is failed : " + CConvertName.HexLong(recvHeader.Request));
                    return(false);
                }
            }
            //リプレイパケット処理分岐
            else if(req == CMMSHeader.MMT_REQ_MIG_ACK)
            { //ACK_1:移送を行う事に対するACK
                // A successful migration ack keeps the loop running: it records the result and
                // wakes waiters with 1 before the done reply arrives.
                if(recvHeader.Length != 1)
                {
                    DebugOut.println("Invalid Length (Mig-Reply)");
                    return(false);
                }
                recvBuf = connection.recvForce(1*8);
                if(recvBuf == null)
                {
                    DebugOut.println("Receive Failure (Mig-Reply)");
                    return(false);
                }
                try
                {
                    recvBuf.position(0);
                    this.getResult = recvBuf.getLong();
                }
                catch(Exception ex)
                {
                    return(false);
                }
                signalMMSThreadAck(1);
                DebugOut.println("Migration ACK");
            }
            else if(req == CMMSHeader.MMT_REQ_MIG_DONE)
            { //ACK_2:移送の終了を告げるACK
                if(recvHeader.Length != 3)
                {
                    DebugOut.println("Invalid Length (Mig-Reply)");
                    return(false);
                }
                recvBuf = connection.recvForce(3*8);
                if(recvBuf == null)
                {
                    DebugOut.println("Receive Failure (Mig-Reply)");
                    return(false);
                }
                try
                {
                    recvBuf.position(0);
                    this.getResult = recvBuf.getLong();
                    this.getErrCode = new CErrorCode(recvBuf);
                }
                catch(Exception ex)
                {
                    return(false);
                }
                DebugOut.println("Migration Done");
                // The decoded result and error code are replaced here, so a successful done reply
                // always leaves getResult 0 and a default CErrorCode.
                this.getResult = 0;
                this.getErrCode = new CErrorCode();

                return(true); //処理終了時にreturnして抜ける様にする
            }
            else if(req == 11)
            { //ACK_STATE:移送途中の状態変更に対するACK
                // Request number 11 carries a stage change: one 8-byte word holding the new state,
                // passed to migFuncChangeState; no reply is sent.
                if(recvHeader.Length != 1)
                {
                    DebugOut.println("Invalid Length (Mig-Reply)");
                    return(false);
                }
                recvBuf = connection.recvForce(1*8);
                if(recvBuf == null)
                {
                    DebugOut.println("Receive Failure (Mig-Reply)");
                    return(false);
                }
                recvBuf.position(0);
                migFuncChangeState(recvBuf.getLong());
            }
            else if(req == CMMSHeader.MMT_REQ_MIG_WWNMAC)
            { //GET_WWWN_MAC:移送中のWWN/MACの情報を受け取る(M2S)
                // Here Length is a byte count, not a word count; the range check keeps the int
                // cast below from wrapping.
                if(recvHeader.Length < 0 || recvHeader.Length > Integer.MAX_VALUE)
                {
                    DebugOut.println("Invalid Length (WWN/MAC)");
                    return(false);
                }
                // A zero-length report skips the receive; migFuncGetWWNMAC returns at once on
                // null, but the ack below is still sent.
                if(recvHeader.Length == 0)
                    recvBuf = null;
                else
                {
                    recvBuf = connection.recvForce((int)recvHeader.Length);
                    if(recvBuf == null)
                    {
                        DebugOut.println("Receive Failure (WWN/MAC)");
                        return(false);
                    }
                }
                migFuncGetWWNMAC(recvBuf);

                //SENDback
                CMMSHeader sendHeader = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
                sendHeader.Length = 0;
                // The ack echoes the request number with the success code or'ed in, and has an
                // empty body.
                sendHeader.Request = CMMSHeader.MMSH_ERRCODE_SUCCEED | CMMSHeader.MMT_REQ_MIG_WWNMAC; //WWN/MAC受信のACK
                ByteBuffer sendHeaderBBuf = sendHeader.toByteBuffer();
                if(connection.send(sendHeaderBBuf) != 0)
                {
                    DebugOut.println("Send Failure (WWN/MAC ACK)");
                    return(false);
                }
            }
            else
            {
                // Any other request number ends processing as a failure without reading a body.
                return(false);
            }

        }
    }
    /********************************************************
        移送中にアダプタのWWN/MACを報告する
    ********************************************************/
    private void migFuncGetWWNMAC(ByteBuffer recvBuf)
    {
        if(recvBuf == null)
            return;

        // The byte count is taken from the position recvForce left, and each entry is 16 bytes:
        // four shorts (type, id, slot or LPAR, port or system id) and one long. For example, 40
        // bytes give 2 entries and the last 8 bytes are ignored.
        int pos = recvBuf.position();
        int count = pos / 16; //1エントリ16byte
        DebugOut.println("Get WWN/MAC : "+pos+"byte");
        short type;
        short vnic; //WWN/FC, MAC/VNIC
        short dom_lpar; //SLOT, Seed_LPAR
        short hba_sysid; //PORT, Seed_SysID
        long wwn_mac; //WWN, MAC
        String strVnic, strDom_lpar, strHba_sysid, strWwn_mac;

        recvBuf.position(0);
        for(int i=0; i<count; i++)
        {
            type = recvBuf.getShort();
            vnic = recvBuf.getShort();
            dom_lpar = recvBuf.getShort();
            hba_sysid = recvBuf.getShort();
            wwn_mac = recvBuf.getLong();
            strVnic = CConvertName.HexInt(vnic);
            strDom_lpar = CConvertName.HexInt(dom_lpar);
            strHba_sysid = CConvertName.HexInt(hba_sysid);
            strWwn_mac = CConvertName.HexLong(wwn_mac);
            // Type 1 is logged as a WWN with FC, slot and port; every other type is logged as a
            // MAC with VNIC and seed values.
            if(type == 1) //WWN
            {
                if(isSrc)
                    CLog.println("S:WWN:0x"+strWwn_mac+":FC=0x"+strVnic+":Slot=0x"+strDom_lpar+":Port=0x"+strHba_sysid);
                else
                    CLog.println("D:WWN:0x"+strWwn_mac+":FC=0x"+strVnic+":Slot=0x"+strDom_lpar+":Port=0x"+strHba_sysid);
            }
            else
            {
                if(isSrc)
                    CLog.println("S:MAC:0x"+strWwn_mac+":VNIC=0x"+strVnic+":Seed(LPAR)=0x"+strDom_lpar+":Seed(SysID)=0x"+strHba_sysid);
                else
                    CLog.println("D:MAC:0x"+strWwn_mac+":VNIC=0x"+strVnic+":Seed(LPAR)=0x"+strDom_lpar+":Seed(SysID)=0x"+strHba_sysid);
            }
        }
        // Puts the position back where it was on entry, undoing the reads of the loop.
        recvBuf.position(pos);
    }
    /********************************************************
        ステートの変更を通知
    ********************************************************/
    private void migFuncChangeState(long state)
    {
        DebugOut.println("Change State : "+state);
        String strSide;
        if(isSrc)
            strSide = "S:";
        else
            strSide = "D:";
        // The state is cut to int for both the hex text and setStage, e.g. a state of 0x100000005
        // logs as stage:0x5, while StageName receives the full long.
        String sendStr=strSide+"stage:0x"+Integer.toHexString((int)state)+":"+CConvertName.StageName(isSrc, state);

        CLog.println(sendStr);
        // Forwards the stage, with this side's flag, to the stage object supplied at construction.
        StageMargor.setStage((int)state, isSrc);
    }
}
