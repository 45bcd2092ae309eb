package com.elbelio.hvm.mms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CMMSHeader;
import org.junit.jupiter.api.Test;

class MmsServerTest {

	@Test
	void unknownRequestGetsAFailureHeaderAndTheConnectionCloses() throws Exception {
		CMMSHeader h = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_UI);
		h.Request = 9;
		CByteStreamWrapper c = Mms.send(h, null);
		CMMSHeader reply = Mms.reply(c);
		assertEquals(CMMSHeader.MMSH_ERRCODE_FAILIOR, reply.getErrCode());
		assertEquals(9, reply.getReqNum());
		assertNull(c.recv(1));
		c.close();
	}
}
