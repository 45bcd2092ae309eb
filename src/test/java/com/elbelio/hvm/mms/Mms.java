package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.stub.LparMover;
import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in blades and the MMS once per test run, the MMS as CMMSMain starts it, on the
 * port that mg_mng.conf gives; runs the MMC commands in child JVMs as their users do.
 */
final class Mms {
	static final int PORT = new CConfigFileReadMg().getAccPort();
	static final String AT = "127.0.0.1:" + PORT;
	static final Path BLADES = Paths.get("stubs/blades.txt");
	private static boolean started;

	static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		LparMover.stageMillis = 150;
		LparMover.start(BLADES);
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

	/** The stand-in's blades as the blade file has them. */
	static void reset() throws Exception {
		start();
		LparMover.load(BLADES);
	}

	static LparMover.Lpar lpar(String blade, int number) {
		return LparMover.blades.get(blade).lpars.get(number);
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

	/** An MMC command started in its own JVM. */
	static Process mmc(String command, String... args) throws Exception {
		start();
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.elbelio.hvm.mmc." + command));
		cmd.addAll(Arrays.asList(args));
		return new ProcessBuilder(cmd).redirectError(new File("target/mmc-stderr.log")).start();
	}

	/** Runs an MMC command to its end: its standard output, then "exit=N". */
	static String run(String command, String... args) throws Exception {
		Process p = mmc(command, args);
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly().waitFor();
		}
		return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8) + "exit=" + p.exitValue();
	}
}
