/*
 * Holds a table of SFC entries decoded from a buffer. reAddress can change one entry's slot and
 * port, and replace writes the whole table back over the same region. convert has to fill the
 * table before reAddress or replace can find anything.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CMapperPciElem;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CInfoSfc {

	//::テーブル
	private ArrayList<CInfoSfcEntry> InfoList = new ArrayList<CInfoSfcEntry>();

	public CInfoSfcEntry showElem(int index)
	{
	    try{
		return InfoList.get(index);
	    }catch(Exception e)
	    {
		return null;
	    }
	}
	public int getSize()
	{
	    return InfoList.size();
	}

	/**
	 * Finds the first entry not yet rewritten whose packed address equals src. Marking it
	 * rewritten keeps a later call with the same source address from matching it again. The slot
	 * comes from the PCI table lookup and the port from dst.func; the method returns false if
	 * either lookup fails.
	 */
	public boolean reAddress(
	        CMapperPciElem src, 
	        CMapperPciElem dst, 
	        CInfoSysPci PCIList)
	{
	    CInfoSfcEntry entry;

	    int srcaddr = src.getAddress();
	    int dstaddr = dst.getAddress();

	    DebugOut.println("SFC:reAddress:" + srcaddr + "->" + dstaddr);

	    int index;
	    for(index = 0; index < getSize(); index++)
	    {
		DebugOut.println("ADDR:" + showElem(index).getAddress());
		if(showElem(index).rewrited)
		{
		}
		else if(showElem(index).getAddress() == srcaddr)
		{
		    break;
		}
	    }

	    if(index >= getSize())
	    {
		DebugOut.println("Cannot Found SRCAddress");
		return false;
	    }

	    int DSTSLOT = PCIList.BDFtoSlot(dstaddr);
	    if(DSTSLOT < 0)
	    {
		DebugOut.println("Cannot Found DSTSlot");
		return false;
	    }

	    int DSTPORT = dst.func;

	    entry = showElem(index);
	    entry.rewrited = true;
	    entry.Slot = (byte)DSTSLOT;
	    entry.Port = (byte)DSTPORT;

	    return true;
	}

	/**
	 * Decodes size consecutive 24-byte entries starting at startpoint and restores the position on
	 * return. On a failure it returns -1, but entries already added stay in the list.
	 */
	public int convert(
	        ByteBuffer BB, int startpoint, int size)
	{
	    if(BB == null) return -1;

	    int oldpos = BB.position();
	    try{
		BB.position(startpoint);
	    }catch(Exception e){
		BB.position(oldpos);
		return -1;
	    }

	    for(int i = 0; i < size; i++)
	    {
		CInfoSfcEntry entry;

		try{
		    entry = new CInfoSfcEntry(BB);

		}catch(Exception e) {
		    BB.position(oldpos);
		    return -1;
		}
		if(InfoList.add(entry) == false)
		{
		    BB.position(oldpos);
		    return -1;
		}

	    }

	    BB.position(oldpos);
	    return 0;
	}

	/**
	 * Concatenates every entry's 24-byte encoding; the result's position is left at its end, and
	 * null means an empty list or a failed entry.
	 */
	private ByteBuffer getByteBuffer()
	{
		
		if(InfoList.size() == 0) return null;

	    ByteBuffer tmp =
		ByteBuffer.allocate(
			InfoList.size() * CInfoSfcEntry.SINGLE_ENTRY_SIZE);
	    tmp.order(CNetConst.NETWORK_BYTE_ORDER);
	    tmp.position(0);
	    
	    for(int i = 0; i < InfoList.size(); i++)
	    {
		CInfoSfcEntry entry = showElem(i);
		if(entry == null) return null;

		ByteBuffer tmp2 = entry.getByteBuffer();
		if(tmp2 == null) return null;

		tmp2.position(0);
		tmp.put(tmp2);
	    }

	    return tmp;
	}
	    
	/**
	 * An empty table counts as success and writes nothing. Otherwise the encoded table is written
	 * starting at startpoint, the same offset convert read from, overwriting the original entries
	 * in place.
	 */
	public int replace(ByteBuffer BB, int startpoint)
	{
	    int oldpos;

	    if(BB == null) return -1;
	    if(InfoList.size() == 0) return 0;

	    ByteBuffer tmp = getByteBuffer();
	    if(tmp == null) return -1;

	    try{
		oldpos = BB.position();

		BB.position(startpoint);

		tmp.position(0);
		BB.put(tmp);

		BB.position(oldpos);
	    }catch(Exception e)
	    {
		return -1;
	    }
	    return 0;
	}

	public CInfoSfc()
	{
	}
}
