package com.elbelio.hvm.mmc;

public class CArgLs {
	public String   argMmsAddr;
	public String   argIpAddr;
	public boolean  argLsFlag;
	public boolean  argBladeFlag;
	public long    	argNetAddr;
	public long		argNetMask;

	public
	CArgLs(){
		initMembers();
	}
	private void initMembers(){
		argMmsAddr = null;
		argIpAddr  = null;
		argLsFlag  = false;
		argBladeFlag = false;
		argNetAddr = 0;
		argNetMask = 0;
	}
	public void usage(){
		System.out.println("hvm_ls_lpar: invalid option");
		System.out.println("[--mms MMS_address][-l][--vb][network_address|ip_address][-v]");
		System.out.println("<Usage> --mms 192.168.1.1 -l 192.168.2.0/24");
	}
	public void print() {
		DebugOut.println("paserLS.mms_addr > "+ argMmsAddr);
		DebugOut.println("paserLS.ip_addr  > "+ argIpAddr);
		DebugOut.println("paserLS.ls_on    > "+ argLsFlag);
	}

	/**
	 * Returns 0 on success, 1 when -v is given and -1 on any error. Every exit other than success
	 * leaves the fields at their initial values.
	 */
	public int paser(String[] argv) {
		initMembers();

		if(null == argv){
			return -1;
		}
		
		int aryCount = 0;

		for(int ii=0;ii<argv.length;ii++){
			// -v ends parsing at once and discards anything parsed before it, wherever it appears.
			if("-v".equals(argv[ii])){
				DebugOut.println("get -v option");
				initMembers();
				return 1;
			}else if("--debug".equals(argv[ii])){
				continue;
			}else if("--mms".equals(argv[ii])){
				if(argMmsAddr != null){
					DebugOut.println("LS parsing Failed: -mms (before parsed)");
					initMembers();
					return -1;
				}
				ii++;
				if(ii<argv.length){
					argMmsAddr = argv[ii];
				}else{
					DebugOut.println("LS parsing Failed: -mms (unrecognized tail)");
					initMembers();
					return -1;
				}
			}else if("-l".equals(argv[ii])){
				if( argLsFlag == true ){
					DebugOut.println("LS parsing Failed: -l (before asserted)");
					initMembers();
					return -1;
				}
				argLsFlag = true;
			}
			else if ("--vb".equals(argv[ii]))
			{
				if (argBladeFlag == true)
				{
					DebugOut.println("LS parsing Failed: -b (before asserted)");
					initMembers();
					return -1;
				}
				argBladeFlag = true;
			}
			else{
				// Any token that is not a known option is taken as the address, so only one such
				// token is allowed.
				if (aryCount != 0)
				{
					DebugOut.println("LS parsing Failed: <noop> is not single.");
					initMembers();
					return -1;
				}
				aryCount++;
				argIpAddr = argv[ii];
			}
		}
		// With no address given, argNetAddr and argNetMask stay 0.
		if(argIpAddr != null){
			long networkParts[] = IPSplitName( argIpAddr );
			
			if((null==networkParts) || (0 == networkParts[0])){
				DebugOut.println("LS parsing Failed: <IpAddr> is cannot decoded.");
				initMembers();
				return -1;
			}
			argNetAddr = networkParts[0];
			argNetMask = networkParts[1];
		}
		return 0;
	}

	// Splits "address[/prefix]" into {address, prefix}; prefix defaults to 32.
	private long[] IPSplitName(String network_name){
		if( network_name == null) return null;

		long[] result = new long[]{0, 0};
		String[] netSep;

		netSep = network_name.split("/");
		if( netSep.length < 2 ){
			result[0] = CConvertName.IPtoLong(network_name);
			if( result[0] == 0) return null;
			result[1] = 32;
		}else if( netSep.length <= 2 ){
			result[0] = CConvertName.IPtoLong(netSep[0]);
			if(result[0] == 0) return null;
			try{
				// Any text that parses as a long is accepted as the prefix.
				result[1] = Long.parseLong(netSep[1]);
			}catch(Exception NF){
				return null;
			}
		}else {
			return null;
		}
		return result;
	}

}
