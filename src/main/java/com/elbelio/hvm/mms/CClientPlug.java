/*
 * Base for MMS clients: it holds either a target address and port or an already connected socket,
 * and turns it into a CByteStreamWrapper. createClientConnection opens the socket on first use
 * through openTimeoutedSock and keeps it in workSock, so later calls reuse it. openTimeoutedSock
 * binds to a configured local address when one is given, connects with a configured timeout, sets
 * a read timeout and retries after a configured sleep.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public class CClientPlug
{
    protected String addrMMSThread;
    protected int portMMSThread;
    protected Socket workSock = null;
    public CClientPlug(String serverAddr, int portNo)
    {
        addrMMSThread = serverAddr;
        portMMSThread = portNo;
        workSock = null;
    }
    /**
     * Address and port stay unset, so createClientConnection relies on workSock being non-null and
     * does not open a new socket.
     */
    public CClientPlug(Socket conSock)
    {
        workSock = conSock;
    }
    private String getLocalAddress()
    {
        CConfigFileReadAttribute attr =  new CConfigFileReadAttribute();
        return(attr.getBindAddr());
    }
    public CByteStreamWrapper createClientConnection()
    {
        return createClientConnection(false, null, null);
    }
    public CByteStreamWrapper createClientConnection(boolean noretry, CLogWrite CLogReq, String slogid)
    {
        if(workSock == null)
        {
            DebugOut.println("createClientConnection:newConnection");
            // noretry gives 0 retries, which is one attempt; otherwise 2 retries allow up to three
            // attempts.
            workSock = openTimeoutedSock(getLocalAddress(),
                                        addrMMSThread, portMMSThread, CLogReq, slogid, noretry ? 0 : 2);
            if(workSock == null)
            {
                DebugOut.println("Socket Failure:DEFINE_LPAR:"+addrMMSThread+":"+portMMSThread);
                return null;
            }
        }
        CByteStreamWrapper connection;
        try
        {
            DebugOut.println("createClientConnection:newStream");
            // If wrapping fails, workSock stays set, so a later call wraps the same socket again
            // instead of reconnecting.
            connection = new CByteStreamWrapper(workSock);
        }
        catch(Exception ioe)
        {
            DebugOut.println("Cannot create I/O stream");
            return null;
        }
        return(connection);
    }

    /**
     * 接続処理
     *　　バインドアドレス指定時はローカルアドレスにバインドしてから接続する
     * */
    public static Socket openTimeoutedSock(String bindadress , String remoteAddress, int remotePort, CLogWrite CLog, String logid)
    {
        return openTimeoutedSock(bindadress, remoteAddress, remotePort, CLog, logid, 2);
    }
    public static Socket openTimeoutedSock(String bindadress , String remoteAddress, int remotePort, CLogWrite CLog, String logid, int retry)
    {
        // create tcp socket with timeout (for connecting)
        Socket sk = null;
        InetSocketAddress inetsockaddr = null;

        //バインドアドレスを指定されている場合、ローカルアドレスを指定する。
        if(bindadress != null){
            try {
                // Port 0 lets the system pick the local port, so only the address is fixed; an
                // address that cannot be resolved fails at once, before any connect attempt.
                inetsockaddr = new InetSocketAddress(InetAddress.getByName(bindadress), 0);
            } catch (Exception ex) {
                if (CLog != null) {
                    CLog.println("cannot bind localaddress [" + bindadress + "] on " + logid);
                }
                return null;
            }
        }
        // retry connect on 2.
        while (true) {
            try {
            	//ソケット作成＆接続処理
            	sk = new Socket();
            	if(inetsockaddr != null){
            		sk.bind(inetsockaddr);
            	}
                sk.connect(new InetSocketAddress(InetAddress.getByName(remoteAddress), remotePort),
                        CConfigFileReadAttribute.getTimeout());

                // The read timeout is a fixed constant, while the connect timeout above comes from
                // the configuration.
                sk.setSoTimeout(CNetConst.SOCKET_TIMEOUT);

                // success
                return sk;
            } catch (Exception ex) {
            }

            // close socket.
            try {
                // Each failed attempt closes its socket before the next attempt creates a fresh
                // one.
                sk.close();
            } catch (Exception ex) {
            }

            if (CLog != null) {
                CLog.println("connection refused [" + remoteAddress + "] on "
                        + logid + "(" + retry + ")");
            }
            // The logged count is the retries left, e.g. with retry 2 the messages show (2), (1)
            // and (0), and the third failure returns null.
            if (retry <= 0) {
                return null;
            }
            // retry after few sec.
            try {
                Thread.sleep(CConfigFileReadAttribute.getSleeptime());
            } catch (Exception ex) {
            }
            retry--;
        }
    }

}
