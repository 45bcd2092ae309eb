package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

/**
 * Builders for MMS request bodies. Each one also sets the caller's header protocol type, Length
 * and request code for that body.
 */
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
	public static ByteBuffer createLPARlist(CMMSHeader mms_head, int iRecNo,
			int iItemNum) {
		// The body is iRecNo then iItemNum, as two ints.
		ByteBuffer buf = CMMSBody.allocate(8);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putInt(iRecNo);
		buf.putInt(iItemNum);

		// ヘッダの設定
		mms_head.ProtocolType = 0xBEEF0001;
		mms_head.Length = 1;
		mms_head.Request = MMS_REPLY_LPARLIST;
		return buf;
	}

	// 仮想マシンマイグレーション実行要求メッセージ作成
	public static ByteBuffer createLPARMig(CMMSHeader mms_head, long LPARnum,
			long LPARLower, long LPARUpper, long dwDenyActFlag,
			long dwMigrationFlag, CMapperPci pciautomap, CMapperVnic vnicautomap,
			long dwMigrationOption1, boolean  dwIgnoreSerial, 
			long dwMigrationOption2,
			boolean  dwIgnoreHostIdInNvram, boolean  dwIgnoreHostIdInLpar) {

		long ignore_bitmap
			= CConvertName.getIgnoreBitmap( dwIgnoreSerial,
					dwIgnoreHostIdInNvram, dwIgnoreHostIdInLpar );

		// Negative deny flags are sent as 0.
		if (dwDenyActFlag <= 0) {
			dwDenyActFlag = 0;
		}
		ByteBuffer buf;

		// 40 bytes for the five leading longs, plus the sizes the PCI and vNIC maps report.
		int tmp_size = 40 + pciautomap.reqSizeForByteBuf()
				+ vnicautomap.reqSizeForByteBuf();

		// 追加フラグ分のサイズを加算
		if( (dwMigrationOption1 >= 0) || (ignore_bitmap != 0) || (dwMigrationOption2 >= 0)){
			tmp_size += 4 * 8;
		}
		buf = CMMSBody.allocate(tmp_size);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(LPARnum);
		buf.putLong(LPARLower);
		buf.putLong(LPARUpper);
		buf.putLong(dwDenyActFlag);
		buf.putLong(dwMigrationFlag);

		// 追加パラメータ MMS通知用
		if( (dwMigrationOption1 >= 0) || (ignore_bitmap != 0) || (dwMigrationOption2 >= 0)){
			buf.putLong(dwMigrationOption1);
			buf.putLong(ignore_bitmap);		//	無視ビットマップ
			buf.putLong(dwMigrationOption2);

			// 予約領域
			buf.putLong(0);
		}

		// PciIdMap要素の書き込み
		ByteBuffer tmp_buf = pciautomap.getByteBuffer();
		if (tmp_buf == null) {
			DebugOut.println("Cannot Create Packet(PCIMap)");
			// On a null return the header is left unchanged, since it is set only after the body
			// is complete.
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
		mms_head.ProtocolType = 0xBEEF0001;
		mms_head.Length = 4;
		mms_head.Request = MMS_REPLY_MIGREQ;
		// The option block switches the request to the V2 code with Length 9.
		if( (dwMigrationOption1 >= 0) || (ignore_bitmap != 0) || (dwMigrationOption2 >= 0)){
			mms_head.Length  =  9;
			mms_head.Request = MMS_REPLY_MIGREQ_V2;
		}
		return buf;
	}

	// リカバリ要求メッセージ作成
	public static ByteBuffer createLPARRecovery(CMMSHeader mms_head, long LPARnum,
			long LPARname) {
		ByteBuffer buf = CMMSBody.allocate(16);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(LPARnum);
		buf.putLong(LPARname);

		// ヘッダの設定
		mms_head.ProtocolType = 0xBEEF0001;
		mms_head.Length = 2;
		mms_head.Request = MMS_REPLY_RECOVERY;
		return buf;
	}

	// 異常時ライブインストール状態取得メッセージ作成
	public static ByteBuffer createLPARMigStat(CMMSHeader mms_head, long PhysicalUUID,
			long VirtualUUID0, long VirtualUUID1) {
		ByteBuffer buf = CMMSBody.allocate(24);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(PhysicalUUID);
		buf.putLong(VirtualUUID0);
		buf.putLong(VirtualUUID1);

		// ヘッダの設定
		mms_head.ProtocolType = 0xBEEF0001;
		mms_head.Length = 3;
		mms_head.Request = MMS_REPLY_MIGSTAT;
		return buf;
	}

	// 仮想マシン情報問い合わせメッセージ作成
	public static ByteBuffer createLPARInfo(CMMSHeader mms_head, long lparnumH, long lparnumL) {
		ByteBuffer buf = CMMSBody.allocate(16);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(lparnumH);
		buf.putLong(lparnumL);

		// ヘッダの設定
		mms_head.ProtocolType = 0xBEEF0001;
		mms_head.Length = 2;
		mms_head.Request = MMS_REPLY_LPARINFO;
		return buf;
	}

	// 仮想マシン拒否解除要求メッセージ作成
	public static ByteBuffer createCancelLparInhi(CMMSHeader mms_head,
			long LPARnum, long LPARname) {
		ByteBuffer buf = CMMSBody.allocate(16);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(LPARnum);
		buf.putLong(LPARname);

		// ヘッダの設定
		mms_head.ProtocolType = 0xBEEF0001;
		mms_head.Length = 2;
		mms_head.Request = MMS_REPLY_CANCEL_LPARINHI;
		return buf;
	}

	// ユーザ拒否フラグ操作要求メッセージ作成
	public static ByteBuffer createCancelUserInhi(CMMSHeader mms_head,
			long SerialNumber) {
		ByteBuffer buf = CMMSBody.allocate(8);

		// ボディの書き込み
		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.putLong(SerialNumber);

		// ヘッダの設定
		mms_head.ProtocolType = 0xBEEF0001;
		mms_head.Length = 1;
		mms_head.Request = MMS_REPLY_CANCEL_USERINHI;
		return buf;
	}
}
