package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

/**
 * Builds request bodies and fills the shared header. Every request uses protocol type 0xBEEF_0001,
 * and Length counts 8-byte units.
 */
public class CRequestForm {

  /*----- define -----*/
  private final static int MMS_REPLY_LPARLIST = 1;
  private final static int MMS_REPLY_MIGREQ = 2;
  private final static int MMS_REPLY_MIGSTAT = 3;
  private final static int MMS_REPLY_LPARINFO = 4;
  private final static int MMS_REPLY_CANCEL_LPARINHI = 5;
  private final static int MMS_REPLY_CANCEL_USERINHI = 6;
  private final static int MMS_REPLY_RECOVERY = 7;
  private final static int MMS_REPLY_MIGREQ_V2 = 8;

  /**
   * Methods
   */
  /*--- [1] LPAR list request ---*/
  public static ByteBuffer createLPARlist(CMMSHeader header, int tpos, int opt) {
    // Two 4-byte ints make one 8-byte unit.
    ByteBuffer byteBuf = CMMSBody.allocate(4 + 4);
    byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
    byteBuf.putInt(tpos);
    byteBuf.putInt(opt);

    /* fill header */
    header.ProtocolType = 0xBEEF_0001;
    header.Length = 8 / 8;   // in 8-byte units
    header.Request = MMS_REPLY_LPARLIST;

    return byteBuf;
  }

  /*--- [2] LPAR migration request ---*/
  public static ByteBuffer createLPARMig(CMMSHeader header, long partition,
                                         long partlo, long partup, long migopt,
                                         long denyact, CMapperPci pciopt, CMapperVnic vnicopt,
                                         long procgroup, boolean msisetInfo, long targetMemory) {
    long ignorebitmap = CConvertName.getIgnoreBitmap(msisetInfo);
    // Negative options are sent as 0.
    if (migopt <= 0) {
      migopt = 0;
    }

    int bufsize = 5 * 8 + pciopt.reqSizeForByteBuf() + vnicopt.reqSizeForByteBuf();
    // A negative procgroup or targetMemory means "not given". The extra four longs, ending with a
    // zero, are sent only when one of the three is set. The same test sizes the buffer, writes the
    // block and selects MMS_REPLY_MIGREQ_V2, so all three tests must change together or the puts
    // will not match the buffer size.
    if (procgroup >= 0 || ignorebitmap != 0 || targetMemory >= 0) {
      bufsize += 4 * 8;
    }
    ByteBuffer byteBuf = CMMSBody.allocate(bufsize);
    byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
    byteBuf.putLong(partition);
    byteBuf.putLong(partlo);
    byteBuf.putLong(partup);
    byteBuf.putLong(migopt);
    byteBuf.putLong(denyact);

    /* procgroup, msisetInfo, target Memory*/
    if ((procgroup >= 0) || (ignorebitmap != 0) || (targetMemory >= 0)) {
      byteBuf.putLong(procgroup);
      byteBuf.putLong(ignorebitmap);
      byteBuf.putLong(targetMemory);
      byteBuf.putLong(0);
    }

    /*- pci assign data -*/
    ByteBuffer ret = pciopt.getByteBuffer();
    // A missing PCI map or vNIC entry returns null before any header field is set.
    if(ret == null) {
      DebugOut.println("Cannot Create Packet(PCIMap)");
      return null;
    }

    // Rewinding makes put copy the whole PCI block from its start.
    ret.position(0);
    byteBuf.put(ret);
    
    /*- addition vnic assign data start -*/
    byteBuf.putShort((short) vnicopt.getSize());
    // The vNIC part is a short count followed by two shorts per entry. The count is cut to 16
    // bits.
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
    header.ProtocolType = 0xBEEF_0001;
    // Length here is fixed at 4, or 9 for the V2 form, rather than derived from bufsize.
    header.Length = (4 * 8) / 8;   // in 8-byte units
    header.Request = MMS_REPLY_MIGREQ;

    if ((procgroup >= 0) || (ignorebitmap != 0) || (targetMemory >= 0)) {
      header.Length = (8 * 9) / 8;   // in 8-byte units
      header.Request = MMS_REPLY_MIGREQ_V2;
    }

    return byteBuf;
  }

  /*--- [7] LPAR recovery request ---*/
  public static ByteBuffer createLPARRecovery(CMMSHeader header, long partition, long denyact) {
    // partition, then denyact, one 8-byte unit each.
    ByteBuffer byteBuf = CMMSBody.allocate(2 * 8);
    byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
    byteBuf.putLong(partition);
    byteBuf.putLong(denyact);

    /* fill header */
    header.ProtocolType = 0xBEEF_0001;
    header.Length = (2 * 8) / 8;   // in 8-byte units
    header.Request = MMS_REPLY_RECOVERY;
    return byteBuf;
  }
    
  /*--- [3] Migration state Query ---*/
  public static ByteBuffer createLPARMigStat(CMMSHeader header, long partition,
                                             long partlo, long partup) {
    ByteBuffer byteBuf = CMMSBody.allocate(3 * 8);
    byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
    byteBuf.putLong(partition);
    byteBuf.putLong(partlo);
    byteBuf.putLong(partup);

    /* fill header */
    header.ProtocolType = 0xBEEF_0001;
    header.Length = (3 * 8) / 8;   // in 8-byte units
    header.Request = MMS_REPLY_MIGSTAT;

    return byteBuf;
  }

  /*--- [4] LPAR info request ---*/
  public static ByteBuffer createLPARInfo(CMMSHeader header, long tpos, long denyact) {
    ByteBuffer byteBuf = CMMSBody.allocate(2 * 8);
    byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
    byteBuf.putLong(tpos);
    byteBuf.putLong(denyact);

    /* fill header */
    header.ProtocolType = 0xBEEF_0001;
    header.Length = (2 * 8) / 8;   // in 8-byte units
    header.Request = MMS_REPLY_LPARINFO;
    return byteBuf;
  }

  /*--- [5] cancel LPAR inhibit request ---*/
  public static ByteBuffer createCancelLparInhi(CMMSHeader header, long tpos, long denyact) {
    ByteBuffer byteBuf = CMMSBody.allocate(2 * 8);
    byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
    byteBuf.putLong(tpos);
    byteBuf.putLong(denyact);

    /* fill header */
    header.ProtocolType = 0xBEEF_0001;
    header.Length = (2 * 8) / 8;   // in 8-byte units
    header.Request = MMS_REPLY_CANCEL_LPARINHI;
    return byteBuf;
  }

  /*--- [6] cancel user inhibit request ---*/
  public static ByteBuffer createCancelUserInhi(CMMSHeader header, long tpos) {
    ByteBuffer byteBuf = CMMSBody.allocate(1 * 8);
    byteBuf.order(CNetConst.NETWORK_BYTE_ORDER);
    byteBuf.putLong(tpos);

    /* fill header */
    header.ProtocolType = 0xBEEF_0001;
    header.Length = 1 * 8 / 8;   // in 8-byte units
    header.Request = MMS_REPLY_CANCEL_USERINHI;

    return byteBuf;
  }

} /* CRequestForm */
