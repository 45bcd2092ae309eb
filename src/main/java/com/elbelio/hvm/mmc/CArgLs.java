/*
 * Parses the hvm_ls_lpar command line into public fields that callers read after paser returns.
 * paser resets every field first and again on each failure, so a result of -1 (bad input) or 1 (-v
 * seen) leaves the defaults, and only 0 leaves parsed values. -l, --vb and --cpuid may each appear
 * once, and --mms takes the next token. Any other token is the single address argument, which
 * IPSplitName turns into argNetAddr and argNetMask after the loop. usage prints help text and
 * print dumps three fields through DebugOut.
 */
package com.elbelio.hvm.mmc;

public class CArgLs {
	/*-- インスタンスメンバ --*/
	public String	argMmsAddr;		/* MMS address or nullptr */
	public String	argIpAddr;		/* Segment address by IP/ADDR or Name	*/
	public boolean	argLsFlag;		/* -l			*/
	public boolean	argBladeFlag;	/* --vb			*/
	public long		argNetAddr;		/* Netmask network 32bitレンジ ブロックアドレス */
	public long		argNetMask;		/* Netmask netmask 0=not-assinged */
	public boolean	argCpuidFlag;	/* --cpuid*/

	/*--- インスタンスメソッド ---*/
	public CArgLs() { initMembers(); }

	/**
	 * インスタンスメンバ の初期化
	 */
	private void initMembers() {
		argMmsAddr = null;
		argIpAddr = null;
		argLsFlag = false;
		argBladeFlag = false;
		argNetAddr = 0L;
		argNetMask = 0L;
		argCpuidFlag = false;
	}

	/**
	 * 				// 異常時の usage
	 */
	
	public void usage() {
		System.out.println("hvm_ls_lpar: invalid option");
		System.out.println("[--mms MMS_address][-l][--vb][network_address|ip_address][-v][--cpuid]");
		System.out.println("<Usage> --mms 192.168.1.1 -l 192.168.2.0/24");
	}

	/**
	 * paserLS (デバックダンプ)
	 */
	public void print() {
		DebugOut.println("paserLS.mms_addr > " + argMmsAddr);
		DebugOut.println("paserLS.ip_addr  > " + argIpAddr);
		DebugOut.println("paserLS.ls_on    > " + argLsFlag);
	}

	/**
	 * 引数解析
	 */
	public int paser(String[] arg) {
		// Reset first so a second call on the same object keeps nothing from the first one.
		initMembers();
		if (arg == null) {
			return (-1);
		}

		int addrCount = 0;		/* number of address arguments seen (only one allowed) */
		for (int argI = 0; argI < arg.length; argI++) {
			if ("-v".equals(arg[argI])) {
				DebugOut.println("get -v option");
				// -v ends parsing at once; tokens after it are never examined.
				initMembers();
				return (1);
			} else if ("--debug".equals(arg[argI])) {
				// Debug parm ignored.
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
			} else if ("-l".equals(arg[argI])) {
				if (argLsFlag) {
					DebugOut.println("LS parsing Failed: -l (before asserted)");
					initMembers();
					return (-1);
				}
				argLsFlag = true;
			} else if ("--vb".equals(arg[argI]) ) {
				if (argBladeFlag) {
					DebugOut.println("LS parsing Failed: -b (before asserted)");
					initMembers();
					return (-1);
				}
				argBladeFlag = true;
			} else if ("--cpuid".equals(arg[argI]) ) {
				if (argCpuidFlag) {
					DebugOut.println("LS parsing Failed: -b (before asserted)");
					initMembers();
					return (-1);
				}
				argCpuidFlag = true;
			} else {
				// Any unmatched token lands here, even one beginning with "-", so a second such
				// token is an error.
				if (addrCount != 0) {
					DebugOut.println("LS parsing Failed: <noop> is not single.");
					initMembers();
					return (-1);
				}
				argIpAddr = arg[argI];
				addrCount++;
			}
		}

		// netmaskv 登録
		if (argIpAddr != null) {
			long[] xNetData = IPSplitName(argIpAddr);
			// A conversion result of 0 counts as undecodable, the same rule IPSplitName applies.
			if (xNetData == null || xNetData[0] == 0L ) {
				DebugOut.println("LS parsing Failed: <IpAddr> is cannot decoded.");
				initMembers();
				return (-1);
			}
			argNetAddr = xNetData[0];
			argNetMask = xNetData[1];
		}
		return (0);
	}

	/**
	 *  IPver4 に準拠しているか判断  ( /サブネットマスク 含む)
	 */
	private long[] IPSplitName(String sData) {
		if (sData == null) {
			return (null);
		}

		long xData[] = new long[2];
		xData[0] = 0L;
		xData[1] = 0L;

		String[] sList = sData.split("/");
		// A string with no "/" splits into one element; "a/b/c" gives three and is rejected below.
		if (sList.length < 2) {
			// ネットマスク指定なし: 単一アドレス (/32) として扱う
			xData[0] = CConvertName.IPtoLong(sData);
			if (xData[0] == 0L) {
				return (null);
			}
			xData[1] = 32;
		}	else {
			if (sList.length > 2) {
				// 不明な IP形式

				return (null);
			}
			xData[0] = CConvertName.IPtoLong(sList[0]);
			if (xData[0] == 0L) {
				return (null);
			}
			try {
				xData[1] = Long.parseLong(sList[1]);
			} catch (Exception e) {
				return (null);
			}
		}
		return (xData);
	}
}
