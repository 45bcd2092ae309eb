/*
 * Performs a fault recovery for one LPAR on a given server by talking to LPAR mover servers
 * through CClientRecovery. It makes up to three attempts. The first goes to the requested server
 * with zero conditions. If that server replies with conditions and another address, the second
 * attempt goes to that address. The third goes back to the original server. Every outcome is
 * answered with sendSucceed or sendFailure. Both send a header with Length 3 followed by a 24-byte
 * body: error code, requested address, and the second address.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

/**
 *
 * Recovery  　  :　障害リカバリ
 *
 */
public class CFuncRecovery
{
    /**
     *
     * 
     *    recovery
     *     1. MMS sends "Recovery" to ServerIP 
     *            ->success, or conditions and another IP(IP2)
     *     2. MMS sends "Recovery" with the conditions to IP2 
     *            ->success or failure
     *     3. MMS sends "Recovery" to ServerIP again 
     *            ->success or failure(IP2)
     * 
     */
	public void run(CByteStreamWrapper BSWUI, CMMSHeader Header, CLogWrite CLogReq)
    {
        // Length 2 matches the two 8-byte fields read next, the server address and the LPAR
        // number.
        if(Header.Length != 2)
        {
            DebugOut.println("too short the LparMover Length");
            sendFailure(BSWUI, Header, ERRCODE_INVALID_LENGTH, 0L, 0L, 0L);
            return;
        }

        // A short read is reported with the same invalid-length code as a wrong header Length.
        ByteBuffer ReqInfo = BSWUI.recvForce(16);
        if(ReqInfo == null)
        {
            sendFailure(BSWUI, Header, ERRCODE_INVALID_LENGTH, 0L, 0L, 0L);
            return;
        }

        ReqInfo.position(0);
        long ServerIPL   = ReqInfo.getLong();
        long LparNum     = ReqInfo.getLong();
  
         {
            CLogReq.println(
            		BSWUI.getRequester() + ":-:" +
            		"Recovery:" + 
            		CConvertName.IPfromLong(ServerIPL) + 
                    "(" + LparNum + ")");
        }
         
        // reqIP and reqLpar keep the original target; the third attempt reuses them and the second
        // reply is checked against them.
        String reqIP = CConvertName.IPfromLong(ServerIPL);
        long   reqLpar  = LparNum;
        
        // firIP stays null unless the first reply names another server, and it is sent as the last
        // address in every reply.
        String        firIP  = null;
        long          firLpar  = 0L;
        // Both conditions are 0 for the first attempt. Later they carry the ActProtect and LparDef
        // conditions into the next request.
        int actProtect = 0, lparDef = 0;

        CClientRecovery recoveryClient;
        recoveryClient = new CClientRecovery(reqIP, CNetConst.LPARMOVER_PORTNUM);
        // Attempt 1 goes to the requested server and LPAR with both conditions at zero.
        if(! recoveryClient.execClient(reqLpar, actProtect, lparDef)) {
            DebugOut.println("Recovery:-:Cannot send packet to " + reqIP);
            sendFailure(BSWUI, Header, 
                ERRCODE_NETWORK_FAILED_1ST, 
                0L, 
                CConvertName.IPtoLong(reqIP), 
                CConvertName.IPtoLong(firIP));
            return;
        }
        if(recoveryClient.isSucceed()) {
            DebugOut.println("Recovery:-:Success " + reqIP);
            sendSucceed(BSWUI, Header,
                CConvertName.IPtoLong(reqIP), 
                CConvertName.IPtoLong(firIP));
            return;
        }
        // The first attempt failed. Nonzero conditions mean the reply named a second server and
        // LPAR to try; if both are zero, the request fails with ERRCODE_CANNOT_RESOLVE_1ST and the
        // reply's detail.
        if((recoveryClient.getActProtect!=0)||(recoveryClient.getLparDef!=0))
        {
            actProtect = recoveryClient.getActProtect;
            lparDef = recoveryClient.getLparDef;
            firIP = CConvertName.IPfromLong(recoveryClient.getAddr);
            firLpar = recoveryClient.getLparNum;
            
            // --2-- 動作してもらえない場合はサーバに任せる
            recoveryClient = new CClientRecovery(firIP, CNetConst.LPARMOVER_PORTNUM);
            // Attempt 2 sends the conditions returned by the first server to the server and LPAR
            // it named.
            if(! recoveryClient.execClient(firLpar, actProtect, lparDef)) {
                DebugOut.println("Recovery:-:Cannot send packet to " + firIP);
                sendFailure(BSWUI, Header, 
                    ERRCODE_NETWORK_FAILED_2ND,
                     0L,
                    CConvertName.IPtoLong(reqIP), 
                    CConvertName.IPtoLong(firIP));
                return;
            }
            // Four of the branches below set both conditions to 1 for attempt 3. The second
            // reply's own conditions are carried forward only when it failed, returned a nonzero
            // condition, and named the same address and LPAR as the original request.
            if(recoveryClient.isSucceed()) {
                
                // 1回でOKのパターン
                actProtect = 1;
                lparDef = 1;
            }
            else if ((recoveryClient.getActProtect == 0)&&(recoveryClient.getLparDef == 0)) {
                
                // 1回でOKじゃなかったので、元の指定でもう1度やる
                actProtect = 1;
                lparDef = 1;
            }
            else if (recoveryClient.getAddr != CConvertName.IPtoLong(reqIP)) {

                // DestIPが異なる
                actProtect = 1;
                lparDef = 1;
            }
            else if (recoveryClient.getLparNum != reqLpar) {

                // LparNumが密かに変わっているのはおかしい
                actProtect = 1;
                lparDef = 1;
            }
            else {
                
                // ActProtectとDefectLparが返ってきたが怪しい
                actProtect = recoveryClient.getActProtect;
                lparDef = recoveryClient.getLparDef;
            }
        }
        else {
            
            // 条件が取得できない
            DebugOut.println("Recovery:-:Cannot get All-Conditions");
            DebugOut.println("(1) ErrorDetail:" + recoveryClient.getDetail);
            sendFailure(BSWUI, Header, 
                ERRCODE_CANNOT_RESOLVE_1ST, 
                recoveryClient.getDetail,
                CConvertName.IPtoLong(reqIP), 
                CConvertName.IPtoLong(firIP));
            return;
        }
        
        // --3-- 2度目のチャレンジ・ここでのLparNumが指定ないもの
        recoveryClient = new CClientRecovery(reqIP, CNetConst.LPARMOVER_PORTNUM);
        // Attempt 3 goes back to the original server and LPAR with the conditions chosen above.
        if(! recoveryClient.execClient(reqLpar, actProtect, lparDef)) {
            DebugOut.println("Recovery:-:Cannot send packet to " + reqIP);
            sendFailure(BSWUI, Header, 
                ERRCODE_NETWORK_FAILED_3RD, 
                0L,
                CConvertName.IPtoLong(reqIP),
                CConvertName.IPtoLong(firIP));
            return;
        }
        if(recoveryClient.isSucceed()) {
            
            DebugOut.println("Recovery:-:Success " + reqIP);
            sendSucceed(BSWUI, Header,
                CConvertName.IPtoLong(reqIP),
                CConvertName.IPtoLong(firIP));
            return;
        }
        
        // 2度目は結果をそのまま持っていく。
        DebugOut.println("Recovery:-:Cannot send packet to " + reqIP);
        DebugOut.println("(3) ErrorDetail:" + recoveryClient.getDetail);
        // The third reply's detail is passed through unchanged with ERRCODE_CANNOT_RESOLVE_3RD.
        sendFailure(BSWUI, Header, 
            ERRCODE_CANNOT_RESOLVE_3RD, 
            recoveryClient.getDetail,
            CConvertName.IPtoLong(reqIP), 
            CConvertName.IPtoLong(firIP));
    }
    
