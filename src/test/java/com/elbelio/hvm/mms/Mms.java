package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import java.net.Socket;
import java.nio.ByteBuffer;

/** Starts the MMS once per test run, as CMMSMain starts it, on the port that mg_mng.conf gives. */
final class Mms {
	static final int PORT = new CConfigFileReadMg().getAccPort();
	private static boolean started;

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		Thread server = new Thread(() -> CMMSMain.main(new String[0]), "mms");
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				started = true;
				return;
			} catch (Exception notYet) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("the MMS did not start");
	}

	/** Sends one request to the MMS and returns the connection for its reply. */
	static CByteStreamWrapper send(CMMSHeader h, ByteBuffer body) throws Exception {
		start();
		CByteStreamWrapper c = new CByteStreamWrapper(new Socket("127.0.0.1", PORT));
		c.send(h.toByteBuffer());
		if (body != null) {
			c.send(body);
		}
		return c;
	}

	static CMMSHeader reply(CByteStreamWrapper c) throws Exception {
		return new CMMSHeader(c.recvForce(CMMSHeader.MMSHEADER_SIZE), 0, CMMSHeader.MMS_PROTOTYPE_F_UI);
	}
}
