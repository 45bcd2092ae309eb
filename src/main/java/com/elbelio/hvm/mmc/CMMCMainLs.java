package com.elbelio.hvm.mmc;

// ls メイン関数クラス
public class CMMCMainLs {
 /**
  * Exits with 1 on a parse failure, on the version option and on a connection failure. Otherwise
  * the exit code is the value from start().
  */
 static public void main(String[] args) {
  DebugOut.checkArg(args);
  CArgLs CParserLS = new CArgLs();
  int err_code = CParserLS.paser(args);
  if (err_code == -1) {
   DebugOut.println("Parsing Arguments is Failed");
   CParserLS.usage(); // -help option is set
   System.exit(1);
  } else if (err_code == 1) {
   COutputLib.printVersion(); // -vers option is set.
   System.exit(1);
  } else {
   CParserLS.print();
   CMMSPlug PLUG = new CMMSPlugLs(CParserLS);
   if (PLUG.initSock() != 0) {
    // initSock has already printed the connection-refused line.
    DebugOut.println("Connection Refused : on Init Socket to MMS");
    System.exit(1);
   }
   int end_ret = PLUG.start();
   try {
    // Any Throwable from closing is ignored, so the exit code always comes from start().
    PLUG.finalize();
   } catch (Throwable E) {
   }
   System.exit(end_ret);
  }
 }
}
