/*
 * Models one LPAR entry made of a number, two UUID halves, a deny-action code and a name, which is
 * printed as status text and encoded as a fixed 64-byte little-endian record. The INFOTYPE tags
 * pack up to four ASCII characters into an int, with the first character in the lowest byte.
 * Written little-endian, their bytes read in spelling order, and three-letter tags leave the top
 * byte zero. print and printtail each write part of a line with no newline.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CMessageLparInfo {
	// /////////////////////////////////////////////////////////////////////////////
	// / 定数
	private final static int ACTINHI_ENABLE = 0;
	private final static int ACTINHI_NONE = 1;
	private final static int ACTINHI_INVAL = 2;
	private final static int ACTINHI_MIG = 16;
	// /////////////////////////////////////////////////////////////////////////////
	// / ドーナッツ型データ種別
	public final static int INFOTYPE_LPAR = 'L' | 'P' << 8 | 'A' << 16
			| 'R' << 24;
	public final static int INFOTYPE_HOST = 'H' | 'O' << 8 | 'S' << 16
			| 'T' << 24;
	public final static int INFOTYPE_PCI = 'P' | 'C' << 8 | 'I' << 16;
	public final static int INFOTYPE_NVRM = 'N' | 'V' << 8 | 'R' << 16
			| 'M' << 24;
	public final static int INFOTYPE_CPU = 'C' | 'P' << 8 | 'U' << 16;
	public final static int INFOTYPE_NAME = 'N' | 'A' << 8 | 'M' << 16
			| 'E' << 24;
	public final static int INFOTYPE_DUMMY = 'D' | 'M' << 8 | 'Y' << 16;
	public final static int INFOTYPE_SCPU = 'S' | 'C' << 8 | 'P' << 16
			| 'U' << 24;
	public final static int INFOTYPE_DCPU = 'D' | 'C' << 8 | 'P' << 16
			| 'U' << 24;
	public final static int INFOTYPE_MEM = 'M' | 'E' << 8 | 'M' << 16;
	public final static int INFOTYPE_VNIC = 'V' | 'N' << 8 | 'I' << 16
			| 'C' << 24;
	public final static int INFOTYPE_FIVE = 'F' | 'I' << 8 | 'V' << 16
			| 'E' << 24;
	public final static int INFOTYPE_VNC2 = 'V' | 'N' << 8 | 'C' << 16
			| '2' << 24;
	public final static int INFOTYPE_SPCI = 'S' | 'P' << 8 | 'C' << 16
			| 'I' << 24;
	public final static int INFOTYPE_DPCI = 'D' | 'P' << 8 | 'C' << 16
			| 'I' << 24;

	// /////////////////////////////////////////////////////////////////////////////
	// / メッセージボディ
	public long LparNum;
	public long UUIDLower;
	public long UUIDUpper;
	public long DenyAct;
	public String LparName;

	/**
	 * Four longs plus the name field.
	 */
	public static final int ALLOC_SIZE = 8 * 4 + CNetConst.MAX_LPARNAME_LEN;

	// 標準出力用
	public void print() {
		if (!isDummy()) {
			System.out.print(" LPAR" + LparNum + " NAME=" + LparName + ","
					+ " UUID=" + CConvertName.UUID(UUIDUpper, UUIDLower) + ",");
		} else {
			System.out.print(" LPAR" + LparNum + " (empty),");
		}
	}

	// 標準出力用
	public void printtail() {
		// The long is cast to int. A value of 0 prints MigrationFailed, 1 prints nothing, 2 prints
		// Unknown, and any other value, such as 16, prints MigrationProgress.
		switch ((int) DenyAct) {
		case ACTINHI_ENABLE:
			System.out.print(" MigrationFailed");
			break;
		case ACTINHI_NONE:
			break;
		case ACTINHI_INVAL:
			System.out.print(" Unknown");
			break;
		default:
			System.out.print(" MigrationProgress");
			break;
		}
	}

	/**
	 * A record whose DenyAct equals ACTINHI_NONE is never empty. Otherwise it is empty when the
	 * name is null or its first 32 bytes (or all of a shorter name) are zero.
	 */
	public boolean isDummy() {
		if (DenyAct == ACTINHI_NONE) {
			return false;
		}

		if (LparName != null) {
			// Names become bytes in the platform charset; an empty name or one made only of NUL
			// characters counts as empty.
			byte[] nameBytes = LparName.getBytes();
			for (int i = 0; i < CNetConst.MAX_LPARNAME_LEN && i < nameBytes.length; i++) {
				if (nameBytes[i] != 0) {
					return false;
				}
			}
		}
		return true;
	}

	// 送信用
	public ByteBuffer toByteBuffer() {
		// These zero bytes pad a short or missing name to the fixed field width.
		byte[] tmpByteArray = new byte[CNetConst.MAX_LPARNAME_LEN];
		for (int i = 0; i < CNetConst.MAX_LPARNAME_LEN; i++) {
			tmpByteArray[i] = 0;
		}

		ByteBuffer buf = ByteBuffer.allocate(CMessageLparInfo.ALLOC_SIZE);
		if (buf == null) {
			return null;
		}

		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.position(0);
		buf.putLong(LparNum);
		buf.putLong(UUIDLower);
		buf.putLong(UUIDUpper);
		buf.putLong(DenyAct);

		// The name field is always exactly 32 bytes. A null name gives 32 zeros, "vm01" gives its
		// 4 bytes plus 28 zeros, and a 40-byte name is cut to its first 32.
		byte[] nameBytes = (LparName == null) ? null : LparName.getBytes();
		if (LparName == null) {
			buf.put(tmpByteArray, 0, CNetConst.MAX_LPARNAME_LEN);
		} else if (nameBytes.length < CNetConst.MAX_LPARNAME_LEN) {
			buf.put(nameBytes, 0, nameBytes.length);
			buf.put(tmpByteArray, 0, CNetConst.MAX_LPARNAME_LEN - nameBytes.length);
		} else {
			buf.put(nameBytes, 0, CNetConst.MAX_LPARNAME_LEN);
		}
		// The position is left at 64, the end of the record; CMessageBladeInfo rewinds it before
		// copying.
		return buf;
	}
}
