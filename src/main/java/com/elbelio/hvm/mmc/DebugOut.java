package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class DebugOut {

  /* control */
  public static int DEBUG_ENABLE = 0;

  public static void checkArg(String[] args) {
    for (int i = 0; i < args.length; i++) {
      // Any argument starting with --debug turns output on, --debugx included. Nothing here turns
      // it off again.
      if (args[i].startsWith("--debug")) {
        DEBUG_ENABLE = 1;
      }
    }
  }    

  /**
   * Debug methods
   */
  public static void println() {
    if (DebugOut.DEBUG_ENABLE != 1)  return;
    System.err.println();
    System.err.flush();
  }

  public static void println(String str) {
    if (DebugOut.DEBUG_ENABLE != 1)  return;
    System.err.println("<D>" + str);
    System.err.flush();
  }

  public static void print(String str) {
    if (DebugOut.DEBUG_ENABLE != 1)  return;
    System.err.print("<D>" + str);
    System.err.flush();
  }

  public static void flush() {
    if (DebugOut.DEBUG_ENABLE != 1)  return;
    System.err.flush();
  }

  public static void printByteBuffer(String header, ByteBuffer sf, int size) {
    if (DebugOut.DEBUG_ENABLE != 1)  return;
    
    // Reads the backing array from index 0 and ignores position, so the buffer must be
    // array-backed and size no larger than the array.
    byte b[] = sf.array();
    System.err.println("printByteBuffer:" + header + ":" + size);
    for (int i = 0; i<size; i++) {
      // Bytes are sign-extended and not zero-padded: 0x05 prints 5, (byte)0x80 prints ffffff80.
      System.err.print(Integer.toHexString(b[i])+",");
    }
    System.err.println();
  }
    
} /* class */
