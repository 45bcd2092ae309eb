/*
 * Tests the three MMC commands (list, migrate, recovery) by parsing a command line with the
 * command's argument class, building the first request through the matching plug, and reading back
 * the header fields and the body in order. The body reads must match the plug's write order
 * exactly, and each body must end with nothing left over. Other tests check the parser's
 * early-exit codes (1 for version, negative for bad options) and the error line printed when the
 * MMS refuses the connection.
 */
package com.elbelio.hvm.mmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

/** The three MMC commands: options as they reach the request the MMS gets, and the early exits. */
class MmcCommandTest {

	/**
	 * Swaps System.out for an in-memory stream and restores the old stream in the finally block,
	 * so a failing runnable cannot leave output redirected for later tests.
	 */
	static String captureOut(Runnable r) {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			r.run();
		} finally {
			System.setOut(old);
		}
		return out.toString();
	}

	/**
	 * createFirstReq prints while it builds the request, so that output is swallowed; the
	 * one-element array lets the lambda hand the buffer out, and flip rewinds it so reads start at
	 * the first field.
	 */
	static ByteBuffer request(CMMSPlug plug, CMMSHeader h) {
		ByteBuffer[] body = new ByteBuffer[1];
		captureOut(() -> body[0] = plug.createFirstReq(h));
		body[0].flip();
		return body[0];
	}

	@Test
	void lsOptionsReachTheListRequest() {
		CArgLs arg = new CArgLs();
		assertEquals(0, arg.paser(new String[] {"--mms", "10.0.0.1", "-l", "--cpuid", "192.168.2.0/24"}));
		CMMSHeader h = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_UI);
		ByteBuffer body = request(new CMMSPlugLs(arg), h);
		assertEquals(1, h.Request);
		assertEquals(1, h.Length);
		// The list body carries the address as a 4-byte int, so the long from IPtoLong is cast
		// down before comparing.
		assertEquals((int) CConvertName.IPtoLong("192.168.2.0"), body.getInt());
		assertEquals(24, body.getInt());
		assertEquals(0, body.remaining());
	}

	@Test
	void mgOptionsReachTheMigrationRequest() {
		CArgMg arg = new CArgMg();
		assertEquals(0, arg.paser(new String[] {"-s", "192.168.2.5", "-l", "11", "-d", "192.168.2.8", "--dl", "3",
				"-m", "shutdown", "--pci", "1:2:3.4@1:2:3.5", "--vnic", "10@5", "--procgroup", "2", "--ignore-aesni"}));
		CMMSHeader h = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_UI);
		ByteBuffer body = request(new CMMSPlugMg(arg), h);
		assertEquals(CMMSHeader.MMS_REQ_MIGREQ_V2, h.Request);
		assertEquals(9, h.Length);
		assertEquals(CConvertName.IPtoLong("192.168.2.5"), body.getLong());
		assertEquals(11, body.getLong());
		assertEquals(CConvertName.IPtoLong("192.168.2.8"), body.getLong());
		assertEquals(3, body.getLong());
		assertEquals(1, body.getLong()); // shutdown
		assertEquals(2, body.getLong()); // processor group
		// --ignore-aesni arrives in the body as the IGBIT_AES flag.
		assertEquals(CConvertName.IGBIT_AES, body.getLong());
		assertEquals(0, body.getLong());
		assertEquals(0, body.getLong());
		assertEquals(1, body.getShort()); // one PCI pair
		assertEquals(new CMapperPciElem(1, 2, 3, 4).getAddress(), body.getInt());
		assertEquals(new CMapperPciElem(1, 2, 3, 5).getAddress(), body.getInt());
		assertEquals(1, body.getShort()); // one vNIC pair
		assertEquals(10, body.getShort());
		assertEquals(5, body.getShort());
		assertEquals(0, body.remaining());
	}

	@Test
	void recoveryOptionsReachTheRecoveryRequest() {
		CArgRecovery arg = new CArgRecovery();
		assertEquals(0, arg.paser(new String[] {"-m", "127.0.0.2", "-l", "3"}));
		CMMSHeader h = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_UI);
		ByteBuffer body = request(new CMMSPlugRecovery(arg), h);
		assertEquals(7, h.Request);
		assertEquals(2, h.Length);
		assertEquals(CConvertName.IPtoLong("127.0.0.2"), body.getLong());
		assertEquals(3, body.getLong());
	}

	@Test
	void versionAndBadOptions() {
		// -v makes each parser return 1 even when other options are given.
		assertEquals(1, new CArgLs().paser(new String[] {"-l", "-v"}));
		assertEquals(1, new CArgMg().paser(new String[] {"-v"}));
		assertEquals(1, new CArgRecovery().paser(new String[] {"-v"}));
		assertEquals("MMC: version 1.1.6\n", captureOut(COutputLib::printVersion));
		assertEquals(-1, new CArgLs().paser(new String[] {"-x"}));
		// Recovery without -l is rejected with -1.
		assertEquals(-1, new CArgRecovery().paser(new String[] {"-m", "127.0.0.2"}));
		CArgMg mg = new CArgMg();
		assertEquals(-1, mg.paser(new String[] {"-s", "1.2.3.4"}));
		assertEquals(-1, mg.paser(new String[] {"-s", "1.2.3.4", "-l", "1", "-d", "1.2.3.5", "-m", "fast"}));
		// Combining -a rehearsal with -m shutdown gives -2, which is distinct from a plain missing
		// or invalid option.
		assertEquals(-2, mg.paser(new String[] {"-s", "1.2.3.4", "-l", "1", "-d", "1.2.3.5", "-m", "shutdown", "-a", "rehearsal"}));
		// A pair without '@', or a PCI address without its function part, gives -3.
		assertEquals(-3, mg.paser(new String[] {"-s", "1.2.3.4", "-l", "1", "-d", "1.2.3.5", "--vnic", "10-5"}));
		assertEquals(-3, mg.paser(new String[] {"-s", "1.2.3.4", "-l", "1", "-d", "1.2.3.5", "--pci", "1:2:3@1:2:3.5"}));
		assertTrue(captureOut(mg::usage).startsWith("hvm_mg_lpar: invalid option\n"));
	}

	@Test
	void refusedConnectionPrintsTheMmcMmsLine() {
		CArgRecovery arg = new CArgRecovery();
		arg.paser(new String[] {"--mms", "127.0.0.1:1", "-m", "127.0.0.2", "-l", "3"});
		CMMSPlug plug = new CMMSPlugRecovery(arg);
		int[] ret = new int[1];
		// Port 1 on loopback is expected to refuse, so initSock returns -1 and prints one EMG line
		// tagged MMC-MMS.
		String out = captureOut(() -> ret[0] = plug.initSock());
		assertEquals(-1, ret[0]);
		assertEquals("EMG0000000000000101:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)\n", out);
	}
}
