package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CNetConst;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The VNC2 block of an LPAR's information (vNIC settings of the second command-line form).
 * Layout: u8 device type, u8 version; for version 1 then u8 count and, per vNIC, u8 vNIC ID and
 * u8 physical-port features (0 = none).
 */
public class CInfoVnc2 {

    private static final int HEADER_SIZE = 2;

    private ArrayList<byte[]> InfoList = new ArrayList<byte[]>();

    public CInfoVnc2() {
    }

    // 0 when parsed; -1 for an unknown version or short data. The buffer's position is kept.
    public int convert(ByteBuffer bb, int version) {
        if (version != 1) {
            return -1;
        }
        int SavePos = bb.position();
        bb.order(CNetConst.NETWORK_BYTE_ORDER);
        try {
            bb.position(HEADER_SIZE);
            int count = bb.get() & 0xFF;
            for (int i = 0; i < count; i++) {
                byte[] entry = new byte[2];
                bb.get(entry);
                InfoList.add(entry);
            }
        } catch (Exception e) {
            InfoList.clear();
            return -1;
        } finally {
            bb.position(SavePos);
        }
        return 0;
    }

    // 0, or the ErrCodeEx (as CInfoVnic gives it) of the first vNIC that uses a physical-port feature.
    public long isVnicPhysPortEnhanceEnable() {
        for (int index = 0; index < InfoList.size(); index++) {
            byte[] entry = InfoList.get(index);
            if (entry[1] != 0) {
                return CInfoVnic.errCodeExOnDefine(entry[0] & 0xFF, index + 1);
            }
        }
        return 0L;
    }
}
