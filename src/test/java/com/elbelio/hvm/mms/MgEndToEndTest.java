/*
 * Drives the migrate command (CMMCMainMg) in child JVMs and then reads the LparMover stub's
 * in-memory blades directly, through Mms.lpar and LparMover.blades, to see what the migration
 * changed. Covers a full migration with vNIC and PCI remapping, a refusal between blades of
 * different models, ending the command partway through, and a define request built from a live
 * LPAR information reply.
 */
package com.elbelio.hvm.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelio.hvm.stub.LparMover;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** hvm_mg_lpar against the MMS and the stand-in blades. */
class MgEndToEndTest {

	@BeforeEach
	void blades() throws Exception {
		Mms.reset();
	}

	@Test
	void migratesTheLparWithItsDeviceMappings() throws Exception {
		String out = Mms.run("CMMCMainMg", "--mms", Mms.AT, "-s", "127.0.0.2", "-l", "2", "-d", "127.0.0.3", "--dl", "7",
				"-m", "shutdown", "--vnic", "3@5", "--pci", "0:5:0.0@0:5:0.1", "--procgroup", "1");
		// The stages must appear in this order: each search starts where the previous stage was
		// found, so a stage printed before its predecessor makes indexOf return -1.
		String[] stages = {"0x0: Waiting Migration", "0x10:", "0x20:", "0x25: Defined Dst-LPAR #7", "0x30:", "0x40:", "0x50:",
				"0x60:", "0x70:", "0x80: User/Lpar Operation is Free"};
		int at = 0;
		for (String stage : stages) {
			at = out.indexOf("State:" + stage, at);
			assertTrue(at > 0, stage + " in " + out);
		}
		assertTrue(out.endsWith("Success\nexit=0"), out);
		assertNull(Mms.lpar("127.0.0.2", 2));
		LparMover.Lpar moved = Mms.lpar("127.0.0.3", 7);
		assertEquals("DB01", moved.name);
		// The new definition on the destination takes over the source LPAR's UUID; only the lower
		// half is checked here.
		assertEquals(0x5555666677778888L, moved.uuidLower);
		assertEquals(List.of(5), moved.vnics);
		// 0x0501 is bus 5, device 0, function 1 packed as bus << 8 | dev << 3 | func: 0x500 | 0 |
		// 1, the 0:5:0.1 target given to --pci.
		assertEquals(List.of(0x0501), moved.sfcs);
		// denyAct gives 1 only when the LPAR is neither failed nor inhibited, so the moved LPAR is
		// left free to use.
		assertEquals(1, moved.denyAct());
	}

	@Test
	void aDestinationOfAnotherModelIsRefused() throws Exception {
		String out = Mms.run("CMMCMainMg", "--mms", Mms.AT, "-s", "127.0.0.2", "-l", "1", "-d", "127.0.0.4", "-m", "shutdown");
		assertTrue(out.endsWith("Failure\nEMG0000001003008002:0000000000000000:0000000000000001:(0):MMS:"
				+ "The type of blade mismatch between the source and the destination.\nexit=1"), out);
		assertEquals("WEB01", Mms.lpar("127.0.0.2", 1).name);
		assertTrue(LparMover.blades.get("127.0.0.4").lpars.isEmpty());
	}

	@Test
	void endingTheMmcMidMigrationAbortsOnBothBlades() throws Exception {
		Process mg = Mms.mmc("CMMCMainMg", "--mms", Mms.AT, "-s", "127.0.0.2", "-l", "3", "-d", "127.0.0.3", "-m", "shutdown");
		BufferedReader out = new BufferedReader(new InputStreamReader(mg.getInputStream()));
		// Skips output lines until stage 0x40 is printed, so the process is ended partway through
		// the migration; if the stream closes first, readLine returns null and the loop throws.
		for (String line = out.readLine(); !line.startsWith("State:0x40"); line = out.readLine()) {
		}
		mg.destroy();
		// The abort happens after the child process is gone, so this polls up to 100 times at 50
		// ms, about five seconds, before the assertion.
		for (int i = 0; i < 100 && Mms.lpar("127.0.0.2", 3).denyAct() != 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, Mms.lpar("127.0.0.2", 3).denyAct());
		// Only the destination's existing LPAR 4 remains; the definition made for the migration
		// has been removed.
		assertEquals(List.of(4), List.copyOf(LparMover.blades.get("127.0.0.3").lpars.keySet()));
	}

	@Test
	void aDefinitionSendsTheWrittenPartOfItsVnc2Block() throws Exception {
		CClientGetLparInfo info = new CClientGetLparInfo("127.0.0.2", 23401, null);
		assertTrue(info.execClient(1, false));
		// The VNC2 bytes are copied into a 64-byte buffer whose position stays just after them, so
		// the define sends only the written part.
		ByteBuffer vnc2 = ByteBuffer.allocate(64).put(info.getInfoVnc2.array());
		CClientDefineLpar define = new CClientDefineLpar("127.0.0.3", 23401);
		// The LPAR blob's position is passed as its length, and 9 is the LPAR number that the next
		// line expects to find on the destination.
		assertTrue(define.execClient(info.getInfoLpar.position(), info.getInfoLpar, vnc2, 9, -1, 1, 0));
		assertEquals("WEB01", Mms.lpar("127.0.0.3", 9).name);
	}
}
