/*
 * Holds one PCI address split into segment, bus, device and function, and converts it between that
 * form, a packed int and text. The packed layout puts the segment in bits 16-31, the bus in 8-15,
 * the device in 3-7 and the function in 0-2. Both constructors mask each field to its width, so
 * getAddress always rebuilds a value in that layout. create parses text of the form
 * segment:bus:device.function with every field in hexadecimal, and returns null on any format or
 * number error.
 */
package com.elbelio.hvm.mmc;

public class CMapperPciElem {
    private final static int SBD_PARSEINT_BASE = 16;
    public int seg;
    public int bus;
    public int dev;
    public int func;

    /**
     * Unpacks with shifts and masks; for example 0x3ff gives segment 0, bus 3, device 31 and
     * function 7.
     */
    public CMapperPciElem(int addr) {
        this.seg = ((addr >> 16) & 0xffff);
        this.bus = ((addr >> 8) & 0xff);
        this.dev = ((addr >> 3) & 0x1f);
        this.func = addr & 0x07;
    }

    /**
     * Bits beyond each field's width are dropped, so a device of 0x20 is stored as 0.
     */
    public CMapperPciElem(int seg, int bus, int dev, int func) {
        this.seg = seg & 0xffff;
        this.bus = bus & 0xff;
        this.dev = dev & 0x1f;
        this.func = func & 0x7;
    }

    /**
     * A segment of 0x8000 or more sets the sign bit, so the packed result is then negative.
     */
    public int getAddress() {
        return (this.seg & 0xffff) << 16 | (this.bus & 0xff) << 8
                | (this.dev & 0x1f) << 3 | (this.func & 0x7);
    }

    public static CMapperPciElem create(String str) {

        String[] strValue = null;
        String[] strValue2 = null;
        int pseg = -1;
        int pbus = -1;
        int pdev = -1;
        int pfunc = -1;
        if (str == null) {
            return null;
        }

        DebugOut.println("[ARG PciElem]" + str);
        try {

            // Segment:BUS:Dev.func
            strValue = str.split(":");
        } catch (Exception e) {
            DebugOut.print("Failure on Deviding MappwerPciElem(SBDf)");
            return null;
        }

        // Exactly three colon parts are needed; a trailing colon, as in 0:3:, leaves only two
        // parts because split drops trailing empty strings.
        if (strValue.length != 3) {
            DebugOut
                    .print("Failure on Deviding MappwerPciElem(incorrect Length : on SBDf)");
            return null;
        }

        try {
            // Dev.func
            strValue2 = strValue[2].split("\\.");
        } catch (Exception e) {
            DebugOut.print("Failure on Deviding MappwerPciElem(DF)");
            return null;
        }

        if (strValue2.length != 2) {
            DebugOut
                    .print("Failure on Deviding MappwerPciElem(incorrect Length onDF)");
            return null;
        }

        try {
            // Radix 16, so 1f reads as 31; an empty field or a non-hex digit throws and yields
            // null.
            pseg = Integer.parseInt(strValue[0], SBD_PARSEINT_BASE);
        } catch (Exception e) {
            DebugOut.println("Failure:parseInt(Segment)");
            return null;
        }

        try {
            pbus = Integer.parseInt(strValue[1], SBD_PARSEINT_BASE);
        } catch (Exception e) {
            DebugOut.println("Failure:parseInt(Bus)");
            return null;
        }

        try {
            pdev = Integer.parseInt(strValue2[0], SBD_PARSEINT_BASE);
        } catch (Exception e) {
            DebugOut.println("Failure:parseInt(Dev)");
            return null;
        }

        try {
            pfunc = Integer.parseInt(strValue2[1], SBD_PARSEINT_BASE);
        } catch (Exception e) {
            DebugOut.println("Failure:parseInt(Func)");
            return null;
        }

        // parseInt accepts a leading minus sign, so this check is what rejects fields such as -1;
        // values too large for a field pass here and are masked by the constructor.
        if (pseg < 0 || pbus < 0 || pdev < 0 || pfunc < 0) {
            DebugOut
                    .println("Failure on Decoding MappwerPciElem (not yet Encorded Member)");
            return null;
        }

        // For 0:3:1f.7 this gives segment 0, bus 3, device 31 and function 7, which packs to
        // 0x3ff.
        return new CMapperPciElem(pseg, pbus, pdev, pfunc);

    }
}
