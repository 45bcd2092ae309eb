package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

/**
 * One LPAR record as carried between MMC and MMS. toByteBuffer writes it as a fixed 64-byte body.
 */
public class CMessageLparInfo {

  /*----- define -----*/
  private final static int ACTINHI_ENABLE = 0x00000000;
  private final static int ACTINHI_NONE = 0x00000001;
  private final static int ACTINHI_INVAL = 0x00000002;

  private final static int ACTINHI_MIG = 0x00000010;

  /**
   * Each tag puts its first letter in the low byte, so written little-endian the bytes come out in
   * name order: INFOTYPE_LPAR goes out as 'L','P','A','R'. Three-letter tags leave the top byte
   * zero.
   */
  public static final int INFOTYPE_LPAR = 'R' << 24 | 'A' << 16 | 'P' << 8 | 'L'; /* LPAR */
  public static final int INFOTYPE_HOST = 'T' << 24 | 'S' << 16 | 'O' << 8 | 'H'; /* HOST */
  public static final int INFOTYPE_PCI = 'I' << 16 | 'C' << 8 | 'P'; /* PCI */
  public static final int INFOTYPE_NVRM = 'M' << 24 | 'R' << 16 | 'V' << 8 | 'N'; /* NVRM */
  public static final int INFOTYPE_CPU = 'U' << 16 | 'P' << 8 | 'C'; /* CPU */
  public static final int INFOTYPE_NAME = 'E' << 24 | 'M' << 16 | 'A' << 8 | 'N'; /* NAME */
  public static final int INFOTYPE_DUMMY = 'Y' << 16 | 'M' << 8 | 'D'; /* DMY */

  public static final int INFOTYPE_SCPU = 'U' << 24 | 'P' << 16 | 'C' << 8 | 'S'; /* SCPU */
  public static final int INFOTYPE_DCPU = 'U' << 24 | 'P' << 16 | 'C' << 8 | 'D'; /* DCPU */
  public static final int INFOTYPE_MEM = 'M' << 16 | 'E' << 8 | 'M'; /* MEM */
  public static final int INFOTYPE_VNIC = 'C' << 24 | 'I' << 16 | 'N' << 8 | 'V'; /* VNIC */
  public static final int INFOTYPE_FIVE = 'E' << 24 | 'V' << 16 | 'I' << 8 | 'F'; /* FIVE */
  public static final int INFOTYPE_SPCI = 'I' << 24 | 'C' << 16 | 'P' << 8 | 'S'; /* SPCI */
  public static final int INFOTYPE_DPCI = 'I' << 24 | 'C' << 16 | 'P' << 8 | 'D'; /* DPCI */

  /**
   * Four 8-byte fields plus the 32-byte name field: 32 + 32 = 64 bytes.
   */
  public final static int ALLOC_SIZE = 8 * (4) + CNetConst.MAX_LPARNAME_LEN;

  /*----- structure -----*/

  public long LparNum;                                      // partition number
  public long UUIDLower;                                    // lower half of UUID
  public long UUIDUpper;                                    // upper half of UUID
  public String LparName;                                   // LPAR name
  public long DenyAct;                                      // activation inhibit state

  /**
   * Methods
   */

  public void print() {
    if (!isDummy()) {
      System.out.print(" LPAR" + (LparNum) +
          " NAME=" + LparName +
          "," + " UUID=" + CConvertName.UUID(UUIDUpper, UUIDLower) + ",");
    } else {
      System.out.print(" LPAR" + (LparNum) + " (empty),");
    }
  }

  public void printtail() {
    // Only the low 32 bits of DenyAct are switched on. Any value other than 0, 1 or 2 prints
    // MigrationProgress.
    switch ((int) DenyAct) {
      case 0:
        System.out.print(" MigrationFailed");
        break;
      case 1:
        /* do nothing */
        break;
      case 2:
        System.out.print(" Unknown");
        break;
      default:
        System.out.print(" MigrationProgress");
        break;
    }
  }

  /* true if the LPAR slot is empty */
  public boolean isDummy() {
    // A DenyAct of 1 marks the slot occupied whatever the name holds.
    if (DenyAct == ACTINHI_NONE) {
      return false;
    }

    // Otherwise the slot counts as empty when the name is null or its first MAX_LPARNAME_LEN bytes
    // are all zero.
    if (LparName != null) {
      byte[] nameBytes = LparName.getBytes();
      for (int i = 0; i < CNetConst.MAX_LPARNAME_LEN && i < nameBytes.length; i++) {
        if (nameBytes[i] != 0) {
          return false;
        }
      }
    }

    return true;
  }

  /* Class -> ByteBuffer */
  public ByteBuffer toByteBuffer() {

/* fill 0 */
    final int padsize = CNetConst.MAX_LPARNAME_LEN - 0;
    byte pad[] = new byte[padsize];
    for (int i = 0; i < pad.length; i++) {
      pad[i] = 0;
    }

    ByteBuffer byteBuf = ByteBuffer.allocate(ALLOC_SIZE);
    if (byteBuf == null)
      return byteBuf;
    byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
    byteBuf.position(0);

    // This field order is the wire layout and has to stay in step with ALLOC_SIZE.
    byteBuf.putLong(LparNum);
    byteBuf.putLong(UUIDLower);
    byteBuf.putLong(UUIDUpper);
    byteBuf.putLong(DenyAct);
    // The name always fills exactly MAX_LPARNAME_LEN bytes. A null name becomes all zeros, a
    // shorter name is zero-padded and a longer one is cut off.
    if (LparName == null) {
      byteBuf.put(pad, 0, 0 + padsize);
    } else if (LparName.length() < CNetConst.MAX_LPARNAME_LEN) {              // StringType to ByteType if String.length < CNetConst.MAX_LPARNAME_LEN
      byteBuf.put(LparName.getBytes(), 0, LparName.length());
      byteBuf.put(pad, 0, CNetConst.MAX_LPARNAME_LEN - LparName.length());
    } else {
      byteBuf.put(LparName.getBytes(), 0, CNetConst.MAX_LPARNAME_LEN);
    }
    // Position is left at the end (64), so the caller has to flip or rewind before reading.
    return byteBuf;
  }
}
