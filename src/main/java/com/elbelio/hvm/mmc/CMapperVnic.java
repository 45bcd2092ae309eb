/*
 * Keeps an ordered list of virtual NIC number pairs, source then destination, each a non-negative
 * short. Pairs are added through put or parsed from text by putArg. getByteBuffer writes the list
 * as a short count followed by each pair as two shorts, the same count-then-pairs shape CMapperPci
 * uses with ints.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CMapperVnic {
    /**
     *Field Mapping
     */
    private ArrayList<short[]> Mapping;

    /**
     * constructer
     */
    public CMapperVnic() {
        Mapping = new ArrayList<short[]>();
    }

    /**
     * Returns -1 without adding when either number is negative, otherwise appends and returns 0;
     * duplicates are kept.
     */
    public int put(short src, short dst) {
        if (src < 0 || dst < 0) {
            return -1;
        }

        // [SRC.DST]
        short[] arrSrcDst = new short[2];
        arrSrcDst[0] = src;
        arrSrcDst[1] = dst;

        try {
            Mapping.add(arrSrcDst);
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Parses text like 3@5 as decimal shorts, giving source 3 and destination 5. A missing or
     * extra @, a value outside the short range or a negative value returns -1, and nothing is
     * added.
     */
    public int putArg(String str) {
        String[] strval = null;
        short[] pushval = new short[2];

        DebugOut.println("[CMapperVnic.arg]" + str);
        try {
            strval = str.split("@");
        } catch (Exception e) {
            DebugOut.println("Failure on Deviding[@](MapperVnic)");
            return -1;
        }

        if (strval.length != 2) {
            DebugOut
                    .println("Failure on Deviding[@](incorrect Length @ MapperVnic)");
            return -1;
        }

        try {
            pushval[0] = Short.parseShort(strval[0]);
        } catch (Exception e) {
            DebugOut.println("Failure:parseInt(SrcVNIC)");
            return -1;
        }

        try {
            pushval[1] = Short.parseShort(strval[1]);
        } catch (Exception e) {
            DebugOut.println("Failure:parseInt(DstVNIC)");
            return -1;
        }

        if (pushval[0] < 0 || pushval[1] < 0) {
            return -1;
        }

        DebugOut.println("CMapperVnic add " + pushval[0] + ":" + pushval[1]);
        if (!Mapping.add(pushval)) {
            DebugOut.println("Failure on adding Mapping(VNIC)");
            return -1;
        }
        return 0;

    }

    public short[] showElem(int index) {
        try {
            return Mapping.get(index);
        } catch (Exception e) {
            // something wrong
            return null;
        }
    }

    /**
     * Two count bytes plus four per pair, so three pairs need 14 bytes.
     */
    public int reqSizeForByteBuf() {
        return 2 + 2 * 2 * this.getSize(); // 2(num) + 2 shorts per pair
    }

    public int getSize() {
        return Mapping.size();
    }

    public ByteBuffer getByteBuffer() {

        ByteBuffer buf = ByteBuffer.allocate(reqSizeForByteBuf());

        if (buf == null) {
            return null;
        }
        buf.order(CNetConst.NETWORK_BYTE_ORDER);
        buf.putShort((short)getSize());
        DebugOut.println("GetSize : " + (short)getSize());
        for (int i = 0; i < getSize(); i++) {
            short[] elem = showElem(i);
            if (elem == null) {
                return null;
            }
            buf.putShort(elem[0]);
            buf.putShort(elem[1]);
        }
        // The buffer is returned full, with its position at the end rather than flipped to zero.
        return buf;
    }
}
