/*
 * One 24-byte SFC record: eight single-byte fields followed by two longs. The constructor reads
 * them relative to the buffer's current position, and getByteBuffer writes them in the same order.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CNetConst;

import java.nio.ByteBuffer;

public class CInfoSfcEntry{

	public byte fcNo;
	public byte Slot;
	public byte Port;
	public byte PortStatus;
	public byte Bus;
	public byte Dev;
	public byte Func;
	public byte VfcID;	
	public long WWPN;
	public long WWNN;

	/**
	 * Set by CInfoSfc.reAddress so the entry is not matched again.
	 */
	public boolean rewrited;

	/**
	 * Packs bus, device and function as bus<<8 | dev<<3 | func; for example, bus 2, dev 3, func 1
	 * gives 0x219.
	 */
	public int getAddress()
	{
		int retval =
		    ((Bus & 0xFF) << 8)|
		    ((Dev & 0x1F) << 3)|
		    ((Func & 0x7) << 0);
		return retval;
	}
	
	public ByteBuffer getByteBuffer()
	{
	    ByteBuffer tmp = 
		ByteBuffer.allocate(
			CInfoSfcEntry.SINGLE_ENTRY_SIZE);
	    tmp.order(CNetConst.NETWORK_BYTE_ORDER);
	    tmp.position(0);
	    tmp.put(fcNo);
	    tmp.put(Slot);
	    tmp.put(Port);
	    tmp.put(PortStatus);
	    tmp.put(Bus);
	    tmp.put(Dev);
	    tmp.put(Func);
	    tmp.put(VfcID);
	    tmp.putLong(WWPN);
	    tmp.putLong(WWNN);

	    return tmp;
	}

	public CInfoSfcEntry(ByteBuffer BB)
	    throws Exception
	{
	    rewrited = false;
	    fcNo = BB.get();
	    Slot = BB.get();
	    Port = BB.get();
	    PortStatus = BB.get();
	    Bus = BB.get();
	    Dev = BB.get();
	    Func = BB.get();
	    VfcID = BB.get();
	    WWPN = BB.getLong();
	    WWNN = BB.getLong();
	    return;
	}
	public static final int SINGLE_ENTRY_SIZE = 24;
}
