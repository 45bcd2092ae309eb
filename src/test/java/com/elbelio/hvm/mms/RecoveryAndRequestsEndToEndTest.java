/*
 * Runs the recovery command (CMMCMainRCV) in a child JVM and sends requests 3, 5 and 6 straight to
 * the MMS with headers built by CRequestForm. It then checks the reply headers and the flags on
 * the LparMover stub's LPARs and blades. Each test gets a fresh header h and a blade state
 * reloaded from the blade file.
 */
package com.elbelio.hvm.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CRequestForm;
import com.elbelio.hvm.stub.LparMover;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** hvm_recovery_lpar, and requests 3, 5 and 6 as CRequestForm builds them. */
class RecoveryAndRequestsEndToEndTest {
	/**
	 * The blade's address as the long that the request bodies carry.
	 */
	static final long BLADE = CConvertName.IPtoLong("127.0.0.2");
	CMMSHeader h = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_UI);

	@BeforeEach
	void blades() throws Exception {
		Mms.reset();
	}

	@Test
	void recoversAFailedLpar() throws Exception {
		// Sets the failure flag directly on the stub's LPAR, so the recovery has a failed LPAR to
		// act on.
		Mms.lpar("127.0.0.2", 3).failed = true;
		assertEquals("[MMS]" + Mms.AT + "\nSuccess\nThis recovery effected in 127.0.0.2\nexit=0",
				Mms.run("CMMCMainRCV", "--mms", Mms.AT, "-m", "127.0.0.2", "-l", "3"));
		// denyAct of 1 means the LPAR is now neither failed nor inhibited.
		assertEquals(1, Mms.lpar("127.0.0.2", 3).denyAct());
	}

	@Test
	void refusesToRecoverAHealthyLpar() throws Exception {
		// LPAR 3 is not flagged as failed here, so the recovery is refused and the command exits
		// with 1, although it still prints the blade line.
		assertEquals("[MMS]" + Mms.AT + "\nEMG0000000002001110:0000000000000000:0000000000000001:(0):Recovery:"
				+ "The specified LPAR was not failed.\nThis recovery effected in 127.0.0.2\nexit=1",
				Mms.run("CMMCMainRCV", "--mms", Mms.AT, "-m", "127.0.0.2", "-l", "3"));
	}

	@Test
	void migrationStatusIsTheBladesLastStage() throws Exception {
		Mms.lpar("127.0.0.2", 1).stage = 0x40;
		CByteStreamWrapper c = Mms.send(h, CRequestForm.createLPARMigStat(h, BLADE, 1, 0));
		CMMSHeader reply = Mms.reply(c);
		// The low half is the request number 3, and 0x000A in the high half marks success; the
		// unknown blade below gets 0x000F instead.
		assertEquals(0x000A0003, reply.Request);
		// Length counts 8-byte words, so one word follows the header, and the next line reads it.
		assertEquals(1, reply.Length);
		ByteBuffer state = c.recvForce(8);
		// The stage set on the LPAR above comes back unchanged as the migration state.
		assertEquals(0x40, state.getLong(0));
		c.close();
		c = Mms.send(h, CRequestForm.createLPARMigStat(h, CConvertName.IPtoLong("127.0.0.9"), 1, 0));
		assertEquals(0x000F0003, Mms.reply(c).Request);
		c.close();
	}

	@Test
	void cancelLparInhibitClearsTheLparsFlag() throws Exception {
		Mms.lpar("127.0.0.2", 1).inhibited = true;
		CByteStreamWrapper c = Mms.send(h, CRequestForm.createCancelLparInhi(h, BLADE, 1));
		CMMSHeader reply = Mms.reply(c);
		c.close();
		assertEquals(0x000A0005, reply.Request);
		// A Length of 0 means no body follows the header.
		assertEquals(0, reply.Length);
		assertFalse(Mms.lpar("127.0.0.2", 1).inhibited);
	}

	@Test
	void cancelUserInhibitClearsTheBladesFlag() throws Exception {
		LparMover.blades.get("127.0.0.2").userInhibited = true;
		CByteStreamWrapper c = Mms.send(h, CRequestForm.createCancelUserInhi(h, BLADE));
		CMMSHeader reply = Mms.reply(c);
		c.close();
		assertEquals(0x000A0006, reply.Request);
		assertEquals(0, reply.Length);
		assertFalse(LparMover.blades.get("127.0.0.2").userInhibited);
	}
}
