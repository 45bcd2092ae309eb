/*
 * Holds a list of vNIC entries read from a network-order byte buffer, lets their IDs be renamed,
 * and writes them back over the same buffer region. convert appends entries and reAddress edits
 * them in place. replace serialises them through getByteBuffer, which removes each entry as it
 * packs it, so the list is empty after a successful replace. The range checks report the first
 * entry whose ID falls in a given band, packed as an extended error code.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CErrorCode;
import com.elbelio.hvm.mmc.CNetConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CInfoVnic {

    /**
     * Entries are kept in buffer order. The 1-based position of an entry in this list is the vNIC
     * number that firstVnicIn reports.
     */
    private ArrayList<CInfoVnicEntry> InfoList = new ArrayList<CInfoVnicEntry>();

    public CInfoVnic (){
        
    }
    /**
     * Removes and returns the head entry, or returns null once the list is empty (remove(0) then
     * throws IndexOutOfBoundsException, which is caught here). getByteBuffer loops on this until
     * it gets null.
     */
    private CInfoVnicEntry getEntry () {
        
        try {
           return InfoList.remove(0);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Renames only the first matching entry that has not been renamed yet. The rewrited flag stops
     * a chain of renames from moving one entry twice. Example: after reAddress(1,2) turns entry 1
     * into 2, a later reAddress(2,3) skips that entry and changes an original entry 2 instead.
     * Returns false when no unmarked entry matches.
     */
    public boolean reAddress(short OldID , short NewID) {
        
        int index =0;
        while (index < InfoList.size()) {
            
            CInfoVnicEntry cool = InfoList.get(index);

            // OldID is cut to its low byte before comparing, to match the 8-bit ID field.
            if ((cool.rewrited == false) && (cool.ID == (byte)OldID)) {
                cool.ID = (byte) NewID;
                cool.rewrited = true;
                return true;
            }
            index++;
        }
        return false;
    }
    
    /**
     * Reads DataNum entries of 43 bytes each, starting at offset, and appends them to the list.
     * Returns 0, or -1 if the buffer runs short. The caller's position is restored either way, but
     * the buffer's byte order stays set to network order. Entries read before a failure stay in
     * the list.
     */
    public int convert (ByteBuffer bb , int offset , int DataNum){

        int SavePos = bb.position();
        
        bb.order(CNetConst.NETWORK_BYTE_ORDER);
        
        try {
            bb.position(offset);
    
            for (int j =0 ;j< DataNum ; j++) {


                CInfoVnicEntry newEntry;
                byte ID,Pci,Vlan;
                long Mac;
                short[] VlanID = new short [16];

                // Each entry is laid out as a 1-byte ID, an 8-byte MAC, a 1-byte PCI, a 1-byte
                // VLAN, then 16 two-byte VLAN IDs.
                ID =  bb.get(); // 8bit int
                Mac = bb.getLong();

                Pci = bb.get();
                Vlan= bb.get();

                for (int i = 0; i<16; i++)
                    VlanID[i] = bb.getShort();

                newEntry = new CInfoVnicEntry(ID , Mac , Pci , Vlan, VlanID);

                if (InfoList.add(newEntry) == false){

                    bb.position(SavePos);
                    return -1;
                }


            }

        }
        catch (Exception in) {
            bb.position(SavePos);
            return -1;
        }    

        bb.position(SavePos);
        return 0;  
    }
    
    /**
     * Packs every entry into one buffer of size × 43 bytes, removing each entry from the list as
     * it goes. Returns null for an empty list or when an entry cannot be serialised.
     */
    private ByteBuffer getByteBuffer() {

        int length = InfoList.size();
        if (length == 0) {
            return null;
        }
        
        ByteBuffer VnicEntryList = 
            ByteBuffer.allocate(length * CInfoVnicEntry.SINGLE_ENTRY_SIZE);
        
        VnicEntryList.order(CNetConst.NETWORK_BYTE_ORDER);
        VnicEntryList.position(0);
        
        CInfoVnicEntry Entry;
         
         while ((Entry = getEntry()) != null)
         {  ByteBuffer convertedEntry = Entry.getByteBuffer();
            if (convertedEntry == null)
                return null;
            // Each entry buffer comes back with its position at the end, so it must be rewound or
            // put would copy nothing.
            convertedEntry.position(0);
            VnicEntryList.put(convertedEntry);
         }
         return VnicEntryList; 
        
    }
    
    /**
     * Overwrites the bytes from offset onward with the current entries and returns 0, leaving the
     * caller's position unchanged. An empty list writes nothing. The region must hold size × 43
     * bytes; for example, 3 entries need 129 bytes.
     */
    public int replace (ByteBuffer bb , int offset) {

        if (InfoList.size() == 0) {
            return 0;
        }

        ByteBuffer NewInfo =  getByteBuffer();
        if (NewInfo == null)
            return -1;
        
        int SavePos = bb.position();
        
        bb.position(offset);
        // getByteBuffer leaves the position after the last entry, so it is rewound before copying.
        NewInfo.position(0);
        bb.put(NewInfo);
        
        bb.position(SavePos);
        
        return 0;
    }

    // vNIC IDs as CConvertName.getVnicID names them: 1-16 (ports a-b of slots 1-6, Va-Vd) every
    // mover takes; 17-52 (ports c-h of slots 1-6) divide a port; 53-68 (slots 7-8) expand the set.
    public long isVnicPortDividingEnable() {
        return firstVnicIn(17, 52);
    }

    public long isVnicExpansionEnable() {
        return firstVnicIn(53, 68);
    }

    // 0, or the ErrCodeEx for CErrorCode.decodeExOnDefine of the first vNIC whose ID is in the range.
    private long firstVnicIn(int low, int high) {
        for (int index = 0; index < InfoList.size(); index++) {
            // The mask treats the byte ID as unsigned, so an ID byte of 200 compares as 200 rather
            // than -56.
            int id = InfoList.get(index).ID & 0xFF;
            if (id >= low && id <= high) {
                return errCodeExOnDefine(id, index + 1);
            }
        }
        return 0L;
    }

    // Upper 32 bits: the vNIC ID; lower 32 bits: the define step and the vNIC number.
    static long errCodeExOnDefine(int vnicID, int vnicNumber) {
        // Example: ID 20 at list position 3 gives 20 << 32, plus the step constant shifted left by
        // 16, plus 3 in the low 16 bits. The & 0xFFFF keeps a large number out of the step bits.
        return ((long) vnicID << 32) | (CErrorCode.STEP_DEF_VNIC_DEF << 16) | (vnicNumber & 0xFFFF);
    }
}
