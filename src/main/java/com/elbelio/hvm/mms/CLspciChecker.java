/*
 * Compares two lspci-style text listings, DPC and SFC. Both buffers are decoded as text and split
 * into lines, and each DPC line is split on spaces into three fields. A DPC line matches when some
 * SFC line begins with the whole DPC line, or with its first 23 characters when revision checking
 * is off. One check looks at the line for a given bus/device/function; the other looks at every
 * USB controller line.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.DebugOut;

import java.nio.ByteBuffer;

public class CLspciChecker {
    /**
     * Matched against the second field of a DPC line.
     */
    private final static String CHECK_USB_DEVICE = "0c03:";//Serial Bus controller:USB-Controller
    private final static boolean REVCHECK_USB = false;
    public final  static boolean REVCHECK_SFC = false;
    /**
     * Prefix length compared when CheckRev is false.
     */
    private final static int LENGTH_BEFORE_REV = 23;

    /**
     * True when KeyLine starts with the whole of StartWith, or only with its first 23 characters
     * when CheckRev is false.
     */
    private static boolean isSameLine(String KeyLine, String StartWith, boolean CheckRev) {
        if (CheckRev) {//Include SubClass/DeviceID/Rev
            if (KeyLine.startsWith(StartWith)) {
                return true;
            } else {
                return false;
            }
        } else {//Upto SubClass/Device
            if (KeyLine.startsWith(StartWith.substring(0, LENGTH_BEFORE_REV))) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Finds the first DPC line whose first field starts with the BDF string for bus, dev and func,
     * and returns whether some SFC line matches it. Later DPC lines with the same prefix are not
     * checked. Returns true when no DPC line has that prefix.
     */
    public static boolean compareSomeDeviceIDs(ByteBuffer DPCLspciVal,
            ByteBuffer SFCLspciVal, int bus, int dev, int func , boolean CheckRev) {
        boolean IsFoundThis;
        // Decodes the whole backing array with the platform default charset, ignoring position and
        // limit.
        String DPCLspciStr = new String(DPCLspciVal.array());
        String SFCLspciStr = new String(SFCLspciVal.array());
        String DPCLspciLines[] = DPCLspciStr.split("\n");
        String SFCLspciLines[] = SFCLspciStr.split("\n");
        String SFCBDFString;

        SFCBDFString = CConvertName.getBDFFormat(bus, dev, func);
        DebugOut.println("compareSomeDeviceIDs:SFCBDFString:" + SFCBDFString);

        for (int DPCIndex = 0; DPCIndex < DPCLspciLines.length; DPCIndex++) {
            // Splits the line into at most three fields: slot, class code and the rest. Lines with
            // fewer fields are skipped.
            String[] DPCSeparateLines = DPCLspciLines[DPCIndex].split(" ", 3);

            if (DPCSeparateLines.length != 3) {
                continue;
            }

            if (!DPCSeparateLines[0].startsWith(SFCBDFString)) {
                continue;
            }

            DebugOut.println("compare->" + DPCLspciLines[DPCIndex]);
            IsFoundThis = false;

            for (int SFCIndex = 0; SFCIndex < SFCLspciLines.length; SFCIndex++) {
                if (isSameLine(SFCLspciLines[SFCIndex],
                        DPCLspciLines[DPCIndex],CheckRev)) {
                    IsFoundThis = true;
                    break;
                }
            }
            if (IsFoundThis == false)
            {
                DebugOut.println("DEV compare-> " + DPCLspciLines[DPCIndex] + ":cannot found");
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Returns false as soon as any DPC line whose class code starts with "0c03:" has no SFC match;
     * revisions are never compared here. Returns true when all such lines match or none is
     * present.
     */
    public static boolean compareUSBDeviceIDs(ByteBuffer DPCLspciVal,
            ByteBuffer SFCLspciVal) {
        String DPCLspciStr = new String(DPCLspciVal.array());
        String SFCLspciStr = new String(SFCLspciVal.array());
        String[] DPCLspciLines = DPCLspciStr.split("\n");
        String[] SFCLspciLines = SFCLspciStr.split("\n");
        boolean IsFoundThis;
        
        for (int DPCIndex = 0; DPCIndex < DPCLspciLines.length; DPCIndex++) {
            String[] DPCSeparateLines = DPCLspciLines[DPCIndex].split(" ", 3);
            if (DPCSeparateLines.length != 3) {
                continue;
            }
            if (!DPCSeparateLines[1].startsWith(CHECK_USB_DEVICE)) {
                continue;
            }
            DebugOut.println("USB compare->" + DPCLspciLines[DPCIndex]);
            IsFoundThis = false;
            for (int SFCIndex = 0; SFCIndex < SFCLspciLines.length; SFCIndex++) {
                if (isSameLine(SFCLspciLines[SFCIndex],
                        DPCLspciLines[DPCIndex],REVCHECK_USB)) {
                    IsFoundThis = true;
                    break;
                }
            }
            if (IsFoundThis == false)
            {
                DebugOut.println("USB compare-> " + DPCLspciLines[DPCIndex] + ":cannot found");
                return false;
            }
        }
        return true;
    }

}
