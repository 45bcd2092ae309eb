/*
 * Entry point for the mg command. It parses arguments with CArgMg and maps the return codes -1, -2
 * and -3 to different usage texts, and 1 to the version; each of these exits with status 1. Any
 * other code connects to MMS through CMMSPlugMg, runs its loop and exits with the loop's result.
 */
package com.elbelio.hvm.mmc;

// mg メイン関数クラス
public class CMMCMainMg {
    
    static public void main( String[] args ) {
	DebugOut.checkArg(args);
	CArgMg CParserMg = new CArgMg();
	int err_code = CParserMg.paser( args );
	if( err_code == -1 ) {
	    DebugOut.println("Parsing Arguments is Failed");
	    CParserMg.usage(); //-help option is set
	    System.exit(1);
	} else if( err_code == -2 ) {
	    DebugOut.println("Parsing Arguments is Failed (Rehearsal)");
	    CParserMg.usageComb();
	    System.exit(1);
	} else if( err_code == -3 ) {
	    DebugOut.println("Parsing Arguments is Failed (PCI BDF option)");
	    CParserMg.usageBDF();
	    System.exit(1);
	} else if( err_code ==  1 ) {
	    COutputLib.printVersion();       //-vers option is set.
	    System.exit(1);
	} else {
	    CParserMg.print();        
	    CMMSPlug PLUG = new CMMSPlugMg( CParserMg );
	    // MMS　:　接続　OPEN 
	    if( PLUG.initSock() != 0 ) {
		DebugOut.println("Connection Refused : on Init Socket to MMS");
		// MMS への接続に失敗した場合、Error コードを返す
		System.exit(1);
	    }
	    int end_ret = PLUG.start();
	    // finalize is called directly so the MMS socket is closed before the process exits.
	    try{ PLUG.finalize(); } catch(Throwable E) { }
	    System.exit( end_ret );
	}
    }
}
