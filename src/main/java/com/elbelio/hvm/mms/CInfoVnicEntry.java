/*
 * One vNIC record and its 43-byte network-order encoding, which mirrors the per-entry read in
 * CInfoVnic.convert. The rewrited flag starts false and is set by CInfoVnic.reAddress.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CInfoVnicEntry {
    
    /**
     * 1 + 8 + 1 + 1 + 16 × 2 = 43 bytes.
     */
    public static final int SINGLE_ENTRY_SIZE = 43;
    public byte ID;
    public long Mac;
    public byte Pci;
    public byte Vlan;
    public short[] VlanID;
    public boolean rewrited;
    
    public CInfoVnicEntry(byte ID ,long Mac , byte Pci , byte Vlan , short[] VlanID) {

        rewrited = false;
        this.ID = ID;
        this.Mac = Mac;
        this.Pci = Pci;
        this.Vlan = Vlan;
        // The caller's array is stored as is, not copied. It must hold at least 16 values for
        // getByteBuffer to succeed.
        this.VlanID = VlanID;
        
        DebugOut.println(
                "ID " + CConvertName.HexInt(this.ID) + 
                " MAC " + CConvertName.HexLong(this.Mac) +
                " PCI " + CConvertName.HexInt(this.Pci) + 
                " Vlan " + CConvertName.HexInt(this.Vlan));
    }
    
    /**
     * Returns a full buffer with its position at 43, so callers must rewind before reading it.
     * Returns null when VlanID is missing or holds fewer than 16 values. Only the first 16 values
     * are written.
     */
    public ByteBuffer getByteBuffer() {
        
            if (VlanID == null)
                return null;
            
            if (VlanID.length < 16)
                return null;

        ByteBuffer newEntry = ByteBuffer.allocate(SINGLE_ENTRY_SIZE);
        
        newEntry.order(CNetConst.NETWORK_BYTE_ORDER);
        newEntry.position(0);
        
        newEntry.put(ID); // uint_8
        newEntry.putLong(Mac);
        newEntry.put(Pci);
        newEntry.put(Vlan);
        
        for (int i = 0; i < 16; i++)
            newEntry.putShort(VlanID[i]);
            
        return newEntry;

    }

}
