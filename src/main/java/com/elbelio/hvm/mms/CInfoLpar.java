/*
 * Decodes one LPAR record, a fixed-length name followed by one state byte, from a buffer.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CNetConst;

import java.nio.ByteBuffer;

public class CInfoLpar
{
    public static final byte LPARSTATE_ACTIVATE = 0x01;
    public static final byte LPARSTATE_DEACTIVATE = 0x02;
    public static final byte LPARSTATE_FAILURE = 0x03;

    String  LparName;
    public byte    LparState;

    /**
     * Reads at the absolute offset startpoint and restores the buffer's position whether it
     * succeeds or fails. It returns 0, or -1 for a null buffer or a short read. The name is
     * decoded with the platform charset, and any padding is kept.
     */
    public int convert(ByteBuffer BB, int startpoint)
    {
        byte [] tmp = new byte[CNetConst.MAX_LPARNAME_LEN];
        int oldpos;
        if(BB == null) return -1;

        oldpos = BB.position();
        try{
            BB.position(startpoint);
            BB.get(tmp, 0, CNetConst.MAX_LPARNAME_LEN);
            LparName = new String(tmp);
            LparState = BB.get();
        }
        catch(Exception e){
            BB.position(oldpos);
            return -1;
        }

        BB.position(oldpos);
        return 0;
    }
}
