package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

/**
 * One blade entry of the LPAR list. toByteBuffer writes seven longs, then the chassis ID bytes,
 * then 64 bytes per LPAR.
 */
public class CMessageBladeInfo {
    private final static int ALLOC_HEAD = 56;
    public long BladeModel;
    public long Slot;
    public long ShadowIP;
    public long numLpar;
    public long HVVer;
    public long LMVer;
    public ByteBuffer ChassisID;
    public CMessageLparInfo[] LparList;

    public CMessageBladeInfo(){
        numLpar = 0;
        LparList = null;
    }

    public void printHeader(){
        // Uses the whole backing array, regardless of the buffer's position.
        byte[] tmpchassis = ChassisID.array();
        String chassisVal = new String(tmpchassis);
        System.out.println("HVM IP="+CConvertName.IPfromLong(ShadowIP)+","+
                " Chassis_ID=\""+ chassisVal +"\","+
                " Physical_Partition_No="+Slot+","+
                " Model="+CConvertName.BladeModel(BladeModel)+","+
                " MigrationVersion="+CConvertName.LparMoverVersion(LMVer)
        );
    }

    /**
     * allocation of Lpar
     * @param lparNum
     */
    public void alloc(int lparNum) {
        // Afterwards LparList always holds lparNum fresh entries, and zero gives an empty array.
        numLpar = lparNum;
        if ( lparNum == 0) {
            LparList = null;
        }
        LparList = new CMessageLparInfo[lparNum];
        for(int i =0 ; i < numLpar ; i++){
            LparList[i] = new CMessageLparInfo();
        }
    }

    /**
     * convert this class to ByteBuffer
     *
     * @return
     */
    public ByteBuffer toByteBuffer() {
        ByteBuffer l_Req_BuffExt = null;
        ByteBuffer l_Req_Lpar = null;
        // ChassisID.position() is taken as the chassis length. With 2 LPARs and a 16-byte ID the
        // size is 56 + 128 + 16 = 200.
        l_Req_BuffExt = ByteBuffer.allocate((int)
                (ALLOC_HEAD + numLpar * 64L
                        + ChassisID.position()));

        if (l_Req_BuffExt == null)
            return null;

        l_Req_BuffExt.order(CNetConst.NETWORK_BYTE_ORDER);

        l_Req_BuffExt.position(0);
        l_Req_BuffExt.putLong(ShadowIP);
        l_Req_BuffExt.putLong(BladeModel);
        l_Req_BuffExt.putLong(ChassisID.position());
        l_Req_BuffExt.putLong(Slot);
        l_Req_BuffExt.putLong(HVVer);
        DebugOut.println(CConvertName.HexLong(HVVer));
        l_Req_BuffExt.putLong(LMVer);
        DebugOut.println(CConvertName.HexLong(LMVer));
        l_Req_BuffExt.putLong(numLpar);
        int tmpPos = ChassisID.position();
        // The position is restored so the blade can be serialised more than once.
        ChassisID.position(0);
        l_Req_BuffExt.put(ChassisID);
        ChassisID.position(tmpPos);
        for(int i = 0; i < numLpar; i++)
        {
            l_Req_Lpar = LparList[i].toByteBuffer();
            if (l_Req_Lpar == null)
                return null;
            // Each LPAR record must be exactly 64 bytes, or the size allocated above no longer
            // fits.
            l_Req_Lpar.position(0);
            l_Req_BuffExt.put(l_Req_Lpar);
        }

        return l_Req_BuffExt;
    }
}
