package com.elbelio.hvm.mmc;

public class CArgMg {
	

	public String           	argMmsAddr;
	public String				argSrcIp;
	public String               argDstIp;
	public long    	            argSrcLpar;
	public long    	            argDstLpar;
	public String   	        argMethod;
	public String   	        argAction;
	public long					argMethodVal;
	public long					argActionVal;
	
	public CMapperPci           argMapPci;
	public CMapperVnic          argMapVnic;
	public boolean				argIgnoreVc;
	public long					argProcGroup;

	public
	CArgMg(){
		initMembers();
	}
	private void initMembers(){
		argMmsAddr  = null;
		argSrcIp    = null;
		argDstIp	= null;
		argSrcLpar  = -1;
		argDstLpar	= -1;
		argMethod   = null;
		argAction	= null;
		argMethodVal= -1;
		argActionVal= -1;
			
		// New mappers are created on every reset, so mappings collected before a failure are
		// dropped along with the other fields.
		argMapPci   = new CMapperPci();
		argMapVnic  = new CMapperVnic();
		argProcGroup= -1;
		argIgnoreVc = false;
	}
	public void usage(){
		System.out.println("hvm_mg_lpar: invalid option");
		System.out.println("[--mms MMS_address] -s src_address -l src_Lpar_number -d dst_address"
				+" [--dl dst_Lpar_number] [-m method] [-a action]"
				+" [--pci src_seg#:src_bus#:src_dev#.src_func#@dst_seg#:dst_bus#:dst_dev#.dst_func#]"
				+" [--vnic src_port#@dst_port#] [--procgroup ProcessorGroup#] [-v] ");
		System.out.println("method : standby, shutdown, active, inactive");
		System.out.println("action : rehearsal, migration");
		System.out.println("<Usage> --mms 192.168.1.1 -s 192.168.2.5 -l 11 -d 192.168.2.8 -m standby");
		System.out.println("<Usage> -s 192.168.2.5 -l 11 -d 192.168.2.8 --pci 1:2:3.4@1:2:3.5 --vnic 10@5");
	}
	public void usageBDF(){
		System.out.println("hvm_mg_lpar: invalid option <DeviceMapping Error>");
		System.out.println("[--pci src_seg#:src_bus#:src_dev#.src_func#@dst_seg#:dst_bus#:dst_dev#.dst_func#]");
		System.out.println("[--vnic src_port#@dst_port#]");
		System.out.println("<Usage> -s 192.168.2.5 -l 11 -d 192.168.2.8 --pci 1:2:3.4@1:2:3.5 --vnic 10@5");
	}
	public void usageComb(){
		System.out.println("hvm_mg_lpar: invalid option <Combination Error>");
		System.out.println("action : rehearsal is only method=migration");
	}
	/**
	 * Returns 0 on success, 1 for -v, -1 for a bad or missing option, -2 when the action is
	 * allowed only with another method, and -3 when a --pci or --vnic value is refused by its
	 * mapper.
	 */
	public int paser(String[] argv) {
		initMembers();
		if(null == argv){
			return -1;
		}
		// -s, -d, -l, --dl, -m and -a may be repeated, and the last value wins. --procgroup, --pg
		// and --ignore-vcempty may appear only once.
		for(int ii=0;ii<argv.length;ii++){
			if("-v".equals(argv[ii])){
				DebugOut.println("get -v option");
				initMembers();
				return 1;
			}else if("--debug".equals(argv[ii])){
				continue;
			}else if("--ignore-vcempty".equals(argv[ii])){
				if( argIgnoreVc == true){
					DebugOut.println("MG parsing Failed: --ignore-vcempty (before asserted)");
					initMembers();
					return -1;
				}
				argIgnoreVc = true;
			}else if("--procgroup".equals(argv[ii]) || "--pg".equals(argv[ii])){
				// A non-negative value means --procgroup or --pg was already given. A second one
				// fails without a log line.
				if( argProcGroup >=0 ){
					initMembers();
					return -1;
				}
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun ProcGroup");
					initMembers();
					return -1;
				}else{
					try{
						argProcGroup = Long.parseLong(argv[ii]);
					}catch(Exception NF ){
						DebugOut.println("MGparsing Error:Invalid ProcGroup#");
						initMembers();
						return -1;
					}
				}
				if(argProcGroup < 0){
					DebugOut.println("MGparsing Error:Invalid ProcGroup#");
					initMembers();
					return -1;
				}
			}else if("--vnic".equals(argv[ii])){
				// --vnic and --pci may be repeated. Each value goes to the mapper's putArg, and
				// any non-zero result fails the whole parse.
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun VNIC");
					initMembers();
					return -1;
				}else{
					if(argMapVnic.putArg(argv[ii]) != 0){
						initMembers();
						return -3;
					}
				}
			}else if("--pci".equals(argv[ii])){
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun PCI");
					initMembers();
					return -1;
				}else{
					if(argMapPci.putArg(argv[ii]) != 0){
						initMembers();
						return -3;
					}
				}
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
			}else if("-s".equals(argv[ii])){
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun SrcIP");
					initMembers();
					return -1;
				}else{
					// IPtoLong returning 0 is taken to mean the address could not be read. The
					// original text, not the number, is kept.
					if(0==CConvertName.IPtoLong(argv[ii])){
						DebugOut.println("MGparsing Error:Invalid SrcIP");
						initMembers();
						return -1;
					}else{
						argSrcIp = argv[ii];
					}
				}
			}else if("-d".equals(argv[ii])){
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun DstIP");
					initMembers();
					return -1;
				}else{
					if(0==CConvertName.IPtoLong(argv[ii])){
						DebugOut.println("MGparsing Error:Invalid DstIP");
						initMembers();
						return -1;
					}else{
						argDstIp = argv[ii];
					}
				}
			}else if("-l".equals(argv[ii])){
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun LparNum");
					initMembers();
					return -1;
				}else{
					try{
						argSrcLpar = Long.parseLong(argv[ii]);
					} catch(Exception NF){
						DebugOut.println("MGparsing Error:Invalid SrcLparNum");
						initMembers();
						return -1;
					}
					// Zero and negative LPAR numbers are rejected, so -1 can mark "not given"
					// below.
					if(argSrcLpar <= 0){
						DebugOut.println("MGparsing Error:Invalid SrcLparNum");
						initMembers();
						return -1;
					}
				}
			}else if("--dl".equals(argv[ii])){
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun LparNum");
					initMembers();
					return -1;
				}else{
					try{
						argDstLpar = Long.parseLong(argv[ii]);
					} catch(Exception NF){
						DebugOut.println("MGparsing Error:Invalid DstLparNum");
						initMembers();
						return -1;
					}
					if(argDstLpar <= 0 ){
						DebugOut.println("MGparsing Error:Invalid DstLparNum");
						initMembers();
						return -1;
					}
				}
			}else if("-m".equals(argv[ii])){
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun Method");
					initMembers();
					return -1;
				}else{
					argMethod = argv[ii];
				}
			}else if("-a".equals(argv[ii])){
				ii++;
				if(ii>=argv.length){
					DebugOut.println("MGparsing Error:Overrun Action");
					initMembers();
					return -1;
				}else{
					argAction = argv[ii];
				}
			}else{
				// Unknown tokens fail here, whereas CArgLs takes them as the address.
				DebugOut.println("MGparsing Error:Invalid Argument");
				initMembers();
				return -1;
			}
		}
		// -s, -l and -d are required, while --dl may stay -1.
		if((argSrcIp  ==null)
				||(argSrcLpar==-1)
				||(argDstIp   ==null))
		{
			return -1;
		}
		// Defaults apply only when the option is absent. Names are checked only after all tokens
		// are read, so a bad -m fails even if it comes before -v is reached.
		if(argMethod==null){
			argMethod="standby";
		}
		if(argAction==null){
			argAction="migration";
		}
		// The decoders return -1 for a name they do not know.
		argMethodVal= CConvertName.optMethodDecode(argMethod);
		if(argMethodVal ==-1){
			initMembers();
			return -1;
		}
		argActionVal= CConvertName.optActionDecode(argAction);
		if(argActionVal ==-1){
			initMembers();
			return -1;
		}
		// Action 0 is only allowed with method 0, which is then replaced by 16.
		if(argActionVal==0){
			if(argMethodVal!=0){
				initMembers();
				return -2;
			}
			argMethodVal=16;
		}
		
		return 0;
	}

	public void print(){
		DebugOut.println("paserMG.mms_addr > "+ argMmsAddr);
		DebugOut.println("paserMG.srcip    > "+ argSrcIp);
		DebugOut.println("paserMG.srclpar  > "+ argSrcLpar);
		DebugOut.println("paserMG.dstlpar  > "+ argDstLpar);
		DebugOut.println("paserMG.dstip    > "+ argDstIp);
		DebugOut.println("paserMG.method   > "+ argMethod);
		DebugOut.println("paserMG.action   > "+ argAction);
		DebugOut.println("parseMG.vnicMap  > "+ argMapVnic.getSize()+"entry");
		DebugOut.println("parseMG.pciMap   > "+ argMapPci.getSize()+"entry");
	}
	
}
