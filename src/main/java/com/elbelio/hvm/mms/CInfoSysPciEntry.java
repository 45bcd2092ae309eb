/*
 * One 74-byte system PCI record: ten single-byte fields followed by a 32-byte vendor field and a
 * 32-byte device-name field. All are read in order from the buffer's current position.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CInfoSysPciEntry
{
	public static final byte DEVTYPE_RES    = 0x00;
	public static final byte DEVTYPE_NIC    = 0x01;
	public static final byte DEVTYPE_SCSI   = 0x02;
	/**
	 * The value CInfoSysPci.searchBDF requires before it compares bus, device and function.
	 */
	public static final byte DEVTYPE_FC     = 0x03;
	public static final byte DEVTYPE_USB    = 0x04;


	public byte   PciNo;
	public byte   Slot;
	public byte   PciType;
	public byte   Bus;
	public byte   Dev;
	public byte   Func;
	public byte   Schd;
	public byte   Lpar;
	public byte   DevType;
	public byte   SNIC;

	/**
	 * Raw fixed-size bytes copied as read; no length or terminator is interpreted.
	 */
	public byte [] Vendor = new byte[32];
	public byte [] DevName = new byte[32];

	public boolean rewrited = false;
	
	public void print()
	{
	    DebugOut.println(
		    "SYSPCI["
		    + PciNo
		    + "]"
		    + Slot
		    + "/"
		    + PciType
		    + "["
		    + Bus
		    + ":"
		    + Dev
		    + "."
		    + Func
		    + "]"
		    + Schd
		    + "[LPAR"
		    + Lpar
		    + "] DevType="
		    + DevType
		    + " SNIC="
		    + SNIC
		    );
	}
	
	public CInfoSysPciEntry(ByteBuffer ByteBufferSRC)
		throws Exception
	{
		PciNo = ByteBufferSRC.get();
		Slot = ByteBufferSRC.get();
		PciType = ByteBufferSRC.get();
		Bus = ByteBufferSRC.get();
		Dev = ByteBufferSRC.get();
		Func = ByteBufferSRC.get();
		Schd = ByteBufferSRC.get();
		Lpar = ByteBufferSRC.get();
		DevType = ByteBufferSRC.get();
		SNIC = ByteBufferSRC.get();

		for(int i = 0; i < 32; i++)
			Vendor[i] = ByteBufferSRC.get();
		for(int i = 0; i < 32; i++)
			DevName[i] = ByteBufferSRC.get();
	}
}
