/*
 * Builds a fixed 70-byte message that describes a partition's resource counts as seven tagged
 * records. Each record is a four-byte tag from the INFOTYPE constants, a four-byte length of 2 and
 * one short value, so seven 10-byte records fill ALLOC_SIZE exactly. The counts are public fields
 * that callers set before calling toByteBuffer.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CMessageLparDefinition {
    // character tags, first character in the lowest byte
    public static final int INFOTYPE_CPU = 'C' | 'P' << 8 | 'U' << 16;
    public static final int INFOTYPE_NIC = 'N' | 'I' << 8 | 'C' << 16;
    public static final int INFOTYPE_FIVE = 'F' | 'I' << 8 | 'V' << 16 | 'E' << 24;
    public static final int INFOTYPE_IOF = 'I' | 'O' << 8 | 'F' << 16;
    public static final int INFOTYPE_IOE = 'I' | 'O' << 8 | 'E' << 16;
    public static final int INFOTYPE_DEDC = 'D' | 'E' << 8 | 'D' << 16 | 'C' << 24;
    public static final int INFOTYPE_DENY = 'D' | 'E' << 8 | 'N' << 16 | 'Y' << 24;
    public static final int INFOTYPE_SCPU = 'S' | 'C' << 8 | 'P' << 16 | 'U' << 24;
    public static final int INFOTYPE_DCPU = 'D' | 'C' << 8 | 'P' << 16 | 'U' << 24;
    public static final int INFOTYPE_MEM = 'M' | 'E' << 8 | 'M' << 16;
    public static final int INFOTYPE_VNIC = 'V' | 'N' << 8 | 'I' << 16 | 'C' << 24;
    public static final int INFOTYPE_SPCI = 'S' | 'P' << 8 | 'C' << 16 | 'I' << 24;
    public static final int INFOTYPE_DPCI = 'D' | 'P' << 8 | 'C' << 16 | 'I' << 24;
    /**
     * Seven records times (4 tag + 4 length + 2 value) bytes, so adding a record means raising
     * this by 10.
     */
    public static final int ALLOC_SIZE = 70;
    public short numShrCpu = 0;
    public short numDedCpu = 0;
    public short numMemSize = 0;
    public short numVnic = 0;
    public short numShrPci = 0;
    public short numDedPci = 0;
    public short numSfc = 0;
    public short stsDenyAct = 0;

    public ByteBuffer toByteBuffer() {
        ByteBuffer l_Req_BuffExt = null;
        l_Req_BuffExt = ByteBuffer.allocate(ALLOC_SIZE);
        if (l_Req_BuffExt == null)
            return null;
        // The byte order must be set before the first putInt, because it decides which character
        // of each tag, and which byte of every number, is written first.
        l_Req_BuffExt.order(CNetConst.NETWORK_BYTE_ORDER);
        // first
        l_Req_BuffExt.putInt(INFOTYPE_SCPU);
        l_Req_BuffExt.putInt(2);
        l_Req_BuffExt.putShort(numShrCpu);
        // second
        l_Req_BuffExt.putInt(INFOTYPE_DCPU);
        l_Req_BuffExt.putInt(2);
        l_Req_BuffExt.putShort(numDedCpu);
        // third
        l_Req_BuffExt.putInt(INFOTYPE_MEM);
        l_Req_BuffExt.putInt(2);
        l_Req_BuffExt.putShort(numMemSize);
        // fourth
        l_Req_BuffExt.putInt(INFOTYPE_VNIC);
        l_Req_BuffExt.putInt(2);
        l_Req_BuffExt.putShort(numVnic);
        // fifth
        l_Req_BuffExt.putInt(INFOTYPE_SPCI);
        l_Req_BuffExt.putInt(2);
        l_Req_BuffExt.putShort(numShrPci);
        // 6th
        l_Req_BuffExt.putInt(INFOTYPE_FIVE);
        l_Req_BuffExt.putInt(2);
        l_Req_BuffExt.putShort(numSfc);
        // 7th
        l_Req_BuffExt.putInt(INFOTYPE_DPCI);
        l_Req_BuffExt.putInt(2);
        l_Req_BuffExt.putShort(numDedPci);

        // Returned full, with its position at 70, so a reader must rewind or flip it before
        // reading.
        return l_Req_BuffExt;
    }
}
