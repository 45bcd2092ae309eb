/*
 * Feeds hand-built LPAR and VNC2 buffers into a CClientGetLparInfo that has no socket, and checks
 * the codes returned by its vNIC checks. The codes are turned into the message a define failure
 * would show through CErrorCode.decodeExOnDefine. The test also checks where each check leaves the
 * VNC2 buffer's position.
 */
package com.elbelio.hvm.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elbelio.hvm.mmc.CErrorCode;
import com.elbelio.hvm.mmc.CNetConst;
import java.nio.ByteBuffer;
import org.junit.jupiter.api.Test;

/** The rules behind CFuncLparMigration.checkDefineLPAR, through CClientGetLparInfo. */
class VnicFeatureTest {

	/** An LPAR blob: nine header words, then one 43-byte vNIC entry per ID. */
	static ByteBuffer lparBlob(int... vnicIds) {
		// 36 bytes for nine 4-byte header words, then 43 bytes for each vNIC, in network byte
		// order.
		ByteBuffer b = ByteBuffer.allocate(36 + 43 * vnicIds.length).order(CNetConst.NETWORK_BYTE_ORDER);
		// The fourth word, at offset 12, is 36, so the vNIC table starts right after the header;
		// the eighth word, at offset 28, holds the vNIC count.
		b.putInt(0).putInt(0).putInt(0).putInt(36).putInt(0).putInt(0).putInt(0).putInt(vnicIds.length).putInt(0);
		for (int id : vnicIds) {
			// Each entry has a 1-byte ID, an 8-byte MAC, two zero bytes and 32 zero bytes, 43 in
			// all.
			b.put((byte) id).putLong(0x00005e0000L + id).put((byte) 0).put((byte) 0).put(new byte[32]);
		}
		return b;
	}

	static CClientGetLparInfo lpar(ByteBuffer lparBlob, ByteBuffer vnc2) {
		// The cast chooses the Socket constructor overload for a null argument.
		CClientGetLparInfo info = new CClientGetLparInfo((java.net.Socket) null);
		info.getInfoLpar = lparBlob;
		info.getInfoVnc2 = vnc2;
		return info;
	}

	static String defineReason(long errCodeEx) {
		// Only errCodeEx varies between calls; the other constructor arguments are fixed, so only
		// the returned code changes the message.
		return new CErrorCode((byte) 2, (short) 48, 0x30000000, errCodeEx).decodeExOnDefine(CErrorCode.DEFERR_ON_VNIC);
	}

	@Test
	void vnicIdsBeyondTheFirstSixteenNeedTheNewerMover() {
		// IDs no higher than 16 need nothing more, which gives 0.
		assertEquals(0, lpar(lparBlob(1, 2, 16), null).isVnicExpansionEnable());
		long divided = lpar(lparBlob(1, 20), null).isVnicExpansionEnable();
		assertEquals("There is not enough VNIC device #2 (Virtual NIC: 1f) to define a LPAR.", defineReason(divided));
		long expanded = lpar(lparBlob(60, 3), null).isVnicExpansionEnable();
		assertEquals("There is not enough VNIC device #1 (Virtual NIC: 7h) to define a LPAR.", defineReason(expanded));
	}

	static ByteBuffer vnc2(int deviceType, int version, int... idAndFeature) {
		ByteBuffer b = ByteBuffer.allocate(3 + idAndFeature.length);
		// Header bytes: device type, version, and the pair count, taken as half the values that
		// follow.
		b.put((byte) deviceType).put((byte) version).put((byte) (idAndFeature.length / 2));
		for (int v : idAndFeature) {
			b.put((byte) v);
		}
		return b;
	}

	@Test
	void vnc2FeaturesAndTheBufferPositionThatTheDefineSends() {
		ByteBuffer plain = vnc2(0, 1, 1, 0, 2, 0);
		assertEquals(0, lpar(null, plain).isVnicCliV2FeatureEnable());
		// The buffer is built with its position at its end, 3 + 2 * 2 = 7, and the check leaves it
		// there.
		assertEquals(7, plain.position());
		ByteBuffer enhanced = vnc2(0, 1, 1, 0, 5, 1);
		assertEquals("There is not enough VNIC device #2 (Virtual NIC: 3a) to define a LPAR.",
				defineReason(lpar(null, enhanced).isVnicCliV2FeatureEnable()));
		// Device type 1 gives -1, not a define error code.
		assertEquals(-1, lpar(null, vnc2(1, 1, 1, 0)).isVnicCliV2FeatureEnable());
		ByteBuffer unknownVersion = vnc2(0, 2, 1, 1);
		assertEquals(0, lpar(null, unknownVersion).isVnicCliV2FeatureEnable());
		// An unknown version gives 0 and leaves the position at 3 + 2 = 5.
		assertEquals(5, unknownVersion.position());
		ByteBuffer shortData = vnc2(0, 1, 1, 1);
		// The count byte now claims 3 pairs while only one is present; the check returns 0 and
		// leaves the position at 5.
		shortData.put(2, (byte) 3);
		assertEquals(0, lpar(null, shortData).isVnicCliV2FeatureEnable());
		assertEquals(5, shortData.position());
	}
}
