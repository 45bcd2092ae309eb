/*
 * A table of system PCI entries decoded from the start of a buffer. BDFtoSlot maps a packed
 * bus/device/function address to the slot of the matching FC device.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CInfoSysPci
{
    private ArrayList<CInfoSysPciEntry> InfoList = new ArrayList<CInfoSysPciEntry>();

    /**
     * Reads entrynum records starting at absolute offset 0, not at the current position, and
     * restores the position afterwards. Each record takes 74 bytes.
     */
    public CInfoSysPci(ByteBuffer BB, int entrynum)
        throws Exception
    {
        int oldpos = BB.position();
        CInfoSysPciEntry Info;
        
        BB.position(0);
        for(int i = 0; i < entrynum; i++)
        {
            Info = new CInfoSysPciEntry(BB);
            Info.print();
            InfoList.add(Info);
        }
        
        BB.position(oldpos);
    }

    public int getSize()
    {
        return InfoList.size();
    }
    public CInfoSysPciEntry showElem(int index)
    {
        try{
        return InfoList.get(index);
        }catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * Only entries with DevType 3, the FC type, can match, and the first matching index is
     * returned, or -1 if none matches.
     */
    public int searchBDF(byte Bus, byte Dev, byte Func)
    {
        for(int i = 0; i < InfoList.size(); i++)
        {
        CInfoSysPciEntry ISPE = (CInfoSysPciEntry)InfoList.get(i);
            DebugOut.println(">>" + ISPE.Bus + ":" + ISPE.Dev + "." + ISPE.Func + "|" + ISPE.DevType);
            if(ISPE.DevType != 3) continue;
            if((ISPE.Bus == Bus)
            &&(ISPE.Dev == Dev)
            &&(ISPE.Func == Func)) return (i);
        }
        return -1;
    }
    
    /**
     * Unpacks bits 8-15 as bus, 3-7 as device and 0-2 as function, the inverse of
     * CInfoSfcEntry.getAddress; for example, 0x219 gives bus 2, device 3, function 1. It returns
     * -1 when no FC entry matches.
     */
    public int BDFtoSlot(int BDF)
    {

        byte Bus,Dev,Func;
        Bus  = (byte)((BDF >> 16) & 0x0000FFFF);
        Bus = (byte) ((BDF >>  8) & 0x000000FF);
        Dev  = (byte) ((BDF >>  3) & 0x0000001F);
        Func = (byte) ((BDF >>  0) & 0x00000007);

        DebugOut.println("Bus:Dev.Func=(" + Bus + ":" + Dev  + "." + Func  + ")");
        
        int Index = searchBDF(Bus,Dev,Func);
        if(Index < 0) return -1;

        CInfoSysPciEntry ISPE = showElem(Index);
        if(ISPE == null) return -1;

        return ((int)ISPE.Slot);
    
    }
}
