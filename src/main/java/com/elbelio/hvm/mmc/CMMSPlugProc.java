/*
 * Interprets one MMS reply and prints the result. procRecvBuf parses the reply header from the
 * given buffer and hands it to one handler per request number. Each handler reads the rest of the
 * reply from the inherited mmsBSW connection in fixed-size pieces, reports through COutputLib, and
 * returns 0 for success, 1 for failure or -1 for a printed migration state. All reads share one
 * stream, so each handler must consume exactly the bytes of its reply before any later exchange.
 * In detail mode the LPAR listing sends one more request on the same connection for each LPAR and
 * reads its reply before printing the next LPAR.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public abstract class CMMSPlugProc extends CMMSPlug{
	/**
	 * Set, LPARs that are not empty get a second request for their definition values while the
	 * list prints.
	 */
	boolean isLsDetail;
	/**
	 * Set, printing stops after each blade's header and CPUID lines, so no LPAR lines appear.
	 */
	boolean isLsBlade;
	/**
	 * Set, each blade's two CPUID groups print after its header.
	 */
	boolean isLsCpuid;
	public CMMSPlugProc(String adr, boolean isLsDetail, boolean isLsBlade, boolean isLsCpuid){
		super(adr);
		this.isLsDetail = isLsDetail;
		this.isLsBlade = isLsBlade;
		this.isLsCpuid = isLsCpuid;
	}

	/**
	 * This constructor leaves isLsCpuid at its default false, so CPUID lines never print.
	 */
	public CMMSPlugProc(String addrMMS, boolean isLsDetail, boolean isLsBlade)
	{
		super(addrMMS);
		this.isLsDetail = isLsDetail;
		this.isLsBlade  = isLsBlade;
	}

	/**
	 * <ul>
	 *  <li>受信したMMS応答をrequestコードごとに処理する。</li>
	 * </ul>
	 * @return : 0 : success, 1 : failure, -1 : migration status shown
	 */
	protected int procRecvBuf(ByteBuffer buf){
		CMMSHeader recv_mmsh = null;
		try{
			// The header is parsed from offset 0, and any parse exception is reported as a format
			// error with result 1.
			recv_mmsh = new CMMSHeader(buf, 0, CMMSHeader.MMS_PROTOTYPE_F_UI);
		}catch(Exception e){
				COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
				return 1;
		}

		recv_mmsh.print("recv");

		//analyze
		// 送信データと受信データの整合性チェック。
		switch(recv_mmsh.getReqNum()){
			case CMMSHeader.MMS_REQ_LPARLIST:
				return procLparList(recv_mmsh);

			case CMMSHeader.MMS_REQ_MIGREQ:
			// Both migration request versions share one handler and one reply layout.
			case CMMSHeader.MMS_REQ_MIGREQ_V2:
				return procMigReq(recv_mmsh);

			case CMMSHeader.MMS_REQ_MIGSTAT:
				return procMigStat(recv_mmsh);

			case CMMSHeader.MMS_REQ_CANCEL_LPARINHI:
				return procCancelLparInhi(recv_mmsh);

			case CMMSHeader.MMS_REQ_CANCEL_USERINHI:
				return procCancelUserInhi(recv_mmsh);

			case CMMSHeader.MMS_REQ_RECOVERY:
				return procRecovery(recv_mmsh);

			default:
				COutputLib.println(COutputLib.EMG_INVALID_REQUEST);
				DebugOut.println("ERROR:");
				DebugOut.println("Unknown Request No (#" + recv_mmsh.Request + ")");
				return 1;
		}
	}

	private int procMigReq(CMMSHeader recv_mmsh){
		// Any header length other than 1 is reported as a version mismatch, not as a format error.
		if(recv_mmsh.Length != 1){
			DebugOut.println("Request is failed : " + "Invalid length (procMigReq)");
			COutputLib.println(COutputLib.EMG_MMC_MMS_VERSION_MISMATCH);
			return 1;
		}
		ByteBuffer recv_buff;
		// The 48-byte body is read in order as source result, source error code, destination
		// result, destination error code.
		if((recv_buff = mmsBSW.recvForce(48)) == null){
			COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
			return 1;
		}

		//const
		long srcResult;
		long dstResult;
		CErrorCode srcErrCode;
		CErrorCode dstErrCode;
		try{
			recv_buff.position(0);
			srcResult = recv_buff.getLong();
			srcErrCode = new CErrorCode(recv_buff);
			dstResult = recv_buff.getLong();
			dstErrCode = new CErrorCode(recv_buff);
		}catch(Exception e){
			COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
			return 1;
		}

		// Success needs both results to be zero. With source 0 and destination nonzero, both sides
		// still go to migrationFailure.
		if(srcResult == 0 && dstResult == 0){
			COutputLib.success();
			return 0;
		}else{
			COutputLib.migrationFailure(srcResult, srcErrCode, dstResult, dstErrCode);
			return 1;
		}
	}

	private int procMigStat(CMMSHeader recv_mmsh){
		if(recv_mmsh.Length != 1){
			COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
			return 1;
		}

		// The error code is checked before the 8-byte stage is read, so on failure that body stays
		// unread.
		if(recv_mmsh.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED){
			COutputLib.println(COutputLib.EMG_REQUEST_FAILED);
			return 1;
		}

		// 処理が成功したのでデータを構造体へ代入する
		ByteBuffer recv_data;
		if((recv_data = mmsBSW.recvForce(8)) == null){
			COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
			return 1;
		}

		long migStage;
		try{
			recv_data.position(0);
			migStage = recv_data.getLong(); // #todo check errcode...
		}catch(Exception e){
			COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
			// Returns -1 here as well as after printing the stage.
			return -1;
		}
		COutputLib.migState(migStage);
		return -1;
	}

	private int procCancelLparInhi(CMMSHeader recv_mmsh){
		// Only the header's error code decides the result; no body is read.
		if(recv_mmsh.getErrCode() == CMMSHeader.MMSH_ERRCODE_SUCCEED){
			COutputLib.success();
			return 0;
		}else{
			COutputLib.println(COutputLib.EMG_REQUEST_FAILED);
			return 1;
		}
	}

	private int procCancelUserInhi(CMMSHeader recv_mmsh){
		if(recv_mmsh.getErrCode() == CMMSHeader.MMSH_ERRCODE_SUCCEED){
			COutputLib.success();
			return 0;
		}else{
			COutputLib.println(COutputLib.EMG_REQUEST_FAILED);
			return 1;
		}
	}

	private int procRecovery(CMMSHeader recv_mmsh){
		// Recovery replies must declare three values.
		if(recv_mmsh.Length != 3){ // 情報量３つ
			COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
			return 1;
		}
		ByteBuffer lbuf;
		if((lbuf = mmsBSW.recvForce(24)) == null){ // 8(error code)+8(blade address)+8(MMS address)
			COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
			return 1;
		}

		long errCode;
		long bladeAddr;
		long mmsAddr;
		try{
			lbuf.position(0);
			errCode = lbuf.getLong();
			bladeAddr = lbuf.getLong();
			mmsAddr = lbuf.getLong();
		}catch(Exception e){
			COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
			return 1;
		}
		
		// The body is read before the header's error code is checked, because the failure report
		// needs the error code and both addresses from it.
		if(recv_mmsh.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED){ // send packet is failed!
			COutputLib.recovery(errCode, bladeAddr, mmsAddr);
			return 1;
		}

		COutputLib.recoverySuccess(bladeAddr, mmsAddr);
		return 0;
	}

	// lparリスト処理 List。
	private int procLparList(CMMSHeader recv_mmsh){
		// On failure the header's error code is checked before any blade record is read.
		if(recv_mmsh.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED){
			COutputLib.println(COutputLib.EMG_REQUEST_FAILED);
			return 1;
		}

		// Length is range-checked before the int casts below, so a value above Integer.MAX_VALUE
		// cannot wrap.
		if(recv_mmsh.Length < 0 || recv_mmsh.Length > Integer.MAX_VALUE){
			COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
			return 1;
		}

		// Zero blades counts as a failed request, not as an empty listing.
		if((int)recv_mmsh.Length == 0){
			COutputLib.println(COutputLib.EMG_REQUEST_FAILED);
			DebugOut.println("GetLparList : Blade is Not Found : Please check the BladeIP");
			return 1;
		}

		// GetBladeList...
		CMessageBladeInfo[] bi_list = new CMessageBladeInfo[(int)recv_mmsh.Length];

		int lparnum;

		for(int bladelooper = 0;bladelooper < bi_list.length;bladelooper ++){
			bi_list[bladelooper] = new CMessageBladeInfo();
			ByteBuffer recv_buf;
			// 88 bytes is seven longs (56) plus eight CPUID ints (32), read in exactly that order.
			if((recv_buf = mmsBSW.recvForce(88)) == null){
				COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
				return 1;
			}

			long shadowIP;
			long BladeModel;
			long ChassisIDLen;
			long SlotNo;
			long HVVer;
			long LMVer;
			long lparnumValue;
			int cpuidlist[] = new int[8];

			try{
				recv_buf.position(0);
				shadowIP = recv_buf.getLong();
				BladeModel = recv_buf.getLong();
				ChassisIDLen = recv_buf.getLong();
				SlotNo = recv_buf.getLong();
				HVVer = recv_buf.getLong();
				LMVer = recv_buf.getLong();
				lparnumValue = recv_buf.getLong();
				cpuidlist[0] = recv_buf.getInt();
				cpuidlist[1] = recv_buf.getInt();
				cpuidlist[2] = recv_buf.getInt();
				cpuidlist[3] = recv_buf.getInt();
				cpuidlist[4] = recv_buf.getInt();
				cpuidlist[5] = recv_buf.getInt();
				cpuidlist[6] = recv_buf.getInt();
				cpuidlist[7] = recv_buf.getInt();
			}catch(Exception e){
				COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
				return 1;
			}

			// Both counts are range-checked before being cast and used as a read size and an
			// allocation size.
			if(ChassisIDLen < 0 || ChassisIDLen > Integer.MAX_VALUE
					|| lparnumValue < 0 || lparnumValue > Integer.MAX_VALUE){
				COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
				return 1;
			}
			lparnum = (int)lparnumValue;

			// The chassis ID arrives as ChassisIDLen raw bytes right after the fixed record and is
			// stored as the buffer itself.
			recv_buf = mmsBSW.recvForce((int)ChassisIDLen);
			if(recv_buf == null){
				// Cannot get Chassis ID
				DebugOut.println("Cannot get Chassis ID");
				COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
				return 1;
			}

			bi_list[bladelooper].BladeModel = BladeModel;
			bi_list[bladelooper].ChassisID = recv_buf;
			bi_list[bladelooper].Slot = SlotNo;
			bi_list[bladelooper].ShadowIP = shadowIP;
			bi_list[bladelooper].HVVer= HVVer;
			bi_list[bladelooper].LMVer= LMVer;
			bi_list[bladelooper].alloc(lparnum);
			// The eight CPUID ints are split into two groups of four, at indexes 0 and 1.
			bi_list[bladelooper].cpuidList.addElem(0, cpuidlist[0], cpuidlist[1], cpuidlist[2], cpuidlist[3]);
			bi_list[bladelooper].cpuidList.addElem(1, cpuidlist[4], cpuidlist[5], cpuidlist[6], cpuidlist[7]);

			// A blade with no LPARs keeps its entry, so its header still prints; only the LPAR
			// reads are skipped.
			if(lparnum == 0){ // Lparは存在しない。
				DebugOut.println("Lpar is Not Found : this Blade is Empty");
                continue;
        	}

			int lparlooper;

			// Create lpar list
			for(lparlooper = 0;lparlooper < lparnum;lparlooper ++){
				byte[] lparname = new byte[CNetConst.MAX_LPARNAME_LEN];
				// Each LPAR record is four longs followed by a MAX_LPARNAME_LEN-byte name field.
				if((recv_buf = mmsBSW.recvForce(CMessageLparInfo.ALLOC_SIZE)) == null){
					COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
					return 1;
				}
				long LparNum;
				long uuidLower;
				long uuidUpper;
				long denyAct;
				try{
					recv_buf.position(0);
					LparNum = recv_buf.getLong();
					uuidLower = recv_buf.getLong();
					uuidUpper = recv_buf.getLong();
					denyAct = recv_buf.getLong();
					recv_buf.get(lparname, 0, CNetConst.MAX_LPARNAME_LEN);
				}catch(Exception e){
					COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
					return 1;
				}

				// The name keeps its zero padding, which isDummy later checks to spot empty slots.
				bi_list[bladelooper].LparList[lparlooper].LparName = new String(lparname);
				bi_list[bladelooper].LparList[lparlooper].LparNum = LparNum;
				bi_list[bladelooper].LparList[lparlooper].UUIDLower = uuidLower;
				bi_list[bladelooper].LparList[lparlooper].UUIDUpper = uuidUpper;
				bi_list[bladelooper].LparList[lparlooper].DenyAct = denyAct;
			}
		}
		// show
		procLparListShow(bi_list);
		return 0;
	}

	private void procLparListShow(CMessageBladeInfo[] bi_list){
		DebugOut.println("Request: LparInfo");
		for(int listlooper = 0;listlooper < bi_list.length;listlooper ++){
			// Entries left null are skipped.
			if(bi_list[listlooper] == null){
				continue;
			}

			bi_list[listlooper].printHeader();
			if(isLsCpuid){
				bi_list[listlooper].printCpuid();
			}
			if(isLsBlade){
				continue;
			}

			for(int listlooper2 = 0;listlooper2 < bi_list[listlooper].numLpar;listlooper2 ++){
				if(bi_list[listlooper].LparList[listlooper2] == null){
					continue;
				}
				bi_list[listlooper].LparList[listlooper2].print();
				// The detail request is sent here, in the middle of printing, so the reply for
				// this LPAR is read and printed before its tail.
				if(isLsDetail && !bi_list[listlooper].LparList[listlooper2].isDummy()){
					DebugOut.println("Detail->");
					procLparDetail(bi_list[listlooper].ShadowIP, bi_list[listlooper].LparList[listlooper2].LparNum);
				}
				bi_list[listlooper].LparList[listlooper2].printtail();
				System.out.println();
			}
		}
		// Success prints after the loop regardless of whether any detail fetch reported an error,
		// since procLparDetail returns nothing.
		COutputLib.success();
	}

	private void procLparDetail(long shadowIP, long LparNum){
			int Type;
			int Readsize;
			CMMSHeader mmsh;
			short data;
			CInfoLsLpar ls_lpar_info;

			mmsh = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_UI);
			// リクエスト要求コードとそのデータとを送信
			// makecode
			ByteBuffer buf = CRequestForm.createLPARInfo(mmsh, shadowIP, LparNum);
			if(buf == null){
				COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
				return;
			}

			ByteBuffer mmshbuf = mmsh.toByteBuffer();
			if(mmshbuf == null){
				COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
				return;
			}
			if(mmsBSW.send(mmshbuf) != 0){
				COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
				return;
			}
			if(mmsBSW.send(buf) != 0){
				COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
				return;
			}

			ByteBuffer recvbuf;
			// The detail reply header is read separately here, not passed in like the one handled
			// by procRecvBuf.
			if((recvbuf = mmsBSW.recvForce(CMMSHeader.MMSHEADER_SIZE)) == null){
				COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
				return;
			}
			CMMSHeader recvmmsh;
			try{
				recvmmsh = new CMMSHeader(recvbuf, 0, CMMSHeader.MMS_PROTOTYPE_F_UI);
			}catch(Exception e){
				COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
				return;
			}

			// check_error
			if(recvmmsh.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED){
				COutputLib.println(COutputLib.EMG_REQUEST_FAILED);
				return;
			}

			recvmmsh.print("detail");

			DebugOut.println("LEN:" + recvmmsh.Length);
			// listと同じようにlparList情報を取得！
			ls_lpar_info = new CInfoLsLpar();

			// Length counts items. Each item is an 8-byte prefix (int type, int size) followed by
			// size payload bytes.
			for(int mlooper = 0; mlooper < recvmmsh.Length; mlooper ++)
			{
				// ここにdetail_recv
				if((recvbuf = mmsBSW.recvForce(8)) == null){
					COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
					return;
				}
				try{
					recvbuf.position(0);
					Type = recvbuf.getInt();
					Readsize = recvbuf.getInt();
				}catch(Exception e){
					COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
					return;
				}

				DebugOut.print(CConvertName.LparDefType(Type));
				DebugOut.print("readsize = (" + Readsize + ")");

				if(Readsize < 0){
					COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
					return;
				}

				// The payload is read for every type, including those not stored, so the next
				// item's prefix starts at the right place.
				if((recvbuf = mmsBSW.recvForce(Readsize)) == null){
					COutputLib.println(COutputLib.EMG_CONNECTION_REFUSED_MMC);
					return;
				}
				// item type tags that carry a short value
				switch(Type){
					case CMessageLparDefinition.INFOTYPE_NIC:
					case CMessageLparDefinition.INFOTYPE_IOE:
					case CMessageLparDefinition.INFOTYPE_IOF:
					case CMessageLparDefinition.INFOTYPE_MEM:
					case CMessageLparDefinition.INFOTYPE_CPU:
					case CMessageLparDefinition.INFOTYPE_DEDC:
					case CMessageLparDefinition.INFOTYPE_VNIC:
					case CMessageLparDefinition.INFOTYPE_FIVE:
					case CMessageLparDefinition.INFOTYPE_DPCI:
					case CMessageLparDefinition.INFOTYPE_SPCI:
					case CMessageLparDefinition.INFOTYPE_DCPU:
					case CMessageLparDefinition.INFOTYPE_SCPU:
						try{
							recvbuf.position(0);
							data = recvbuf.getShort();
						}catch(Exception e){
							COutputLib.println(COutputLib.EMG_INVALID_FORMAT);
							return;
						}
						break;

					default:
						data = -1;
						break;
				}
				// -1 marks an unknown type, but a known item whose short is -1 is skipped too. For
				// example, a MEM payload of 0xFFFF leaves memsize unchanged.
				if(data == -1){ continue; }// error check
				switch(Type){
					case CMessageLparDefinition.INFOTYPE_NIC:
						ls_lpar_info.nic = data;
						break;
					case CMessageLparDefinition.INFOTYPE_IOE:
						ls_lpar_info.pci_ioe = data;
						break;
					case CMessageLparDefinition.INFOTYPE_IOF:
						ls_lpar_info.pci_iof = data;
						break;
					case CMessageLparDefinition.INFOTYPE_MEM:
						ls_lpar_info.memsize = data;
						break;
					case CMessageLparDefinition.INFOTYPE_CPU:
						ls_lpar_info.cpu = data;
						break;
					case CMessageLparDefinition.INFOTYPE_DEDC:
						ls_lpar_info.dedcated = data;
						break;
					case CMessageLparDefinition.INFOTYPE_VNIC:
						ls_lpar_info.vnic_num = data;
						break;
					case CMessageLparDefinition.INFOTYPE_FIVE:
						ls_lpar_info.five = data;
						break;
					case CMessageLparDefinition.INFOTYPE_DPCI:
						ls_lpar_info.pci_dedcated = data;
						break;
					case CMessageLparDefinition.INFOTYPE_SPCI:
						ls_lpar_info.pci_shared = data;
						break;
					case CMessageLparDefinition.INFOTYPE_DCPU:
						ls_lpar_info.cpu_dedcated = data;
						break;
					case CMessageLparDefinition.INFOTYPE_SCPU:
 						ls_lpar_info.cpu_shared = data;
						break;
					default: break;
				}
			}
			// データを出力する。
			ls_lpar_info.println();
			DebugOut.println();
	}
}
