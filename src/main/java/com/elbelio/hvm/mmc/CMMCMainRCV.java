/*
 * Entry point for the recovery command, using CArgRecovery and CMMSPlugRecovery in the same parse,
 * connect, run and exit order as the other commands. Parse code -1 shows usage and 1 shows the
 * version, and both exit with status 1.
 */
package com.elbelio.hvm.mmc;

public class CMMCMainRCV {
    static public void main( String[] args ) {
	DebugOut.checkArg( args );
	CArgRecovery CParserRE = new CArgRecovery();
	int err_code = CParserRE.paser( args );
	if( err_code == -1 ) {
	    DebugOut.println("Parsing Argument is Failure.");
	    CParserRE.usage();       //-help option is set
	    System.exit(1);

	} else if( err_code == 1 ) {
	    COutputLib.printVersion();       //-vers option is set.
	    System.exit(1);
	} else {
	    CParserRE.print();
	    CMMSPlug PLUG = new CMMSPlugRecovery( CParserRE );
	    if( PLUG.initSock() != 0 ) 
	    {
		DebugOut.println("Connection Refused : on Init Socket to MMS");
		System.exit(1);
	    }
	    int end_ret = PLUG.start();
	    try{ PLUG.finalize(); } catch(Throwable E) { }
	    System.exit( end_ret );
	}
    }
}
