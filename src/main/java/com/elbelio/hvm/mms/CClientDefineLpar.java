/*
 * Sends one LPAR-definition request over an MMS connection and decodes the three-long reply into
 * the public fields. Each overload either opens a connection through CClientPlug and delegates, or
 * works on an open CByteStreamWrapper. The body is an 8-byte destination LPAR followed by tagged
 * blocks, each a 4-byte ASCII tag, a 4-byte length and the value. The reply is a header whose
 * Length must be 3, followed by 24 bytes. The two body-building forms differ only in the optional
 * VNC2 block and in masking the ignore flag to one bit.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CByteStreamWrapper;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSHeader;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.net.Socket;
import java.nio.ByteBuffer;

public class CClientDefineLpar extends CClientPlug {
  /**
   * Reply fields are reset at the start of each exchange: LPAR number to 0, reason and extend to
   * -1. A call that fails before the reply body arrives leaves those values, while a server-side
   * failure still stores what the reply carried.
   */
  public long getLparNum;
  public long getReason;
  public long getExtend;
  public CClientDefineLpar(String connectHost,int connectPort) {
    super(connectHost, connectPort);
  }
  public CClientDefineLpar(Socket oneTransport) {
    super(oneTransport);
  }
  public boolean execClient(int defsize,ByteBuffer defdata,ByteBuffer vnc2data,long dstLpar,long cpuGroupID,long allocateMethod,long ignoreCapacity) {
    CByteStreamWrapper oneTransport = createClientConnection();
    // When no connection can be made, the method returns false without touching the reply fields.
    if ( oneTransport==null ) return false;
    return execClient(oneTransport,defsize,defdata,vnc2data,dstLpar,cpuGroupID,allocateMethod,ignoreCapacity);
  }
  public boolean execClient(CByteStreamWrapper oneTransport,int defsize,ByteBuffer defdata,ByteBuffer vnc2data,long dstLpar,long cpuGroupID,long allocateMethod,long ignoreCapacity) {
    getLparNum = 0;
    getReason = -1L;
    getExtend = -1L;
    if ( defdata==null || defsize<=0 ) return false;
    // The size is 64 bytes plus defsize: 8 for dstLpar, 8 for the LPAR tag and length, and 16 each
    // for CPUG, MTHD and IGNR. For defsize 100 that is 164.
    int bodySize = (8+4+4+defsize+4+4+8+4+4+8+4+4+8); // dstLpar + strLPAR + strCPUGroup + strMTHD + strIGNORE
    int vnc2size = 0;
    if ( vnc2data!=null ) {
      // The caller's write position is taken as the VNC2 length, so the buffer must hold its bytes
      // from index 0 up to its position. The block adds 8 header bytes plus that length.
      vnc2size = vnc2data.position();
      bodySize += (4+4+vnc2size);
      DebugOut.println("CClientDefineLpar : VNC2 enable (" + vnc2size + "byte)");
    }
    else {
      DebugOut.println("CClientDefineLpar : VNC2 disable");
    }
    ByteBuffer mmsB = ByteBuffer.allocate(bodySize);
    mmsB.order(CNetConst.NETWORK_BYTE_ORDER);
    CMMSHeader mmsH = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
    mmsH.Request = CMMSHeader.MMT_REQ_CREATE_LPAR;
    // Length counts tagged blocks, not bytes: 4 for LPAR, CPUG, MTHD and IGNR, and 5 when VNC2 is
    // added.
    mmsH.Length = 4;
    if ( vnc2data!=null ) mmsH.Length++;
    ByteBuffer headerB = mmsH.toByteBuffer();
    String strLPAR = "LPAR";
    String strCPUGroup = "CPUG";
    String strMTHD = "MTHD";
    String strIGNORE = "IGNR";
    String strVNC2 = "VNC2";
    if ( headerB==null ) return false;
    try {
      mmsB.position(0);
      mmsB.putLong(dstLpar);
      mmsB.put(strLPAR.getBytes(),0,4);
      mmsB.putInt(defsize);
      defdata.position(0);
      // This copies defdata from 0 to its limit. More bytes than the space left throws
      // BufferOverflowException, which the catch below reports as an invalid length.
      mmsB.put(defdata);
      mmsB.put(strCPUGroup.getBytes(),0,4);
      mmsB.putInt(8);
      // A negative processor group is sent as 0.
      if ( cpuGroupID<0 ) mmsB.putLong(0);
      else mmsB.putLong(cpuGroupID);
      mmsB.put(strMTHD.getBytes(),0,4);
      mmsB.putInt(8);
      mmsB.putLong(allocateMethod);
      mmsB.put(strIGNORE.getBytes(),0,4);
      mmsB.putInt(8);
      // Only the lowest bit of ignoreCapacity is sent.
      mmsB.putLong(ignoreCapacity & 0x01);
      if ( vnc2data!=null ) {
        mmsB.put(strVNC2.getBytes(),0,4);
        mmsB.putInt(vnc2size);
        int fmtposition;
        fmtposition = vnc2data.position();
        vnc2data.position(0);
        // The absolute slice takes exactly vnc2size bytes whatever the position. The position is
        // put back afterwards so the caller's buffer still reports the same length.
        mmsB.put(vnc2data.slice(0, vnc2size));
        vnc2data.position(fmtposition);
      }
    }
    catch(Exception e) {
      DebugOut.println("argument defineInfo is invalid length");
      return false;
    }
    int ret;
    // send returns 0 on success. The header goes first, then the body, and any non-zero result
    // aborts before a reply is read.
    ret = oneTransport.send(headerB);
    if ( ret!=0 ) return false;
    
    ret = oneTransport.send(mmsB);
    if ( ret!=0 ) return false;
    
    ByteBuffer byteHeader = oneTransport.recvForce(CMMSHeader.MMSHEADER_SIZE);
    if ( byteHeader==null ) { DebugOut.println("Cannot Receive Reply-header"); return false; }
    CMMSHeader replyHeader;
    try {
      replyHeader = new CMMSHeader(byteHeader, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
    }
    catch(Exception e) {
      DebugOut.println("Cannot Decode MMSHeader(CClientDefineLpar)");
      return false;
    }
    // Length must be 3, matching the three longs read next; otherwise the body is left unread and
    // the call fails.
    if ( replyHeader.Length!=3 ) { DebugOut.println("Invalid Packet Length"); return false; }
    ByteBuffer replyBuffer = oneTransport.recvForce(24);
    if ( replyBuffer==null ) { DebugOut.println("Cannot Receive MMSBody(CClientDefineLpar)"); return false; }
    replyBuffer.position(0);
    getLparNum = replyBuffer.getLong();
    getReason = replyBuffer.getLong();
    getExtend = replyBuffer.getLong();
    // The body is stored before the error check, so on failure getReason holds the server's reason
    // code, logged in hex with the reply's request code.
    if ( replyHeader.getErrCode()!=CMMSHeader.MMSH_ERRCODE_SUCCEED ) {
      DebugOut.println("LPARDefinition is failure : " + CConvertName.HexLong(replyHeader.Request) );
      DebugOut.println("#REASON : " + CConvertName.HexLong(getReason));
      return false;
    }
    DebugOut.println("MigState : " + getReason + " LPAR#" + getLparNum);
    return true;
  }
  // Older form without the VNC2 block.
  public boolean execClient(int infoLen, ByteBuffer defineInfo, long dstLpar, long cpuGroupID, long allocateMethod, long ignoreCapacity) {
    CByteStreamWrapper s = createClientConnection();
    if (s == null) {
      return false;
    }

    return execClient(s, infoLen, defineInfo, dstLpar, cpuGroupID, allocateMethod, ignoreCapacity);
  }

  /**
   * This is the same exchange as the VNC2 form but with only four blocks, a body size of 64 plus
   * infoLen, and ignoreCapacity sent whole rather than masked to one bit.
   */
  public boolean execClient(CByteStreamWrapper s, int infoLen, ByteBuffer defineInfo, long dstLpar, long cpuGroupID, long allocateMethod, long ignoreCapacity) {
    ByteBuffer buffSend;
    ByteBuffer buffRecv;

    this.getLparNum = 0;
    this.getReason = -1;
    this.getExtend = -1;

    if (defineInfo == null || infoLen <= 0) return false;

    // allocate memory: id + tagged blocks (tag, length, value)
    buffSend = ByteBuffer.allocate((8 + 4 + 4 + infoLen)
                   + (4 + 4 + 8)
                   + (4 + 4 + 8)
                   + (4 + 4 + 8)
                   );
    buffSend.order(CNetConst.NETWORK_BYTE_ORDER);

    CMMSHeader header = new CMMSHeader(CMMSHeader.MMS_PROTOTYPE_F_MMS);
    // set message type
    header.Request = CMMSHeader.MMT_REQ_CREATE_LPAR;
    header.Length = 4;
    ByteBuffer buffHeader = header.toByteBuffer();
    if (buffHeader == null) {
      return false;
    }

    // set LPAR-DEFINITION
    try {
      buffSend.position(0);

      buffSend.putLong(dstLpar);

      // Configuration Data
      buffSend.put("LPAR".getBytes(), 0, 4);
      buffSend.putInt(infoLen);
      defineInfo.position(0);
      buffSend.put(defineInfo);

      // Processor group (negative is sent as 0)
      buffSend.put("CPUG".getBytes(), 0, 4);
      buffSend.putInt(8);
      if (cpuGroupID < 0) {
        buffSend.putLong(0);
      } else {
        buffSend.putLong(cpuGroupID);
      }

      // Allocation method
      buffSend.put("MTHD".getBytes(), 0, 4);
      buffSend.putInt(8);
      buffSend.putLong(allocateMethod);

      // Ignore flags
      buffSend.put("IGNR".getBytes(), 0, 4);
      buffSend.putInt(8);
      buffSend.putLong(ignoreCapacity);
    } catch (Exception e) {
      DebugOut.println("argument defineInfo is invalid length");
      return false;
    }

    // send header
    if (s.send(buffHeader) != 0) return false;

    // send define-info
    if (s.send(buffSend) != 0) return false;

    // read ACK(header)
    buffRecv = s.recvForce(CMMSHeader.MMSHEADER_SIZE);
    if (buffRecv == null) {
      DebugOut.println("Cannot Receive Reply-header");
      return false;
    }

    try {
      header = new CMMSHeader(buffRecv, 0, CMMSHeader.MMS_PROTOTYPE_F_MMS);
    } catch (Exception e) {
      DebugOut.println("Cannot Decode MMSHeader(CClientDefineLpar)");
      return false;
    }

    if (header.Length != 3) {
      DebugOut.println("Invalid Packet Length");
      return false;
    }

    // read ACK(body)
    buffRecv = s.recvForce(24);
    if (buffRecv == null) {
      DebugOut.println("Cannot Receive MMSBody(CClientDefineLpar)");
      return false;
    }

    // parse response data
    buffRecv.position(0);

    this.getLparNum = buffRecv.getLong();
    this.getReason = buffRecv.getLong();
    this.getExtend = buffRecv.getLong();

    if (header.getErrCode() != CMMSHeader.MMSH_ERRCODE_SUCCEED) {
      DebugOut.println("LPARDefinition is failure : " + CConvertName.HexLong(header.Request));
      DebugOut.println("#REASON : " + CConvertName.HexLong(this.getReason));
      return false;
    } else {
      DebugOut.println("MigState : " + this.getReason + " LPAR#" + this.getLparNum);
      return true;
    }
  }
}
