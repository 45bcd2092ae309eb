/*
 * Requests the configuration of one LPAR by number, keeps each typed block of the reply, then
 * decodes the fixed-layout blocks into numeric and string fields. execClient sends an 8-byte
 * request and checks the reply header's error code and info version. It then reads a 16-byte UUID
 * and Length blocks of (type int, length int, bytes), and calls convert once all of them are read.
 * initBuffers resets every field at the start of a call, with -1 or null meaning the block was
 * absent. isVnicExpansionEnable and isVnicCliV2FeatureEnable inspect the raw LPAR and VNC2 blocks
 * kept by a completed execClient.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CMessageLparInfo;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CClientGetLparInfo extends CClientPlug {
  /**
   * These hold the raw block bodies by reply type. If a type appears twice, only the last body
   * received is kept.
   */
  public ByteBuffer getInfoLpar;
  public ByteBuffer getInfoPci;
  public ByteBuffer getInfoCpu;
  public ByteBuffer getInfoName;
  public ByteBuffer getInfoDummy;
  public ByteBuffer getInfoVnic;
  public ByteBuffer getInfoFive;
  public ByteBuffer getInfoVnc2;
  /**
   * Values decoded by convert; -1 or null means the source block was not in the reply or its count
   * could not be used.
   */
  public long    getUUIDUpper;
  public long    getUUIDLower;
  public short    getShrPci;
  public short    getDedPci;
  public int      getCpuID;
  public int      getShrCpu;
  public int      getDedCpu;
  public int      getMemSize;
  public int      getDenyAct;
  public String getNameStr;
  public int      getNumVnic;
  public int      getNumSfc;
  public int      getSfcBDFList[];
  /**
   * This is the only device type for which isNotCapableCliV1Device returns 0.
   */
  private static final byte VNICDEVICETYPE_PRO1000 = 0x00;
  
  /**
   * Optional log writer. Only the host/port constructor sets it, and every log call checks it for
   * null first.
   */
  private CLogWrite CLogReq = null;
  public CClientGetLparInfo(String host,int port,CLogWrite logWriter) {
    super(host,port);
    CLogReq = logWriter;
    this.initBuffers();
  }
  public CClientGetLparInfo(Socket oneTransport) {
    super(oneTransport);
    this.initBuffers();
  }
  private void initBuffers() {
    getInfoLpar = null;
    getInfoPci = null;
    getInfoCpu = null;
    getInfoName = null;
    getInfoDummy = null;
    getInfoVnic = null;
    getInfoFive = null;
    getInfoVnc2 = null;
    getNameStr = null;
    getSfcBDFList = null;
    getUUIDUpper = -1L;
    getUUIDLower = -1L;
    getShrPci   = -1;
    getDedPci   = -1;
    getCpuID    = -1;
    getShrCpu   = -1;
    getDedCpu   = -1;
    getMemSize  = -1;
    getDenyAct  = -1;
    getNumVnic  = -1;
    getNumSfc   = -1;
  }
  public boolean execClient(long lparid,boolean noRetry) {
    // noRetry, the log writer and the label are passed on to CClientPlug's connection setup. When
    // no connection is made, the method returns false and the fields keep their previous values.
    CByteStreamWrapper oneTransport = createClientConnection(noRetry,CLogReq,"getLparInfo");
    if ( oneTransport==null ) return false;
    return execClient(oneTransport,lparid); 
  }
  public boolean execClient(CByteStreamWrapper oneTransport,long lparid) {
    // Clearing first keeps values from a previous call from surviving a failed one.
    this.initBuffers();
    ByteBuffer mmsB = ByteBuffer.allocate(8);
    mmsB.order(CNetConst.NETWORK_BYTE_ORDER);
    CMMSHeader mmsH = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
    mmsH.Request = CMMSHeader.MMT_REQ_GETLPARINFO;
    mmsH.Length = 1;
    ByteBuffer headerB = mmsH.toByteBuffer();
    mmsB.putLong(lparid);
    int ret;
    ret = oneTransport.send(headerB);
    if ( ret!=0 ) {
      return false;
    }
    ret = oneTransport.send(mmsB);
    if ( ret!=0 ) {
      return false;
    }
    ByteBuffer bodyB;
    ByteBuffer byteHeader = oneTransport.recvForce(CMMSHeader.MMSHEADER_SIZE);
    if ( byteHeader==null ) {
      if ( CLogReq!=null ) CLogReq.println("cannot receive packet in GetLparInfo");
      DebugOut.println("Receive Failure. (socket closed)");
      return false;
    }
    CMMSHeader replyHeader;
    try {
      replyHeader = new CMMSHeader(byteHeader, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
    }
    catch(Exception e) {
      if ( CLogReq!=null ) CLogReq.println("cannot decode packet in GetLparInfo");
      DebugOut.println("Cannot Decode MMSHeader(CClientGetLparInfo)");
      return false;
    }
    // Both SUCCEED and SUCCEED_WITH_VERSION are accepted; any other code fails before the UUID is
    // read.
    if ( replyHeader.getErrCode()!=CMMSHeader.MMSH_ERRCODE_SUCCEED ) {
      if ( replyHeader.getErrCode()!=CMMSHeader.MMSH_ERRCODE_SUCCEED_WITH_VERSION ) {
        if ( CLogReq!=null ) CLogReq.println("request was failed in GetLparInfo");
        DebugOut.println("Request Failure.");
        return false;
      }
    }
    DebugOut.println("the Info-version of reply for request is VER." + replyHeader.getReplyInfoVersion() + "");
    // Only info versions up to 1 are accepted. A newer reply fails with the rest of its data
    // unread.
    if ( replyHeader.getReplyInfoVersion()>1 ) {
      if ( CLogReq!=null ) CLogReq.println("the reply for request is too newer-version for this MMS (ver." + replyHeader.getReplyInfoVersion() + ")");
      DebugOut.println("Request Failure.");
      return false;
    }
    ByteBuffer uuidB = oneTransport.recvForce(16);
    if ( uuidB==null ) {
      if ( CLogReq!=null ) CLogReq.println("cannot decode packet in GetLparInfo");
      DebugOut.println("Receive Failure. (cannot get header)");
      return false;
    }
    uuidB.position(0);
    // The lower half comes first on the wire, then the upper.
    getUUIDLower = uuidB.getLong();
    getUUIDUpper = uuidB.getLong();
    DebugOut.println("Receive blocks (the num of blocks=" + replyHeader.Length + ")");    
    // Here Length counts data blocks, not bytes. Each block is an 8-byte type/length header
    // followed by that many body bytes.
    for ( int i=0; i<(int)replyHeader.Length; i++ ) {
      byteHeader = oneTransport.recvForce(8);
      if ( byteHeader==null ) {
        if ( CLogReq!=null ) CLogReq.println("cannot receive packet in GetLparInfo <Data-Header>");
        DebugOut.println("Receive Failure. (cannot get data-header)");
        return false;
      }
      byteHeader.position(0);
      int typ = byteHeader.getInt();
      int len = byteHeader.getInt();
      DebugOut.println("Configdata:" + CConvertName.LparInfoType(typ) + ":Len=" + len);
      // A negative length fails the call; zero is passed to recvForce as is.
      if ( len<0 ) {
        if ( CLogReq!=null ) CLogReq.println("cannot receive packet in GetLparInfo <Data-Header>");
        DebugOut.println("Receive Failure. (invalid data length)");
        return false;
      }
      bodyB = oneTransport.recvForce(len);
      if ( bodyB==null ) { 
        if ( CLogReq!=null ) CLogReq.println("cannot receive packet in GetLparInfo <Data-Body>");
        DebugOut.println("Receive Failure. (unrecognized data)");
        return false;
      }
      switch(typ) {
        case CMessageLparInfo.INFOTYPE_PCI: DebugOut.println("get bodytype=INFOTYPE_PCI"); getInfoPci = bodyB; break;
        case CMessageLparInfo.INFOTYPE_CPU: DebugOut.println("get bodytype=INFOTYPE_CPU"); getInfoCpu = bodyB; break;
        case CMessageLparInfo.INFOTYPE_NAME: DebugOut.println("get bodytype=INFOTYPE_NAME");getInfoName= bodyB; break;
        case CMessageLparInfo.INFOTYPE_DUMMY: DebugOut.println("get bodytype=INFOTYPE_DUMMY");getInfoDummy = bodyB; break;
        case CMessageLparInfo.INFOTYPE_VNIC: DebugOut.println("get bodytype=INFOTYPE_VNIC");getInfoVnic = bodyB; break;
        case CMessageLparInfo.INFOTYPE_FIVE: DebugOut.println("get bodytype=INFOTYPE_FIVE");getInfoFive = bodyB; break;
        case CMessageLparInfo.INFOTYPE_VNC2: DebugOut.println("get bodytype=INFOTYPE_VNC2");getInfoVnc2 = bodyB; break;
        case CMessageLparInfo.INFOTYPE_LPAR: DebugOut.println("get bodytype=INFOTYPE_LPAR");getInfoLpar = bodyB; break;
        // An unknown type is still read in full before being dropped, which keeps the stream
        // aligned on the next block header.
        default:         DebugOut.println("get bodytype=Other(" + typ + ")"); bodyB = null; break;
      }
    }
    this.convert();
    return true;
  }
  private void convert() { // Converting...
    // The DUMMY block's first int sets getDenyAct, but a CPU block, decoded later, overwrites it
    // with its fifth int; without a CPU block the DUMMY value stays. Any block shorter than the
    // ints read from it throws BufferUnderflowException out of execClient.
    getDenyAct = -1;
    if ( getInfoDummy!=null ) {
      getInfoDummy.position(0);
      getDenyAct = getInfoDummy.getInt();
    }
    if ( getInfoVnic!=null ) {
      getInfoVnic.position(0);
      getNumVnic = getInfoVnic.getInt();
    }
    else {
      getNumVnic = -1;
    }
    if ( getInfoFive!=null ) {
      int numBdf;
      int i;
      getInfoFive.position(0);
      getNumSfc = getInfoFive.getInt();
      numBdf = getInfoFive.getInt();
      // numBdf is checked against the ints left after the two header ints. A 20-byte block leaves
      // 12 bytes, so at most 3 entries. A larger or negative count gives a null list but keeps
      // getNumSfc.
      if ( numBdf<0 || numBdf>getInfoFive.remaining()/4 ) {
        DebugOut.println("invalid SFC list length (" + numBdf + ")");
        getSfcBDFList = null;
      }
      else {
        getSfcBDFList = new int [numBdf];
        for ( i=0; i<numBdf; i++ ) {
          getSfcBDFList[i] = getInfoFive.getInt();
        }
      }
    }
    else {
      getNumSfc = -1;
      getSfcBDFList = null;
    }
    if ( getInfoPci!=null ) {
      getInfoPci.position(0);
      int getVal = getInfoPci.getInt();
      // The high 16 bits are the dedicated count and the low 16 bits the shared count. For
      // example, 0x00020005 gives 2 dedicated and 5 shared.
      getDedPci = (short)(getVal>>16);
      getShrPci = (short)(getVal&0xffff);
      DebugOut.println("get PciNums(D/S) = " + getDedPci + "/" + getShrPci);
    }
    else {
      getDedPci = -1;
      getShrPci = -1;
    }
    if ( getInfoName!=null ) {
      getInfoName.position(0);
      // This decodes the whole backing array with the platform default charset, ignoring position
      // and limit.
      getNameStr = new String(getInfoName.array());
      DebugOut.println("get NAME = " + getNameStr);
    }
    else {
      getNameStr = null;
    }
    if ( getInfoCpu!=null ) {
      getInfoCpu.position(0);
      getCpuID  = getInfoCpu.getInt();
      getShrCpu = getInfoCpu.getInt();
      getDedCpu = getInfoCpu.getInt();
      getMemSize = getInfoCpu.getInt();
      getDenyAct = getInfoCpu.getInt();
      DebugOut.println("get CPUID = " + getCpuID);
      DebugOut.println("get S_CPU = " + getShrCpu);
      DebugOut.println("get D_CPU = " + getDedCpu);
      DebugOut.println("get MEM   = " + getMemSize);
      DebugOut.println("get DENIED= " + getDenyAct);
    }
    else {
      getCpuID  = -1;
      getShrCpu = -1;
      getDedCpu = -1;
      getMemSize = -1;
    }
  }
  public long isVnicExpansionEnable() { // 0: false, otherwise: true
    // Returns 0 when the block is absent or cannot be read, or when nothing is enabled. Otherwise
    // it returns the non-zero value from CInfoVnic, with port dividing taking precedence over
    // expansion.
    if (getInfoLpar == null) return 0;
   
    int oldPos = this.getInfoLpar.position();
    DebugOut.println("oldPos:" + oldPos);

    this.getInfoLpar.position(0); // header check
    
    int magic ;
    int off_alv_virt;
    int off_alv_phys;
    int off_lcl_virt;
    int off_lcl_phys;
    int len_alv_virt;
    int len_alv_phys;
    int len_lcl_virt;
    int len_lcl_phys;
    
    try {
      // The header is nine ints from offset 0: a magic value, four offsets and four lengths. A
      // block under 36 bytes throws here, and the method returns 0 with the position restored.
      magic = this.getInfoLpar.getInt();
      off_alv_virt = this.getInfoLpar.getInt();
      off_alv_phys = this.getInfoLpar.getInt();
      off_lcl_virt = this.getInfoLpar.getInt();
      off_lcl_phys = this.getInfoLpar.getInt();
      len_alv_virt = this.getInfoLpar.getInt();
      len_alv_phys = this.getInfoLpar.getInt();
      len_lcl_virt = this.getInfoLpar.getInt();
      len_lcl_phys = this.getInfoLpar.getInt();
    } catch (Exception e) {
      this.getInfoLpar.position(oldPos);
      return 0L;
    }
    
    DebugOut.println("LPARINFO HEADER:" + magic + "/" + off_alv_virt + "/" + off_alv_phys + "/" + off_lcl_virt + "/"
        + off_lcl_phys + "/" + len_alv_virt + "/" + len_alv_phys + "/" + len_lcl_virt + "/" + len_lcl_phys);
   
    this.getInfoLpar.position(oldPos);  // reset position
    
    CInfoVnic vnic = new CInfoVnic();
    
    // Only the local virtual area, given by its offset and length, is handed to CInfoVnic. A
    // non-zero result means it could not be decoded, and the answer is 0.
    int result = vnic.convert(this.getInfoLpar, off_lcl_virt, len_lcl_virt);
    
    if ( result != 0 ) {
      return 0;
    }
    
    long portSpecified;
    portSpecified = vnic.isVnicPortDividingEnable();
    if ( portSpecified != 0 ) {
      return portSpecified;
    }
    
    long expansion;
    expansion = vnic.isVnicExpansionEnable();
    if ( expansion != 0 ) {
      return expansion;
    }
    
    return 0;
  }
  
  public long isVnicCliV2FeatureEnable()
  {
    // Returns 0 when the VNC2 block is absent, unreadable or not enhanced, and -1 for any device
    // type other than VNICDEVICETYPE_PRO1000. Otherwise it returns CInfoVnc2's non-zero enhance
    // value.
    if (getInfoVnc2 == null) return 0;
     
    int oldPos = this.getInfoVnc2.position();
    DebugOut.println("oldPos:" + oldPos);
    this.getInfoVnc2.position(0); // header check
     
    byte deviceType ;
    byte version ;
   
    try {
      deviceType = this.getInfoVnc2.get();
      version  = this.getInfoVnc2.get();
    } catch (Exception e) {
      this.getInfoVnc2.position(oldPos);
      return 0L;
    }
   
    CInfoVnc2 vnc2 = new CInfoVnc2();
    // convert is called with the position just past the two header bytes, and it receives the
    // version byte read there.
    int result = vnc2.convert(this.getInfoVnc2, version);
   
    if ( result != 0 ) {
      this.getInfoVnc2.position(oldPos);
      return 0;
    }
   
    this.getInfoVnc2.position(oldPos);
   
    long noChange; 
    // The device type is checked only after a successful convert, so an undecodable block returns
    // 0 even for other device types.
    noChange = this.isNotCapableCliV1Device(deviceType);
    if (noChange != 0)
    {
      return -1L;
    }
    long enhance;            
    enhance = vnc2.isVnicPhysPortEnhanceEnable();
    if ( enhance != 0 ) {
      return enhance;
    }
    return 0;
  } 
      
  /**
   * Returns 0 only for VNICDEVICETYPE_PRO1000 and -1 for every other type.
   */
  private long isNotCapableCliV1Device(byte deviceType)
  {
    switch (deviceType) {
    case VNICDEVICETYPE_PRO1000 : {
      return 0L;
    }
    }
    return -1L;
  }




}
