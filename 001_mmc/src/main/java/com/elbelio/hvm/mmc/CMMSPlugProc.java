package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

/**
 * Base for plugs that parse the first reply header and dispatch on its request number. The two
 * flags only change how an LPAR list is printed.
 */
public abstract class CMMSPlugProc extends CMMSPlug{

	boolean isLsDetail = false;
	boolean isLsBlade  = false;

	public CMMSPlugProc(String mmsBSWAddr, boolean opt1, boolean opt2)
	{
		super(mmsBSWAddr);
		isLsDetail = opt1;
		isLsBlade  = opt2;
	}

	/**
	 * Returns 0 on success and 1 on failure. A header that cannot be built with the 0xbeef0001 tag
	 * is reported as a protocol error.
	 */
	@Override
	protected int procRecvBuf(ByteBuffer msg) {
		CMMSHeader mmsHeader;
		/* create Header class */
		try {
			mmsHeader = new CMMSHeader(msg, 0, 0xbeef0001);
		} catch (Exception e) {
			COutputLib.println(COutputLib.ERR_PROTOCOL);
			return 1;
		}

		/*debug show header */
		mmsHeader.print("recv");
		/* what kind of Request */
		switch (mmsHeader.getReqNum()) {
		case 1:
			return procLparList(mmsHeader);
		case 7:
			return procRecovery(mmsHeader);
		case 5:
			return procCancelLparInhi(mmsHeader);
		case 6:
			return procCancelUserInhi(mmsHeader);
		case 2:
		// Request numbers 2 and 8 share one reply layout.
		case 8:
			return procMigReq(mmsHeader);
		case 3:
			return procMigStat(mmsHeader);
		default:
			COutputLib.println(COutputLib.ERR_BLADESW);
			DebugOut.println("ERROR:");
			DebugOut.println("Unknown Request No (#" + mmsHeader.Request + ")");
			return 1;
		}
	}

	/**
	 * The header Length must be exactly 1 before the fixed 48-byte body is read.
	 */
	private int procMigReq(CMMSHeader mmsHeader) {
		ByteBuffer l_Req_BuffExt = null;
		long migration_type = 0;
		CErrorCode perr0 = null,perr1 = null;
		long lparno1 = 0;

		if (mmsHeader.Length != 1)
		{
			DebugOut.println("Request is failed : Invalid length (procMigReq)");
			COutputLib.println(COutputLib.ERR_MMSLEN);
			return  1;
		}

		// error response: two (long, CErrorCode) pairs, 48 bytes in total
		if ((l_Req_BuffExt = mmsBSW.recvForce(6*8)) == null)
		{
			COutputLib.println(COutputLib.ERR_BSWNET);
			return 1;
		}

		try {
			l_Req_BuffExt.position(0);
			migration_type = l_Req_BuffExt.getLong();
			perr0 = new CErrorCode(l_Req_BuffExt);
			lparno1 = l_Req_BuffExt.getLong();
			perr1 = new CErrorCode(l_Req_BuffExt);
		} catch (Exception e) {
			COutputLib.println(COutputLib.ERR_PROTOCOL);
			return 1;
		}

		// Success needs both long fields to be zero. Any non-zero value reports both pairs.
		if (migration_type == 0 && lparno1 ==0)
		{
			COutputLib.success();
			return 0;
		} else {
			COutputLib.migrationFailure(migration_type, perr0, lparno1, perr1);
			return 1;
		}

	}

	/**
	 * The error code is checked before the 8-byte state is read, so a failure reply leaves that
	 * body unread.
	 */
	private int procMigStat(CMMSHeader mmsHeader) {

		ByteBuffer l_Req_BuffExt = null;
		long res = 0;
		if (mmsHeader.Length != 1)
		{
			COutputLib.println(COutputLib.ERR_PROTOCOL);
			return 1;
		}

		// 0x000A0000 is the only status this class accepts as success.
		if (mmsHeader.getErrCode() != 0x000A0000)
		{
			COutputLib.println(COutputLib.ERR_MMSMS_RESPONSE);
			return 1;
		}

		if ((l_Req_BuffExt = mmsBSW.recvForce(8)) == null)
		{
			COutputLib.println(COutputLib.ERR_BSWNET);
			return 1;
		}
		try {
			l_Req_BuffExt.position(0);
			res = l_Req_BuffExt.getLong();
		} catch (Exception e) {
			COutputLib.println(COutputLib.ERR_PROTOCOL);
			return -1;
		}
		COutputLib.migState(res);
		return -1;
	}

	/**
	 * Cancel replies carry no body, so only the header status decides the result.
	 */
	private int procCancelLparInhi(CMMSHeader mmsHeader)
	{
		if (mmsHeader.getErrCode() == 0x000A0000)
		{
			COutputLib.success();
			return 0;
		}else {
			COutputLib.println(COutputLib.ERR_MMSMS_RESPONSE);
			return  1;
		}
	}