    /**
     * The leading hex digit of each code matches the attempt (1, 2 or 3), and the low three digits
     * tell a send failure (0x010) from an unresolved condition (0x110).
     */
    private static final long ERRCODE_NETWORK_FAILED_1ST     = 0x1010L;
    private static final long ERRCODE_CANNOT_RESOLVE_1ST     = 0x1110L;
    private static final long ERRCODE_NETWORK_FAILED_2ND     = 0x2010L;
    private static final long ERRCODE_NETWORK_FAILED_3RD     = 0x3010L;
    private static final long ERRCODE_CANNOT_RESOLVE_3RD     = 0x3110L;
    private static final long ERRCODE_INVALID_LENGTH         = 0x0010L;
    public void sendFailure(CByteStreamWrapper BSWUI, CMMSHeader Header, Long MsgErrCode, Long MsgDetail, Long DestAddr, Long LastAddr)
    {
        long ErrCode = 0;
        CMMSHeader resHead = new CMMSHeader(Header);

        // The low 24 bits hold the code and the detail is shifted above them; for example, code
        // 0x3110 with detail 5 gives 0x05003110, and detail bits above bit 39 are shifted out.
        ErrCode = (MsgErrCode & 0x00FFFFFFL)
                | (MsgDetail << 24L);

        // The body holds three longs in network byte order, which is why the header Length is 3.
        ByteBuffer recv = ByteBuffer.allocate(24);
        recv.order(CNetConst.NETWORK_BYTE_ORDER);
        recv.putLong(ErrCode);
        recv.putLong(DestAddr.longValue());
        recv.putLong(LastAddr.longValue());

        resHead.Request |= CMMSHeader.MMSH_ERRCODE_FAILIOR;
        resHead.Length = 3;

        ByteBuffer data = resHead.toByteBuffer();
        if(data == null)
        { 
            return;
        }

        // The results of both sends are ignored, so a failed send is not reported to the caller.
        BSWUI.send(data);
        BSWUI.send(recv);

        return;
    }
    /**
     * Sends the same three-long layout as sendFailure with a zero error code. It returns false
     * only when the header cannot be serialized, since the send results are not checked.
     */
    public boolean sendSucceed(CByteStreamWrapper BSWUI, CMMSHeader Header, Long DestAddr, Long LastAddr)
    {

        CMMSHeader resHead = new CMMSHeader(Header);

        ByteBuffer recv = ByteBuffer.allocate(24);
        recv.order(CNetConst.NETWORK_BYTE_ORDER);
        recv.putLong(0L);
        recv.putLong(DestAddr.longValue());
        recv.putLong(LastAddr.longValue());
  
        resHead.Request |= CMMSHeader.MMSH_ERRCODE_SUCCEED;
        resHead.Length = 3;

        ByteBuffer data = resHead.toByteBuffer();
        if(data == null)
        { 
            return false;
        }

        BSWUI.send(data);
        BSWUI.send(recv);

        return true;
    }

}
