/*
 * Tests the MMS below the command level. An unknown request number gets a failure header, and the
 * connection is then closed. Sockets that CThreadManager cannot serve take no slot. CLogWrite
 * closes a full log file when it rotates it aside.
 */
package com.elbelio.hvm.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.Test;

class MmsServerTest {

	@Test
	void unknownRequestGetsAFailureHeaderAndTheConnectionCloses() throws Exception {
		CMMSHeader h = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_UI);
		h.Request = 9;
		CByteStreamWrapper c = Mms.send(h, null);
		CMMSHeader reply = Mms.reply(c);
		assertEquals(CMMSHeader.MMSH_ERRCODE_FAILIOR, reply.getErrCode());
		// The failure header still carries the number of the request it answers.
		assertEquals(9, reply.getReqNum());
		// recv returning null shows that the MMS closed the connection after the failure header.
		assertNull(c.recv(1));
		c.close();
	}

	@Test
	void clientsThatCannotBeServedLeaveNoSlotTaken() throws Exception {
		CThreadManager threads = new CThreadManager();
		// Each of eight already-closed sockets is refused with -1, and a live connection still
		// gets a slot afterwards, so refused attaches do not use up slots.
		for (int i = 0; i < 8; i++) {
			Socket gone = new Socket();
			gone.close();
			assertEquals(-1, threads.attach(gone, null, null));
		}
		try (ServerSocket listener = new ServerSocket(0);
				Socket client = new Socket("127.0.0.1", listener.getLocalPort())) {
			assertTrue(threads.attach(listener.accept(), null, null) >= 0);
		}
	}

	@Test
	void aFullLogIsClosedWhenItIsSetAside() throws Exception {
		// The log directory is a fixed path, so this test needs write access to /var/log.
		Path dir = Files.createDirectories(Paths.get("/var/log/mg_manage"));
		Path full = dir.resolve("rotation_1.log");
		Files.deleteIfExists(dir.resolve("rotation_0.log"));
		Files.deleteIfExists(full);
		CLogWrite log = new CLogWrite("rotation");
		// This many lines is expected to make CLogWrite set rotation_0.log aside as
		// rotation_1.log, which the next assertion requires.
		for (int i = 0; i < 10000; i++) {
			assertEquals(0, log.println("line " + i));
		}
		assertTrue(Files.exists(full));
		// On Linux each entry in /proc/self/fd is a symbolic link to a file the process holds
		// open, so no link to rotation_1.log means that file was closed.
		try (var fds = Files.list(Paths.get("/proc/self/fd"))) {
			assertEquals(0, fds.map(MmsServerTest::readLink).filter(full::equals).count());
		}
		Files.delete(dir.resolve("rotation_0.log"));
		Files.delete(full);
	}

	static Path readLink(Path link) {
		try {
			return Files.readSymbolicLink(link);
		} catch (Exception gone) {
			// A descriptor closed between listing and reading gives null, which never equals the
			// rotated file's path.
			return null;
		}
	}
}
