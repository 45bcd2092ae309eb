/*
 * Parses a command-line array into an optional MMS address, a machine address and an Lpar number,
 * which callers read from the public fields after paser returns 0. Every failing or -v return
 * first runs initMembers, so the fields hold either a complete parse or the unset values. usage
 * prints the accepted syntax and print logs the fields through DebugOut.
 */
package com.elbelio.hvm.mmc;


public class CArgRecovery {


	public String   argMmsAddr;
	public String	argAddr;
	public long    	argLpar;

	public
	CArgRecovery(){
		initMembers();
	}

	private void initMembers(){
		argMmsAddr = null;
		argAddr    = null;
		// The value -1 marks the Lpar number as not given, and the duplicate check for -l depends
		// on it.
		argLpar    = -1;
	}
	public void usage(){
		System.out.println("hvm_recovery_lpar: invalid option");
		System.out.println("[--mms MMS_address] -m machine_ip -l Lpar_number [-v]");
		System.out.println("<Usage> --mms 192.168.1.1 -m 192.168.2.5 -l 11");
	}


	public int paser(String[] argv) {
		initMembers();
		if(null == argv){
			return -1;
		}
		
		for(int ii=0;ii<argv.length;ii++){
			// A -v anywhere ends parsing: values found earlier are discarded and later arguments
			// are never examined.
			if("-v".equals(argv[ii])){
				DebugOut.println("get -v option");
				initMembers();
				return 1;
			}else if( "--debug".equals(argv[ii])){
				continue;
			}else if( "--mms".equals(argv[ii])){
				if(argMmsAddr != null){
					DebugOut.println("LS parsing Failed: -mms (before parsed)");
					initMembers();
					return -1;
				}
				// Advancing ii here consumes the option's value, and the loop increment then moves
				// past it.
				ii++;
				if(ii<argv.length){
					argMmsAddr = argv[ii];
				}else{
					DebugOut.println("LS parsing Failed: -mms (unrecognized tail)");
					initMembers();
					return -1;
				}
			}else if( "-m".equals(argv[ii])){
				if(argAddr != null){
					DebugOut.println("RCV parsing Error: IPAddr is racing");
					initMembers();
					return -1;
				}
				ii++;
				if( ii >= argv.length ){
					DebugOut.println("RCV parsing Error: IPAddr is Overrun");
					initMembers();
					return -1;
				}else{
					// An address is accepted only when CConvertName.IPtoLong gives a non-zero
					// result for it.
					if( CConvertName.IPtoLong(argv[ii]) == 0 ){
						DebugOut.println("RCV parsing Error: Invalid IPAddr");
						initMembers();
						return -1;
					}else{
						argAddr = argv[ii];
					}
				}
			}else if( "-l".equals(argv[ii])){
				if( argLpar != -1 ){
					DebugOut.println("RCV parsing Error: LparNum is racing");
					initMembers();
					return -1;
				}
				ii++;
				if(ii >= argv.length){
					DebugOut.println("RCV parsing Error: Lpar Number is Overrun");
					initMembers();
					return -1;
				}
				try{
					argLpar = Long.parseLong(argv[ii]);
				}catch( Exception NF){
					DebugOut.println("RCV parsing Error: Lpar Number is invalid");
					initMembers();
					return -1;
				}
			}else {
				DebugOut.println("RCV parsing Error: Invalid Option");
				initMembers();
				return -1;
			}
		}
		// The --mms option may be left out, but -m and -l are required. A negative number such as
		// "-5" passes parseLong and is rejected here.
		if((argAddr  == null)||
				(argLpar  < 0)){
			initMembers();
			return -1;
		}
		return 0;
	}

	public void print(){
		DebugOut.println("paserLS.mms_addr > "+ argMmsAddr);
		DebugOut.println("paserLS.addr     > "+ argAddr);
		DebugOut.println("paserLS.lpar     > "+ argLpar);
	}
}
