/*
 * Holds one blade's header values, two CPUID entries and its LPAR records, prints them, and
 * encodes them as one little-endian message. toByteBuffer writes seven header longs, eight CPUID
 * registers, the chassis bytes, then each LPAR record in order. alloc must run before encoding so
 * that LparList holds numLpar records. ChassisID's position is taken as the chassis ID length both
 * in the size sum and in the header.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CMessageBladeInfo {
	// /////////////////////////////////////////////////////////////////////////////
	// / メッセージヘッダ
	private static final int ALLOC_HEAD = 8 * 7;
	public long ShadowIP;
	public long BladeModel;
	/**
	 * Its position, not its limit, is sent as the length and used in the buffer size sum.
	 */
	public ByteBuffer ChassisID;
	public long Slot;
	public long HVVer;
	public long LMVer;
	public long numLpar = 0;
	// /////////////////////////////////////////////////////////////////////////////
	// / メッセージボディ
	public CCpuidList cpuidList;
	public CMessageLparInfo LparList[] = null;

	public CMessageBladeInfo() {
		cpuidList = new CCpuidList();
	}

	public void printHeader() {
		// -----ChassisID生成
		String ChassisIDstr;
		// Decodes the whole backing array with the platform charset, so bytes past the position
		// also appear in the printed ID.
		byte[] byteArray = ChassisID.array();
		ChassisIDstr = new String(byteArray);

		System.out.println("HVM IP=" + CConvertName.IPfromLong(ShadowIP) + ","
				+ " Chassis_ID=\"" + ChassisIDstr + "\","
				+ " Physical_Partition_No=" + Slot + ","
				+ " Model=" + CConvertName.BladeModel(BladeModel) + ","
				+ " MigrationVersion=" + CConvertName.LparMoverVersion(LMVer));
	}

	public void printCpuid() {
		System.out.println(" CPUID0"
				+ " initialEAX=0x" + CConvertName.HexInt(cpuidList.getElem(0).seedEax) + ", "
				+ "EAX=0x" + CConvertName.HexInt(cpuidList.getElem(0).eax)  + ", "
				+ "EBX=0x" + CConvertName.HexInt(cpuidList.getElem(0).ebx)  + ", "
				+ "ECX=0x" + CConvertName.HexInt(cpuidList.getElem(0).ecx)  + ", "
				+ "EDX=0x" + CConvertName.HexInt(cpuidList.getElem(0).edx)
		);

		System.out.println(" CPUID1"
				+ " initialEAX=0x" + CConvertName.HexInt(cpuidList.getElem(1).seedEax) + ", "
				+ "EAX=0x" + CConvertName.HexInt(cpuidList.getElem(1).eax)  + ", "
				+ "EBX=0x" + CConvertName.HexInt(cpuidList.getElem(1).ebx)  + ", "
				+ "ECX=0x" + CConvertName.HexInt(cpuidList.getElem(1).ecx)  + ", "
				+ "EDX=0x" + CConvertName.HexInt(cpuidList.getElem(1).edx)
		);
	}

	public void alloc(int iNum) {
		numLpar = iNum;

		if (iNum == 0) {
			LparList = null;
		}

		LparList = new CMessageLparInfo[iNum];
		for (int i = 0; i < numLpar; i++) {
			LparList[i] = new CMessageLparInfo();
		}
	}

	// 送信用
	public ByteBuffer toByteBuffer() {

		// Example: two LPARs of 64 bytes and a chassis position of 10 give 128 + 56 + 10 + 32 =
		// 226 bytes, where 32 is eight 4-byte CPUID registers.
		int tmp_size = (CMessageLparInfo.ALLOC_SIZE) * (int) numLpar
				+ ALLOC_HEAD + (ChassisID.position()) + (4*4) * 2;//cpuidList.toByteBufferのサイズ;

		ByteBuffer buf = ByteBuffer.allocate(tmp_size);

		if (buf == null) {
			return null;
		}

		buf.order(CNetConst.NETWORK_BYTE_ORDER);
		buf.position(0);
		buf.putLong(ShadowIP);
		buf.putLong(BladeModel);
		buf.putLong(ChassisID.position());
		buf.putLong(Slot);
		buf.putLong(HVVer);
		DebugOut.println(CConvertName.HexLong(HVVer));
		buf.putLong(LMVer);
		DebugOut.println(CConvertName.HexLong(LMVer));
		buf.putLong(numLpar);

		// Only the four result registers of entries 0 and 1 are sent; seedEax is printed but not
		// encoded.
		buf.putInt(cpuidList.getElem(0).eax);
		buf.putInt(cpuidList.getElem(0).ebx);
		buf.putInt(cpuidList.getElem(0).ecx);
		buf.putInt(cpuidList.getElem(0).edx);
		buf.putInt(cpuidList.getElem(1).eax);
		buf.putInt(cpuidList.getElem(1).ebx);
		buf.putInt(cpuidList.getElem(1).ecx);
		buf.putInt(cpuidList.getElem(1).edx);

		// Rewinding makes put copy from byte 0 up to the chassis limit; the saved position is
		// restored so later calls see the same length.
		int tmp_Chassis = ChassisID.position();
		ChassisID.position(0);
		buf.put(ChassisID);
		ChassisID.position(tmp_Chassis);

		for (int i = 0; i < numLpar; i++) {
			ByteBuffer tmp_buf = LparList[i].toByteBuffer();
			if (tmp_buf == null) {
				return null;
			}
			// Each record comes back with its position at its end, so it is rewound before
			// copying; a null record drops the whole message.
			tmp_buf.position(0);
			buf.put(tmp_buf);
		}

		// The position is left after the last byte, so callers must flip or rewind before reading.
		return buf;
	}
}