	private int procCancelUserInhi(CMMSHeader mmsHeader)
	{
		if (mmsHeader.getErrCode() == 0x000A0000)
		{
			COutputLib.success();
			return 0;
		}else {
			COutputLib.println(COutputLib.ERR_MMSMS_RESPONSE);
			return  1;
		}
	}

	/**
	 * The header Length must be 3, which matches the three longs in the body.
	 */
	private int procRecovery(CMMSHeader mmsHeader) {
		ByteBuffer l_Req_Buff = null;
		Long result;
		Long source;
		Long dest;

		if (mmsHeader.Length != 3) {
			COutputLib.println(COutputLib.ERR_PROTOCOL);
			return 1;
		}

		if ((l_Req_Buff = mmsBSW.recvForce(8*3)) == null) {
			COutputLib.println(COutputLib.ERR_BSWNET);
			return 1;
		}
		// The body is read before the status is checked, so a failed recovery is fully consumed
		// and its result can be printed.
		try {
			l_Req_Buff.position(0);
			result = l_Req_Buff.getLong();
			source = l_Req_Buff.getLong();
			dest = l_Req_Buff.getLong();
		} catch (Exception e) {
			COutputLib.println(COutputLib.ERR_PROTOCOL);
			return 1;
		}

		// Same value as 0x000A0000 in the other handlers.
		if (mmsHeader.getErrCode() != 0xA0000)
		{
			COutputLib.recovery(result, source, dest);
			return 1;
		}
		COutputLib.recoverySuccess(source, dest);
		return 0;
	}

	/**
	 * The header Length is the blade count. Each blade is 56 fixed bytes, then lChassis bytes of
	 * chassis ID, then 64 bytes per LPAR. For example, 2 blades with 16-byte IDs and 3 and 0 LPARs
	 * take 264 + 72 = 336 bytes.
	 */
	private int procLparList(CMMSHeader mmsHeader){
		ByteBuffer l_Req_BuffExt = null;
		ByteBuffer l_Resp_BuffExt = null;
        byte[] l_Req_ChassisID = new byte[32];
		CMessageBladeInfo[] mesBladeList;
		/* Check Result */
		if (mmsHeader.getErrCode() != 0x000A0000)
		{
			COutputLib.println(COutputLib.ERR_MMSMS_RESPONSE);
			return 1;
		}
		/* Blade number from MMS */
		if (mmsHeader.Length < 0 || mmsHeader.Length > Integer.MAX_VALUE)
		{
			COutputLib.println(COutputLib.ERR_PROTOCOL);
			return 1;
		}
		int bladeNum = (int)mmsHeader.Length;
		/* Server Have none blade */
		if (bladeNum == 0)
		{
			COutputLib.println(COutputLib.ERR_MMSMS_RESPONSE);
			DebugOut.println("GetLparList : Blade is Not Found : Please check the BladeIP");
			return 1;
		}
		mesBladeList = new CMessageBladeInfo[bladeNum];
		/* data recv[from MMS] */
		for(int i = 0 ; i < bladeNum ; i++){
			mesBladeList[i] = new CMessageBladeInfo();
			if ((l_Req_BuffExt = mmsBSW.recvForce(56)) == null)
			{
				COutputLib.println(COutputLib.ERR_BSWNET);
				return 1;
			}
			/* Header 56byte */
			long lIP;
			long lBlade;
			long lChassis;
			long lSlot;
			long lHVVer;
			long lLMVer;
			long lLparNum;
			int lNum;
			try {
				l_Req_BuffExt.position(0);
				lIP = l_Req_BuffExt.getLong();
				lBlade= l_Req_BuffExt.getLong();
				lChassis = l_Req_BuffExt.getLong();
				lSlot = l_Req_BuffExt.getLong();
				lHVVer = l_Req_BuffExt.getLong();
				lLMVer = l_Req_BuffExt.getLong();
				lLparNum = l_Req_BuffExt.getLong();
			} catch (Exception e) {
				COutputLib.println(COutputLib.ERR_PROTOCOL);
				return 1;
			}
			// Both counts become int sizes below, so out-of-range values are rejected instead of
			// being truncated.
			if (lChassis < 0 || lChassis > Integer.MAX_VALUE
					|| lLparNum < 0 || lLparNum > Integer.MAX_VALUE)
			{
				COutputLib.println(COutputLib.ERR_PROTOCOL);
				return 1;
			}
			lNum = (int)lLparNum;
			/* Chassis ID, lChassis bytes */
			if ((l_Resp_BuffExt = mmsBSW.recvForce((int)lChassis)) == null)
			{
				DebugOut.println("Cannot get Chassis ID");
				COutputLib.println(COutputLib.ERR_BSWNET);
				return 1;
			}

			mesBladeList[i].BladeModel	= lBlade;
			mesBladeList[i].ChassisID 	= l_Resp_BuffExt;
			mesBladeList[i].Slot 		= lSlot;
			mesBladeList[i].ShadowIP 	= lIP;
			mesBladeList[i].HVVer 		= lHVVer;
			mesBladeList[i].LMVer 		= lLMVer;
			// alloc runs even for zero LPARs, which leaves an empty array rather than null.
			mesBladeList[i].alloc(lNum);

			if (lNum == 0)
			{
				DebugOut.println("Lpar is Not Found : this Blade is Empty");
				continue;
			}

			for(int j = 0 ; j < lNum ; j++)
			{
				if ((l_Req_BuffExt = mmsBSW.recvForce(64)) == null)
				{
					COutputLib.println(COutputLib.ERR_BSWNET);
					return 1;
				}

				try {
					l_Req_BuffExt.position(0);
					long pn = l_Req_BuffExt.getLong();
					long uuid0 = l_Req_BuffExt.getLong();
					long uuid1 = l_Req_BuffExt.getLong();
					long denyAct = l_Req_BuffExt.getLong();
					// The 32-byte name buffer is reused for every record. The String takes all 32
					// bytes, including any trailing padding, in the default charset.
					l_Req_BuffExt.get(l_Req_ChassisID, 0, 32);
					mesBladeList[i].LparList[j].LparName = new String(l_Req_ChassisID);
					mesBladeList[i].LparList[j].LparNum = pn;
					mesBladeList[i].LparList[j].UUIDLower = uuid0;
					mesBladeList[i].LparList[j].UUIDUpper = uuid1;
					mesBladeList[i].LparList[j].DenyAct = denyAct;
				} catch (Exception e) {
					COutputLib.println(COutputLib.ERR_PROTOCOL);
					return 1;
				}
            }
		}

		//output
		procLparListShow(mesBladeList);
		return 0;
	}

