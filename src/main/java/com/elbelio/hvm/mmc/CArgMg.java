/*
 * Parses the hvm_mg_lpar command line into public fields for a migration request. Options that
 * take a value consume the next token, and a missing token or bad value resets all fields through
 * initMembers. After the loop, paser requires -s, -l and -d and fills default method and action
 * strings. It then decodes both strings to numbers and enforces the rehearsal combination rule.
 * Results are 0 on success, 1 for -v, -1 for bad input, -2 for a bad method/action combination and
 * -3 for a rejected --pci or --vnic mapping; the three usage methods print help text for these
 * cases.
 */
package com.elbelio.hvm.mmc;

public class CArgMg {
	/*-- インスタンスメンバ --*/
	public String	argMmsAddr;		/* MMS address or nullptr */
	public String	argSrcIp;		/* Src MMS address		*/
	public String	argDstIp;		/* Dst MMS address		*/
	public long		argSrcLpar;		/* Src Lpar ID >=0		*/
	public long		argDstLpar;		/* Dst Lpar ID >=0		*/
	public String	argMethod;		/* Migration Method		*/
	public String	argAction;		/* Migration Action		*/
	public long		argMethodVal;	/* Migration Method		*/
	public long		argActionVal;	/* Migration Action		*/
	public CMapperPci	argMapPci;	/* PCIExpress setting	*/
	public CMapperVnic	argMapVnic;	/* VNIC setting		*/
	public boolean		argIgnoreVc;
	public boolean		argIgnoreAes;
	public boolean		argIgnoreCheckPartition;
	public long			argProcGroup;	/* -1 =none*/

	/*--- インスタンスメソッド ---*/
	public CArgMg() { initMembers(); }

	/**
	 * インスタンスメンバ の初期化
	 */
	private void initMembers() {
		argMmsAddr = null;
		argSrcIp = null;
		argDstIp = null;
		argSrcLpar = -1;
		argDstLpar = -1;
		argMethod = null;
		argAction = null;
		argMethodVal = -1;
		argActionVal = -1;
		// New mapper objects on each reset drop any --pci or --vnic entries gathered before a
		// failure.
		argMapPci = new CMapperPci();
		argMapVnic = new CMapperVnic();
		// -1 means "no processor group"; paser rejects negative input so this sentinel stays
		// unambiguous.
		argProcGroup = -1L;
		argIgnoreVc = false;
		argIgnoreAes = false;
		argIgnoreCheckPartition = false;
	}

	/**
	 * 引数 異常時の usage
	 */
	public void usage() {
		System.out.println("hvm_mg_lpar: invalid option");
		System.out.println("[--mms MMS_address] -s src_address -l src_Lpar_number -d dst_address [--dl dst_Lpar_number] [-m method] [-a action] [--pci src_seg#:src_bus#:src_dev#.src_func#@dst_seg#:dst_bus#:dst_dev#.dst_func#] [--vnic src_port#@dst_port#] [--procgroup ProcessorGroup#] [--ignore-aesni][-v] ");
		System.out.println("method : standby, shutdown, active, inactive");
		System.out.println("action : rehearsal, migration");
		System.out.println("<Usage> --mms 192.168.1.1 -s 192.168.2.5 -l 11 -d 192.168.2.8 -m standby");
		System.out.println("<Usage> -s 192.168.2.5 -l 11 -d 192.168.2.8 --pci 1:2:3.4@1:2:3.5 --vnic 10@5");
	}
	/**
	 * 				// 異常時の usage
	 */
	public void usageBDF() {
		// Text for the -3 result, showing only the --pci and --vnic syntax.
		System.out.println("hvm_mg_lpar: invalid option <DeviceMapping Error>");
		System.out.println("[--pci src_seg#:src_bus#:src_dev#.src_func#@dst_seg#:dst_bus#:dst_dev#.dst_func#]");
		System.out.println("[--vnic src_port#@dst_port#]");
		System.out.println("<Usage> -s 192.168.2.5 -l 11 -d 192.168.2.8 --pci 1:2:3.4@1:2:3.5 --vnic 10@5");
	}
	/**
	 * 				// 異常時の usage
	 */
	public void usageComb() {
		// Text for the -2 result from the rehearsal check at the end of paser.
		System.out.println("hvm_mg_lpar: invalid option <Combination Error>");
		System.out.println("action : rehearsal is only method=migration");
	}


