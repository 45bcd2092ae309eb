/*
 * Base class for one MMC-to-MMS exchange. initSock opens a socket through CMMSPlugManager and
 * wraps it. start then sends the header and body of a first request built by the subclass, and
 * hands each header-sized read to the subclass until a non-negative code comes back. finalize
 * closes the socket.
 */
package com.elbelio.hvm.mmc;

import java.net.Socket;
import java.nio.ByteBuffer;

// MMSPlug Loop クラス
// MMSに接続した後、最初の要求を送信し、応答を処理し終えるまで受信を繰り返す
public abstract class CMMSPlug
{
    CMMSPlugManager PlugMng = new CMMSPlugManager();

    String addrMMS;
    Socket sockMMS;
    CByteStreamWrapper mmsBSW;

    public CMMSPlug( String I_MMSAddr )
    {
	addrMMS = I_MMSAddr;
	mmsBSW = null;
    }

    protected void finalize() throws Throwable {
	// sockMMS is null if initSock never connected; the catch absorbs that as well as close
	// failures.
	try { sockMMS.close(); } catch(Exception E) {}
	super.finalize();
    }

    public int initSock()
    {
	sockMMS = PlugMng.openSingle(addrMMS);
	if ( sockMMS == null ) { COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC); return -1; }

	System.out.println("[MMS]" + sockMMS.getInetAddress().getHostAddress()
			   + ":"+ sockMMS.getPort());

	try {
	    mmsBSW = new CByteStreamWrapper(sockMMS);
	} catch ( Exception e ) {
	    COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
	    return -1;
	}
	return 0;
    }

    public int start()
    {
	// MMS に最初の　REQ_MSG を送信
	if (!(sendFirstReq()))
	{   //最初の :REQ_MSG に失敗
	    COutputLib.println(COutputLib.EMG_INVALID_RESOURCE);
	    return 1; // Failure
	}

	if (mmsBSW == null) { COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC); return 1; }

	ByteBuffer RECVBUF = null;
	int msg_errcode = 0;

	// 通信ループ（負の値の間は受信を続ける）
	while(true)
	{
	    // Each pass asks recvForce for MMSHEADER_SIZE bytes; a null result ends the run with
	    // status 1.
	    RECVBUF = mmsBSW.recvForce(CMMSHeader.MMSHEADER_SIZE);
	    if (RECVBUF == null) { COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC); return 1;}
	    msg_errcode = procRecvBuf(RECVBUF);
	    // A negative code from the subclass means more messages are expected. Zero or above is
	    // returned, and the main classes use it as the exit status.
	    if ( msg_errcode < 0 ) { continue; }
	    break;
	}
	return msg_errcode;
    }

    private boolean sendFirstReq()
    {
	if (mmsBSW == null) return false;

	//Custamize  (CreateFirstReq: need to define MsgType = MMC => MMS)
	CMMSHeader sH =
	    new CMMSHeader( CMMSHeader.MMS_PROTOTYPE_F_UI );
	// The body is built before the header is serialized, so any header fields createFirstReq sets
	// are sent with it.
	ByteBuffer sB = createFirstReq(sH);
	if (sB == null) 
	{
	    COutputLib.println(COutputLib.EMG_INVALID_RESOURCE);
	    return false;
	}
	ByteBuffer sH_BUF = sH.toByteBuffer();
	if (sH_BUF == null)
	{
	    COutputLib.println(COutputLib.EMG_INVALID_RESOURCE);
	    return false;
	}
	if (mmsBSW.send(sH_BUF) != 0) 
	{
	    COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
	    return false;
	}
	if (mmsBSW.send(sB) != 0) 
	{
	    COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
	    return false;
	}
	return true;
    }

    protected abstract ByteBuffer createFirstReq(CMMSHeader argH);
    protected abstract int procRecvBuf(ByteBuffer argBuf);
}
