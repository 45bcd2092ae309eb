/*
 * Keeps an ordered list of PCI address pairs, each a source and a destination CMapperPciElem,
 * filled by put from packed ints or by putArg from text. getByteBuffer writes the list as a short
 * count followed by the two packed addresses of each pair, and SrctoDstBDF looks up the
 * destination for a given source. Entries are only ever appended, so list order is insertion order
 * and duplicates are kept.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CMapperPci {
    /**
     * Each array has exactly two elements: index 0 is the source and index 1 the destination.
     */
    private ArrayList<CMapperPciElem[]> Mapping;

    /**
     * constructer
     */
    public CMapperPci() {
        Mapping = new ArrayList<CMapperPciElem[]>();
    }

    /**
     * Splits each packed int into its fields through the CMapperPciElem int constructor, returning
     * 0 on success and -1 if appending throws.
     */
    public int put(int src, int dst) {
        CMapperPciElem[] elem = new CMapperPciElem[2];

        elem[0] = new CMapperPciElem(src);
        elem[1] = new CMapperPciElem(dst);
        try {
            Mapping.add(elem);
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * Expects two addresses in CMapperPciElem.create text form joined by one @, such as
     * 0:3:1f.7@0:4:0.0. Any other number of @-separated parts, or either part failing to parse,
     * returns -1 and leaves the list unchanged.
     */
    public int putArg(String str) {
        String[] strval;
        CMapperPciElem[] elem = new CMapperPciElem[2];

        DebugOut.println(str);
        try {
            strval = str.split("@");
        } catch (Exception e) {
            DebugOut.println("Filure on Devider[@](Exception).");
            return -1;
        }
        if (strval.length != 2) {
            DebugOut.println("Filure on Devider[@](Split size).");
            return -1;
        }
        elem[0] = CMapperPciElem.create(strval[0]);
        if (elem[0] == null)
            return -1;
        elem[1] = CMapperPciElem.create(strval[1]);
        if (elem[1] == null)
            return -1;

        if (!Mapping.add(elem)) {
            DebugOut.println("Failure on adding Mapping(PCI)");
            return -1;
        }
        return 0;
    }

    /**
     * Two bytes for the short count plus eight per pair, so three pairs need 26 bytes and
     * getByteBuffer fills the buffer exactly.
     */
    public int reqSizeForByteBuf() {
        return 2 + this.getSize() * 8; // having 2(size)(short) * 2(data)(int)
    }

    public ByteBuffer getByteBuffer() {
        ByteBuffer buff;
        CMapperPciElem[] elem;
        buff = ByteBuffer.allocate(reqSizeForByteBuf());
        buff.order(CNetConst.NETWORK_BYTE_ORDER);
        buff.putShort((short)this.getSize());
        for(int i = 0 ; i < this.getSize(); i++)
        {
            elem = this.showElem(i);
            if (elem == null)
                return null;
            DebugOut.println("elem[0] : " + elem[0].getAddress());
            DebugOut.println("elem[1] : " + elem[1].getAddress());
            buff.putInt(elem[0].getAddress());
            buff.putInt(elem[1].getAddress());
        }
        // The buffer is returned with its position after the last pair, not flipped back to zero.
        return buff;

    }

    public CMapperPciElem[] showElem(int index) {
        try {
            return Mapping.get(index);
        } catch (Exception e) {
            //Something wrong index Error..
            return null;
        }
    }

    public int getSize() {
        return Mapping.size();
    }


    // get Coverd by Map @int
    public int SrctoDstBDF(int src)
    {
        CMapperPciElem[] elem;
        for(int i=0; i< Mapping.size() ; i++)
        {
            elem = showElem(i);
            if (elem== null)
                return -1;
            if (elem[0].getAddress() == src)
                return elem[1].getAddress();
        }
        return -1;
    }
}
