/*
 * A worker that CFuncLparList runs on its own thread. It repeatedly takes an address from the
 * parent until it gets null. For each address it opens a socket from the configured bind address
 * to the LPAR mover port and queries the blade. It then fetches details on the same socket for
 * every LPAR whose bit is set in the blade's LM state. Each finished CMessageBladeInfo goes back
 * to the parent through addBlade. An address whose connect or query fails is skipped and produces
 * no record.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMessageBladeInfo;
import com.elbelio.hvm.mmc.CMessageLparInfo;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.util.ArrayList;

public class CFuncReqBladeInfo implements Runnable
{
    /**
     * LPAR numbers 1 to 60 are checked; LPAR i corresponds to bit i-1 of getLMState.
     */
    private final long MAX_LPARNUM = 60;

    private CFuncLparList parent;

    public CFuncReqBladeInfo(CFuncLparList Parent)
    {
        parent = Parent;
    }

    public void run()
    {

        String  ReqAddr;
        
        String BindAddr = 
            new CConfigFileReadAttribute().getBindAddr();
        Socket BLADEreqSock = null;

        while((ReqAddr = parent.getServerAddr()) != null)
        {

        BLADEreqSock = 
            CClientPlug.openTimeoutedSock(
                    BindAddr, 
                    ReqAddr, CNetConst.LPARMOVER_PORTNUM, null, null);
        // An unreachable address is skipped and the loop asks the parent for the next one.
        if(BLADEreqSock == null) continue;

        CClientQueryLpar QueryInfo =
            new CClientQueryLpar(BLADEreqSock);
        if(QueryInfo.execClient() == false){ 
            try{
            BLADEreqSock.close();
            }catch(Exception e){}
            continue;
        }

        CMessageBladeInfo BladeInfo =
            new CMessageBladeInfo();

        BladeInfo.BladeModel = QueryInfo.getBladeModel;
        BladeInfo.ChassisID  = QueryInfo.getChassisID;
        BladeInfo.ShadowIP   = CConvertName.IPtoLong(ReqAddr);
        BladeInfo.Slot       = QueryInfo.getSlot;
        BladeInfo.HVVer      = QueryInfo.getHVVer;
        BladeInfo.LMVer      = QueryInfo.getLMVer;
        BladeInfo.cpuidList  = QueryInfo.cpuidList;

        ArrayList<CMessageLparInfo> LparArray = new ArrayList<CMessageLparInfo>();
        DebugOut.println("MAX LparNumber = " + MAX_LPARNUM);

        for(long i = 1; i <= MAX_LPARNUM; i++)
        {
            // For example, an LM state of 0b101 queries LPARs 1 and 3 only.
            if((QueryInfo.getLMState & (1L << (i-1))) == 0) continue;
            else
            {
                CClientGetLparInfo GetLparInfo =
                    new CClientGetLparInfo(BLADEreqSock);

                // An LPAR whose detail query fails is left out, and LparNum keeps the real number,
                // so the list can have gaps.
                if(GetLparInfo.execClient(i, true) == false) continue;

                CMessageLparInfo LparInfo = 
                    new CMessageLparInfo();

                LparInfo.LparName  = GetLparInfo.getNameStr;
                LparInfo.LparNum   = i;
                LparInfo.UUIDLower = GetLparInfo.getUUIDLower;
                LparInfo.UUIDUpper = GetLparInfo.getUUIDUpper;

                LparInfo.DenyAct   = GetLparInfo.getDenyAct;

                LparArray.add(LparInfo);
                continue;
            }
        }
        // The socket is closed only after the loop because every LPAR query above reuses it.
        try{BLADEreqSock.close();}catch(Exception e){}

        int LparSize = LparArray.size();
        DebugOut.println("LPAR SIZE = " + LparSize);
        // The LPAR array is sized to the number of collected entries and then filled in query
        // order.
        BladeInfo.alloc(LparSize);
        for(int i = 0; i < LparSize; i++)
        {
            CMessageLparInfo lpar = LparArray.remove(0);
            BladeInfo.LparList[i] = lpar;
        }

        parent.addBlade(BladeInfo);
        }
        return;
    }
}
