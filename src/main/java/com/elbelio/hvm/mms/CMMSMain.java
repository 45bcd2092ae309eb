/*
 * Runs the server: opens the request log, reads the migration config, listens on the configured
 * port, and hands each accepted UI connection to the thread manager, forever. Failure to open the
 * log or the listening socket, or any accept error, exits the process with -1.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

public class CMMSMain {
    public void start() {
        // Initialize MMS
        CThreadManager MMSThread = new CThreadManager();
        CLogWrite RequestLog;//Request Logger
        // Initialize MMS Logger
        try {
            // The "request" base makes every run append to the same request log file.
            RequestLog = new CLogWrite("request");
        } catch (Exception e) {
            System.out.println("<Fatal> init MMS : Cannot open Request Log");
            System.exit(-1);
            return;// not reach
        }
        CConfigFileReadMg CFMigList = new CConfigFileReadMg();
        ServerSocket sockNetwork; // Listener for UI's connect request
        try {
            sockNetwork = new ServerSocket(CFMigList.getAccPort());
        } catch (Exception e) {
            System.out.println("<Fatal> init MMS : Cannot open Socket");
            System.exit(-1);
            return;// not reach
        }
        for (;;) // do forever
        {
            Socket sockUI;
            DebugOut.println("waiting UI (port " + sockNetwork.getLocalPort()
                    + ") ... ");
            try {
                sockUI = sockNetwork.accept(); // wait on Listen
            } catch (IOException e) {
                System.out.println("<Fatal> init MMS : Cannot accept Client.");
                System.exit(-1);
                return;// not reach
            }

            try {
                // Each connection gets a read timeout before it is handed off. If the timeout
                // cannot be set, the connection is closed and the loop waits for the next one.
                sockUI.setSoTimeout(CNetConst.SOCKET_TIMEOUT);
            } catch (SocketException e) {
                try {
                    sockUI.close();
                } catch (IOException ex) {
                }
                continue;
            }

            int retCode =
                    MMSThread.attach(sockUI, RequestLog, CFMigList);
            // A negative return means the manager did not take the socket, so it is closed here.
            if (retCode < 0) {
                try {
                    sockUI.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    public static void main(String[] args) {
        // Both argument checks run before start, which never returns.
        DebugOut.checkArg(args);// Debug.println
        CConfigFileReadAttribute.checkArg(args);

        CMMSMain me = new CMMSMain();
        me.start();// not return;
    }// main

}// MMSMain
