/*
 * Builds request bodies for the MMS. Each method gets a body from CMMSBody.allocate, writes
 * little-endian fields, and only at the end fills ProtocolType, Length and Request in the caller's
 * header. The header and the returned body must therefore be sent together, and a null return
 * leaves the header untouched. For the fixed requests, Length equals the body size in 8-byte
 * units. The createLPARMig overloads share one layout: five longs, an optional block of four
 * longs, the PCI map bytes, then a 16-bit VNIC count and its pairs.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CRequestForm {
	// //////////////////////////////////////////////////////////////////////////////
	// / 定数
	private final static int MMS_REPLY_LPARLIST = 1;
	private final static int MMS_REPLY_MIGREQ = 2;
	private final static int MMS_REPLY_MIGSTAT = 3;
	private final static int MMS_REPLY_LPARINFO = 4;
	private final static int MMS_REPLY_CANCEL_LPARINHI = 5;
	private final static int MMS_REPLY_CANCEL_USERINHI = 6;
	private final static int MMS_REPLY_RECOVERY = 7;
	private final static int MMS_REPLY_MIGREQ_V2 = 8;

	// ユーザ表示リスト取得メッセージ作成
	public static ByteBuffer createLPARlist(CMMSHeader mms_head, int netAddr,
			int netMask) {
		// The body is the network address then its prefix length, as two ints.
		ByteBuffer buf = CMMSBody.allocate(8);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putInt(netAddr);
		buf.putInt(netMask);

		// ヘッダの設定
		mms_head.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI;
		// The 8-byte body is one 8-byte unit.
		mms_head.Length = 1;
		mms_head.Request = MMS_REPLY_LPARLIST;
		return buf;
	}

	// 仮想マシンマイグレーション実行要求メッセージ作成
	public static ByteBuffer createLPARMig(CMMSHeader mms_head, long srcIp,
			long srcLpar, long dstIp, long dstLpar,
			long method, CMapperPci pciautomap, CMapperVnic vnicautomap,
			long procGroup, boolean  ignoreVc, 
			long dwMigrationOption2,
			boolean  ignoreAes, boolean  ignoreCheckPartition) {

		// Combines the three flags into the bitmap sent in the option block; a nonzero result
		// alone is enough to add that block.
		long ignore_bitmap
			= CConvertName.getIgnoreBitmap( ignoreVc,
					ignoreAes, ignoreCheckPartition );

		// A negative destination LPAR (not given) is sent as 0.
		if (dstLpar <= 0) {
			dstLpar = 0;
		}
		ByteBuffer buf;

		// The 40 bytes hold the five fixed longs. The mapper sizes must cover the bytes that
		// getByteBuffer and the VNIC loop write, or a put overflows the body.
		int tmp_size = 40 + pciautomap.reqSizeForByteBuf()
				+ vnicautomap.reqSizeForByteBuf();

		// 追加フラグ分のサイズを加算
		if( (procGroup >= 0) || (ignore_bitmap != 0) || (dwMigrationOption2 >= 0)){
			tmp_size += 4 * 8;
		}
		buf = CMMSBody.allocate(tmp_size);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(srcIp);
		buf.putLong(srcLpar);
		buf.putLong(dstIp);
		buf.putLong(dstLpar);
		buf.putLong(method);

		// 追加パラメータ MMS通知用
		if( (procGroup >= 0) || (ignore_bitmap != 0) || (dwMigrationOption2 >= 0)){
			buf.putLong(procGroup);
			buf.putLong(ignore_bitmap);		//	無視ビットマップ
			buf.putLong(dwMigrationOption2);

			// 予約領域
			buf.putLong(0);
		}

		// PciIdMap要素の書き込み
		ByteBuffer tmp_buf = pciautomap.getByteBuffer();
		// A missing PCI map aborts before the header is filled.
		if (tmp_buf == null) {
			DebugOut.println("Cannot Create Packet(PCIMap)");
			return null;
		}
		tmp_buf.position(0);
		buf.put(tmp_buf);

		// Vnic対応要素の書き込み
		buf.putShort((short) vnicautomap.getSize());
		for (int i = 0; i < vnicautomap.getSize(); i++) {
			short[] arrayList = vnicautomap.showElem(i);
			if (arrayList == null) {
				return null;
			}
			buf.putShort(arrayList[0]);
			buf.putShort(arrayList[1]);
		}

		// ヘッダの設定
		mms_head.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI;
		mms_head.Length = 4;
		mms_head.Request = MMS_REPLY_MIGREQ;
		// This test must stay identical to the two above. That way, Length 9 (five base longs plus
		// four option longs) and request 8 go out exactly when the block was sized and written.
		if( (procGroup >= 0) || (ignore_bitmap != 0) || (dwMigrationOption2 >= 0)){
			mms_head.Length  =  9;
			mms_head.Request = MMS_REPLY_MIGREQ_V2;
		}
		return buf;
	}

	// 1.1.2 form: procgroup, VC flag and target memory, without the AES-NI and partition-check flags
	public static ByteBuffer createLPARMig(CMMSHeader header, long srcIp,
			long srcLpar, long dstIp, long dstLpar,
			long method, CMapperPci pciopt, CMapperVnic vnicopt,
			long procgroup, boolean ignoreVc, long targetMemory) {
		// The AES and partition flags are fixed at false, so only ignoreVc can feed the bitmap.
		long ignorebitmap = CConvertName.getIgnoreBitmap(ignoreVc, false, false);
		// A negative destination LPAR (not given) is sent as 0.
		if (dstLpar <= 0) {
			dstLpar = 0;
		}

		int bufsize = 5 * 8 + pciopt.reqSizeForByteBuf() + vnicopt.reqSizeForByteBuf();
		// targetMemory takes the third option slot, which the first overload fills from
		// dwMigrationOption2; a negative value again means not given.
		if (procgroup >= 0 || ignorebitmap != 0 || targetMemory >= 0) {
			bufsize += 4 * 8;
		}
		ByteBuffer byteBuf = CMMSBody.allocate(bufsize);
		byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
		byteBuf.putLong(srcIp);
		byteBuf.putLong(srcLpar);
		byteBuf.putLong(dstIp);
		byteBuf.putLong(dstLpar);
		byteBuf.putLong(method);

		/* procgroup, ignoreVc, target Memory*/
		if ((procgroup >= 0) || (ignorebitmap != 0) || (targetMemory >= 0)) {
			byteBuf.putLong(procgroup);
			byteBuf.putLong(ignorebitmap);
			byteBuf.putLong(targetMemory);
			byteBuf.putLong(0);
		}

		/*- pci assign data -*/
		ByteBuffer ret = pciopt.getByteBuffer();
		if(ret == null) {
			DebugOut.println("Cannot Create Packet(PCIMap)");
			return null;
		}

		ret.position(0);
		byteBuf.put(ret);

		/*- addition vnic assign data start -*/
		byteBuf.putShort((short) vnicopt.getSize());
		int i;
		for (i = 0; i < vnicopt.getSize(); i++) {
			short[] _elem = vnicopt.showElem(i);
			if(_elem == null)
			{
				return null;
			}
			byteBuf.putShort(_elem[0]);
			byteBuf.putShort(_elem[1]);
		}

		/*- addition vnic assign data end -*/

		/* fill header */
		header.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI;
		// These expressions give 4 and 9, the same values the first overload sends.
		header.Length = (4 * 8) / 8;   // in 8-byte units
		header.Request = MMS_REPLY_MIGREQ;

		if ((procgroup >= 0) || (ignorebitmap != 0) || (targetMemory >= 0)) {
			header.Length = (8 * 9) / 8;   // in 8-byte units
			header.Request = MMS_REPLY_MIGREQ_V2;
		}

		return byteBuf;
	}

	// 1.0.19 form: no option block, always request 2
	public static ByteBuffer createLPARMig(final CMMSHeader Msg, final long srcIp, final long srcLpar, final long dstIp, final long dstLpar, final long method, final CMapperPci MapperPci, final CMapperVnic MapperVnic)
	{
		/*
		 * 負の値は0として送る。
		 */
		long sentDstLpar = dstLpar;
		if (dstLpar <= 0) {
			sentDstLpar = 0;
		}

		// There is no option block here, so the body is the five longs plus the mapper sizes, and
		// the request is always 2.
		final ByteBuffer p = CMMSBody.allocate(5 * 8 + MapperPci.reqSizeForByteBuf() + MapperVnic.reqSizeForByteBuf()) ;
		p.order( CNetConst.NETWORK_BYTE_ORDER ) ;

		p.putLong(srcIp) ;
		p.putLong(srcLpar) ;
		p.putLong(dstIp) ;
		p.putLong(sentDstLpar) ;
		p.putLong(method) ;

		// マッパーの設定
		{
			final ByteBuffer pci = MapperPci.getByteBuffer() ;

			if( null == pci ) {
				DebugOut.println("Cannot Create Packet(PCIMap)");
				return(null) ;
			}

			pci.position(0) ;

			p.put(pci) ;
		}

		// Uses the same VNIC layout as the other overloads: a 16-bit count, then two shorts per
		// entry.
		p.putShort((short)MapperVnic.getSize()) ;
		for(int i = 0; i < MapperVnic.getSize(); i++) {
			final short[] elems = MapperVnic.showElem(i) ;
			if(elems == null) {
				//no this mapper.
				return null;
			}
			p.putShort(elems[0]) ;
			p.putShort(elems[1]);
		}

		/*
		 * header
		 */
		Msg.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI ;
		Msg.Length = 4 ;
		Msg.Request = MMS_REPLY_MIGREQ ;

		return(p) ;
	}

	// リカバリ要求メッセージ作成
	public static ByteBuffer createLPARRecovery(CMMSHeader mms_head, long bladeAddr,
			long lparNum) {
		// The body holds the blade address and the LPAR number, two longs, hence Length 2.
		ByteBuffer buf = CMMSBody.allocate(16);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(bladeAddr);
		buf.putLong(lparNum);

		// ヘッダの設定
		mms_head.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI;
		mms_head.Length = 2;
		mms_head.Request = MMS_REPLY_RECOVERY;
		return buf;
	}

	// 異常時ライブインストール状態取得メッセージ作成
	public static ByteBuffer createLPARMigStat(CMMSHeader mms_head, long bladeAddr,
			long lparNum, long remoteAddr) {
		// The body holds three longs (blade, LPAR and remote address), hence Length 3.
		ByteBuffer buf = CMMSBody.allocate(24);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(bladeAddr);
		buf.putLong(lparNum);
		buf.putLong(remoteAddr);

		// ヘッダの設定
		mms_head.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI;
		mms_head.Length = 3;
		mms_head.Request = MMS_REPLY_MIGSTAT;
		return buf;
	}

	// 仮想マシン情報問い合わせメッセージ作成
	public static ByteBuffer createLPARInfo(CMMSHeader mms_head, long bladeAddr, long lparNum) {
		// Uses the same two-long layout as the recovery request; only the request code differs.
		ByteBuffer buf = CMMSBody.allocate(16);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(bladeAddr);
		buf.putLong(lparNum);

		// ヘッダの設定
		mms_head.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI;
		mms_head.Length = 2;
		mms_head.Request = MMS_REPLY_LPARINFO;
		return buf;
	}

	// 仮想マシン拒否解除要求メッセージ作成
	public static ByteBuffer createCancelLparInhi(CMMSHeader mms_head,
			long bladeAddr, long lparNum) {
		// Uses the same two-long layout again, with the LPAR deny-cancel request code.
		ByteBuffer buf = CMMSBody.allocate(16);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(bladeAddr);
		buf.putLong(lparNum);

		// ヘッダの設定
		mms_head.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI;
		mms_head.Length = 2;
		mms_head.Request = MMS_REPLY_CANCEL_LPARINHI;
		return buf;
	}

	// ユーザ拒否フラグ操作要求メッセージ作成
	public static ByteBuffer createCancelUserInhi(CMMSHeader mms_head,
			long bladeAddr) {
		// The body holds one long, the blade address, hence Length 1.
		ByteBuffer buf = CMMSBody.allocate(8);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(bladeAddr);

		// ヘッダの設定
		mms_head.ProtocolType = CMMSHeader.MMS_PROTOTYPE_F_UI;
		mms_head.Length = 1;
		mms_head.Request = MMS_REPLY_CANCEL_USERINHI;
		return buf;
	}
}