	/**
	 * Null blades and null LPAR entries are skipped. In detail mode, each non-dummy LPAR triggers
	 * its own request and reply on mmsBSW while printing.
	 */
	private void procLparListShow(CMessageBladeInfo[] plist)
	{
		DebugOut.println("Request: LparInfo");
		for (int i=0;i<plist.length;i++)
		{
			if (plist[i] == null)
				continue;
			plist[i].printHeader();

			// blade-only listing skips the LPAR lines
			if (!isLsBlade)
			{
				for(int j=0;j<plist[i].numLpar;j++)
				{
					if (plist[i].LparList[j] == null)
						continue;
					plist[i].LparList[j].print();
					if (isLsDetail)
						if (!plist[i].LparList[j].isDummy())
						{
							DebugOut.println("Detail->");
							procLparDetail(plist[i].ShadowIP ,plist[i].LparList[j].LparNum );
						}
					plist[i].LparList[j].printtail();
					System.out.println();
				}
			}
		}
		COutputLib.success();
	}

	/**
	 * Sends the header and the body as two writes, then reads a 24-byte reply header. Its Length
	 * counts entries, and each entry is an int type, an int size and then size bytes. An entry of
	 * size 2 takes 10 bytes.
	 */
	private void procLparDetail(long HVMIP ,long lparNum)
	{
		CMMSHeader mmsSendHeader = new CMMSHeader(0xbeef0001);
		ByteBuffer CReqBuf = CRequestForm.createLPARInfo(mmsSendHeader, HVMIP, lparNum);
		ByteBuffer l_Req_BuffExt = null;
		ByteBuffer l_Resp_BuffExt = null;
		int  readsize;
		int  deftype;
		CInfoLsLpar linfo = new CInfoLsLpar();
		/* Create Request */

		if (CReqBuf == null)
		{
			COutputLib.println(COutputLib.ERR_BSWNET);
			return;
		}

		l_Req_BuffExt = mmsSendHeader.toByteBuffer();

		if (l_Req_BuffExt == null)
		{
			COutputLib.println(COutputLib.ERR_BSWNET);
			return;
		}

		/* Send Request */
		if (mmsBSW.send(l_Req_BuffExt) != 0)
		{
			COutputLib.println(COutputLib.ERR_BSWNET);
			return;
		}
		if (mmsBSW.send(CReqBuf) != 0)
		{
			COutputLib.println(COutputLib.ERR_BSWNET);
			return;
		}
		/* Recv Request */
		if ((l_Req_BuffExt = mmsBSW.recvForce(24)) == null)
		{
			COutputLib.println(COutputLib.ERR_BSWNET);
			return;
		}
		try {
			mmsSendHeader = new CMMSHeader(l_Req_BuffExt, 0, 0xbeef0001);
		} catch (Exception e) {
			COutputLib.println(COutputLib.ERR_PROTOCOL);
			return;
		}

		if (mmsSendHeader.getErrCode() != 0x000A0000)
		{
			COutputLib.println(COutputLib.ERR_MMSMS_RESPONSE);
			return;
		}
		mmsSendHeader.print("detail");
		DebugOut.println("LEN:" + mmsSendHeader.Length);

		for (int i = 0 ; i < mmsSendHeader.Length ; i ++)
		{
			if ((l_Req_BuffExt = mmsBSW.recvForce(8)) == null)
			{
				COutputLib.println(COutputLib.ERR_BSWNET);
				return;
			}
			try {
				l_Req_BuffExt.position(0);
				deftype = l_Req_BuffExt.getInt();
				readsize = l_Req_BuffExt.getInt();
			} catch (Exception e) {
				COutputLib.println(COutputLib.ERR_PROTOCOL);
				return;
			}
			DebugOut.print(CConvertName.LparDefType(deftype));
			DebugOut.print("readsize = (" + readsize + ")");
			// A negative size cannot be passed as a read length, so it ends the detail output.
			if (readsize < 0)
			{
				COutputLib.println(COutputLib.ERR_PROTOCOL);
				return;
			}
			// The payload is always read, even for unknown types, so the next entry starts at the
			// right offset.
			if ((l_Resp_BuffExt = mmsBSW.recvForce(readsize)) == null)
			{
				COutputLib.println(COutputLib.ERR_BSWNET);
				return;
			}
			// -1 means "no value". Unknown types, and entries whose first short is -1, leave their
			// field unchanged. Only the first 2 bytes of a payload are used.
			Short empty = -1;
			switch(deftype)
			{
				case (CMessageLparDefinition.INFOTYPE_SCPU):
				case (CMessageLparDefinition.INFOTYPE_DCPU):
				case (CMessageLparDefinition.INFOTYPE_SPCI):
				case (CMessageLparDefinition.INFOTYPE_DPCI):
				case (CMessageLparDefinition.INFOTYPE_NIC):
				case (CMessageLparDefinition.INFOTYPE_IOF):
				case (CMessageLparDefinition.INFOTYPE_IOE):
				case (CMessageLparDefinition.INFOTYPE_CPU):
				case (CMessageLparDefinition.INFOTYPE_MEM):
				case (CMessageLparDefinition.INFOTYPE_VNIC):
				case (CMessageLparDefinition.INFOTYPE_FIVE):
				case (CMessageLparDefinition.INFOTYPE_DEDC):
				{
					try {
						l_Resp_BuffExt.position(0);
						// A payload shorter than 2 bytes throws here and ends the output without
						// printing linfo.
						empty = l_Resp_BuffExt.getShort();
					} catch (Exception e) {
						COutputLib.println(COutputLib.ERR_PROTOCOL);
						return;
					}
				}
			}

			if ( empty == -1 )
				continue;

			switch(deftype)
			{
			case (CMessageLparDefinition.INFOTYPE_SCPU):
				linfo.cpu_shared = empty;
				break;
			case (CMessageLparDefinition.INFOTYPE_DCPU):
				linfo.cpu_dedcated = empty;
				break;
			case (CMessageLparDefinition.INFOTYPE_SPCI):
				linfo.pci_shared = empty;
				break;
			case (CMessageLparDefinition.INFOTYPE_DPCI):
				linfo.pci_dedcated = empty;
				break;
			case (CMessageLparDefinition.INFOTYPE_NIC):
				linfo.nic = empty;
				break;
			case (CMessageLparDefinition.INFOTYPE_IOF):
			{
				linfo.pci_iof = empty;
				break;
			}
			case (CMessageLparDefinition.INFOTYPE_IOE):
			{
				linfo.pci_ioe = empty;
				break;
			}
			case (CMessageLparDefinition.INFOTYPE_CPU):
			{
				linfo.cpu = empty;
				break;
			}
			case (CMessageLparDefinition.INFOTYPE_MEM):
			{
				linfo.memsize = empty;
				break;
			}
			case (CMessageLparDefinition.INFOTYPE_VNIC):
			{
				linfo.vnic_num = empty;
				break;
			}
			case (CMessageLparDefinition.INFOTYPE_FIVE):
			{
				linfo.five = empty;
				break;
			}
			case (CMessageLparDefinition.INFOTYPE_DEDC):
			{
				linfo.dedcated = empty;
				break;
			}
			default:
			}
		}
		// Fields with no entry in the reply keep the defaults of CInfoLsLpar.
		linfo.println();
		DebugOut.println();
	}
}
