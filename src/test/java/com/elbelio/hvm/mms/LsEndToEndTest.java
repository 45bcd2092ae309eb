/*
 * Runs the ls command (CMMCMainLs) in a child JVM through Mms.run and checks its printed text and
 * exit status against blades that the LparMover stub loads from the blade file. Covers a subnet
 * listing with CPUID and LPAR details, a single blade chosen with --vb, an address with no blade,
 * and an MMS address that refuses connections.
 */
package com.elbelio.hvm.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelio.hvm.mmc.CConvertName;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** hvm_ls_lpar against the MMS and the stand-in blades. */
class LsEndToEndTest {
	/**
	 * Derived through CConvertName.BladeModel from 1280, so the expected text follows that
	 * conversion rather than a literal model name.
	 */
	static final String MODEL_A = CConvertName.BladeModel(1280);

	@BeforeEach
	void blades() throws Exception {
		// Reloads the blade file before every test, so LPARs changed by an earlier test in the run
		// do not leak into this one.
		Mms.reset();
	}

	@Test
	void listsEachBladeWithItsLparsCpuidsAndDetails() throws Exception {
		String out = Mms.run("CMMCMainLs", "--mms", Mms.AT, "--cpuid", "-l", "127.0.0.0/24");
		assertTrue(out.startsWith("[MMS]" + Mms.AT + "\n"), out);
		assertTrue(out.contains("HVM IP=127.0.0.2, Chassis_ID=\"CHASSIS-A\", Physical_Partition_No=1, Model=" + MODEL_A + ", MigrationVersion=1.15.1.3\n"
				+ " CPUID0 initialEAX=0x00000000, EAX=0x0000000d, EBX=0x756e6547, ECX=0x6c65746e, EDX=0x49656e69\n"
				+ " CPUID1 initialEAX=0x00000001, EAX=0x000306c3, EBX=0x00100800, ECX=0x7ffafbff, EDX=0xbfebfbff\n"
				+ " LPAR1 NAME=WEB01"), out);
		assertTrue(out.contains(", UUID=0123456789abcdef5555666677778888, DCPU=2, SCPU=0, MEM=4096, VNIC=1, SFIVE=1, DPCI=0,\n"), out);
		assertTrue(out.contains("HVM IP=127.0.0.4, Chassis_ID=\"CHASSIS-B\", Physical_Partition_No=1, Model=" + CConvertName.BladeModel(800) + ","), out);
		assertEquals(3, out.split("HVM IP=").length - 1, out);
		// The regex counts each " LPAR" followed by a digit, so this is four LPAR lines across all
		// blades.
		assertEquals(4, out.split(" LPAR\\d").length - 1, out);
		assertTrue(out.endsWith("Success\nexit=0"), out);
	}

	@Test
	void bladesOnlyForOneAddress() throws Exception {
		assertEquals("[MMS]" + Mms.AT + "\nHVM IP=127.0.0.3, Chassis_ID=\"CHASSIS-A\", Physical_Partition_No=2,"
				+ " Model=" + MODEL_A + ", MigrationVersion=1.15.1.3\nSuccess\nexit=0",
				Mms.run("CMMCMainLs", "--mms", Mms.AT, "--vb", "127.0.0.3"));
	}

	@Test
	void anAddressWithNoBlade() throws Exception {
		assertEquals("[MMS]" + Mms.AT + "\nEMG0000000000000501:0000000000000000:0000000000000001:(0):MMC:Specified blade is not found.\nexit=1",
				Mms.run("CMMCMainLs", "--mms", Mms.AT, "127.0.0.9"));
	}

	@Test
	void anUnreachableMmsIsReportedOnce() throws Exception {
		// Nothing is expected to listen on port 1, so the command prints one connection error,
		// with no "[MMS]" line before it, and exits with 1.
		assertEquals("EMG0000000000000101:0000000000000000:0000000000000001:(0):MMC:Connection refused (MMC-MMS)\nexit=1",
				Mms.run("CMMCMainLs", "--mms", "127.0.0.1:1"));
	}
}