	/**
	 * 引数解析 (hvm_mg_lpar)
	 */
	public int paser(String[] arg) {
		initMembers();
		if (arg == null) {
			return (-1);
		}

		for (int argI = 0; argI < arg.length; argI++) {
			if ("-v".equals(arg[argI])) {
				DebugOut.println("get -v option");
				// -v returns 1 with defaults, even when required options are absent.
				initMembers();
				return (1);
			} else if ("--debug".equals(arg[argI])) {
				// Debug parm ignored.
			} else if ("--ignore-vcempty".equals(arg[argI])) {
				if (argIgnoreVc) {
					DebugOut.println("MG parsing Failed: --ignore-vcempty (before asserted)");
					initMembers();
					return (-1);
				}
				argIgnoreVc = true;
			} else if ("--ignore-aesni".equals(arg[argI])) {
				if (argIgnoreAes) {
					DebugOut.println("MG parsing Failed: --ignore-aes (before asserted)");
					initMembers();
					return (-1);
				}
				argIgnoreAes = true;
			} else if ("--force-skipcheck".equals(arg[argI])) {
				if (argIgnoreCheckPartition) {
					DebugOut.println("MG parsing Failed: --ignore-force-skipcheck (before asserted)");
					initMembers();
					return (-1);
				}
				argIgnoreCheckPartition = true;
			} else if ("--procgroup".equals(arg[argI]) || "--pg".equals(arg[argI]) ) {
				// Because the default is -1, a value of 0 or more means --procgroup or --pg was
				// already given, so repeating either form fails.
				if (argProcGroup >= 0) {
					// ErrorExit
					initMembers();
					return ( -1);
				}
				argI++;
				if (argI >= arg.length) {
					DebugOut.println("MGparsing Error:Overrun ProcGroup");
					initMembers();
					return (-1);
				}
				try {
					argProcGroup = Long.parseLong(arg[argI]);
				} catch (Exception e) {
					DebugOut.println("MGparsing Error:Invalid ProcGroup#");
					initMembers();
					return (-1);
				}
				if (argProcGroup < 0L) {
					DebugOut.println("MGparsing Error:Invalid ProcGroup#");
					initMembers();
					return (-1);
				}
			} else if ("--vnic".equals(arg[argI])) {
				// --vnic and --pci may repeat, and each value is handed to its mapper. A nonzero
				// putArg result yields -3, which lets callers tell mapping errors from plain -1
				// errors.
				argI++;
				if (argI >= arg.length) {
					DebugOut.println("MGparsing Error:Overrun VNIC");
					initMembers();
					return (-1);
				}
				// パラメータ設定
				if (argMapVnic.putArg(arg[argI]) != 0) {
					initMembers();
					return (-3);
				}
			} else if ("--pci".equals(arg[argI])) {
				argI++;
				if (argI >= arg.length ) {
					DebugOut.println("MGparsing Error:Overrun PCI");
					initMembers();
					return ( -1);
				}
				if (argMapPci.putArg(arg[argI]) != 0) {
					initMembers();
					return ( -3);
				}
			} else if ("--mms".equals(arg[argI])) {
				if (argMmsAddr != null) {
					DebugOut.println("LS parsing Failed: -mms (before parsed)");
					initMembers();
					return (-1);
				}
				argI++;
				if (argI >= arg.length ) {
					DebugOut.println("LS parsing Failed: -mms (unrecognized tail)");
					initMembers();
					return (-1);
				}
				argMmsAddr = arg[argI];
			} else if ("-s".equals(arg[argI])) {
				argI++;
				if (argI >= arg.length ) {
					DebugOut.println("MGparsing Error:Overrun SrcIP");
					initMembers();
					return (-1);
				}
				// The address must convert to a nonzero value, but the original string is what
				// gets stored; a repeated -s overwrites the earlier value, and -d below works the
				// same way.
				if (CConvertName.IPtoLong(arg[argI]) == 0) {
					DebugOut.println("MGparsing Error:Invalid SrcIP");
					initMembers();
					return (-1);
				}
				argSrcIp = arg[argI];
			} else if ("-d".equals(arg[argI])) {
				argI++;
				if (argI >= arg.length ) {
					DebugOut.println("MGparsing Error:Overrun DstIP");
					initMembers();
					return (-1);
				}
				if (CConvertName.IPtoLong(arg[argI]) == 0) {
					DebugOut.println("MGparsing Error:Invalid DstIP");
					initMembers();
					return (-1);
				}
				argDstIp = arg[argI];
			} else if ("-l".equals(arg[argI])) {
				argI++;
				if (argI >= arg.length) {
					DebugOut.println("MGparsing Error:Overrun LparNum");
					initMembers();
					return (-1);
				}
				try {
					argSrcLpar = Long.parseLong(arg[argI]);
				} catch (Exception e) {
					DebugOut.println("MGparsing Error:Invalid SrcLparNum");
					initMembers();
					return (-1);
				}
				// Zero, negative and non-numeric LPAR numbers are rejected, so a stored argSrcLpar
				// is at least 1.
				if (argSrcLpar <= 0) {
					DebugOut.println("MGparsing Error:Invalid SrcLparNum");
					initMembers();
					return (-1);
				}
			} else if ("--dl".equals(arg[argI])) {
				argI++;
				if (argI >= arg.length) {
					DebugOut.println("MGparsing Error:Overrun LparNum");
					initMembers();
					return (-1);
				}
				try {
					argDstLpar = Long.parseLong(arg[argI]);
				} catch (Exception e) {
					DebugOut.println("MGparsing Error:Invalid DstLparNum");
					initMembers();
					return (-1);
				}
				if (argDstLpar <= 0) {
					DebugOut.println("MGparsing Error:Invalid DstLparNum");
					initMembers();
					return (-1);
				}
			} else if ("-m".equals(arg[argI])) {
				argI++;
				if (argI >= arg.length ) {
					DebugOut.println("MGparsing Error:Overrun Method");
					initMembers();
					return (-1);
				}
				// Method and action text are checked only after the loop, when they are decoded.
				argMethod = arg[argI];
			} else if ("-a".equals(arg[argI])) {
				argI++;
				if (argI >= arg.length ) {
					DebugOut.println("MGparsing Error:Overrun Action");
					initMembers();
					return (-1);
				}
				argAction = arg[argI];
			} else {
				// Unknown tokens fail here, unlike CArgLs, where a leftover token is taken as the
				// address.
				DebugOut.println("MGparsing Error:Invalid Argument");
				initMembers();
				return (-1);
			}
		}

		// 必須パラメータ確認
		if ((argSrcIp == null) || (argSrcLpar == -1) || (argDstIp == null)) {
			return (-1);
		}

		// オプション設定(method,action)
		if (argMethod == null) {
			// Defaults are filled in before decoding, so a command without -m or -a succeeds only
			// if "standby" and "migration" decode to values other than -1.
			argMethod = "standby";
		}
		if (argAction == null) {
			argAction = "migration";
		}
		// オプション変換 (method)
		argMethodVal = CConvertName.optMethodDecode(argMethod);
		if (argMethodVal == -1) {
			initMembers();
			return (-1);
		}
		// オプション変換 (action)
		argActionVal = CConvertName.optActionDecode(argAction);
		if (argActionVal == -1) {
			initMembers();
			return (-1);
		}
		// Decoded action 0 is the rehearsal case, and it is accepted only with method value 0,
		// which is then replaced by 16. For example, action 0 with method 0 ends with argMethodVal
		// 16, while action 0 with method 2 returns -2.
		if (argActionVal == 0) {
			// リハーサルモード →Migration only 組み合わせの調整
			if (argMethodVal != 0) {
				// Migrationオプション に Rehearsal指定なら Error
				initMembers();
				return (-2);
			}
			argMethodVal = 16;   // MIGRATION
		}
		return (0);
	}

	/**
	 *  デバックダンプ
	 */
	public void print() {
		DebugOut.println("paserMG.mms_addr > " + argMmsAddr);
		DebugOut.println("paserMG.srcip    > " + argSrcIp);
		DebugOut.println("paserMG.srclpar  > " + argSrcLpar);
		DebugOut.println("paserMG.dstlpar  > " + argDstLpar);
		DebugOut.println("paserMG.dstip    > " + argDstIp);
		DebugOut.println("paserMG.method   > " + argMethod);
		DebugOut.println("paserMG.action   > " + argAction);
		// The mappers report entry counts here, not contents.
		DebugOut.println("parseMG.vnicMap  > " + argMapVnic.getSize() + "entry");
		DebugOut.println("parseMG.pciMap   > " + argMapPci.getSize() + "entry");
	}
}
