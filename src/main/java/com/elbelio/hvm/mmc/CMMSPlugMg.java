/*
 * Runs the migration command by building an LPAR migration request from parsed arguments, after
 * printing a short summary of the source and destination.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CMMSPlugMg extends CMMSPlugProc{
	CArgMg CParserMg;
	public CMMSPlugMg(CArgMg CParserMg){
		// The three flags passed to the base constructor are fixed to false for this command.
		super(CParserMg.argMmsAddr, false, false, false);
		this.CParserMg = CParserMg;
	}

	protected ByteBuffer createFirstReq(CMMSHeader CMMSH_Send){
		// migration request を送信するために向けの命令MESSAGEを作成する
		CParserMg.print();// for debug
		System.out.println(CParserMg.argMethod + " Migration / " + CParserMg.argAction);
		System.out.println("(SRC)" + CParserMg.argSrcIp + " LPAR#" + CParserMg.argSrcLpar);
		// A destination LPAR number of zero or below is left out of the printed summary.
		if(CParserMg.argDstLpar <= 0){
			System.out.println("(DST)" + CParserMg.argDstIp);
		}else{
			System.out.println("(DST)" + CParserMg.argDstIp + " LPAR#" + CParserMg.argDstLpar);
		}
		// The source and destination IP strings are converted with IPtoLong before being packed
		// with the method and option arguments.
		return CRequestForm.createLPARMig(CMMSH_Send,
									CConvertName.IPtoLong(CParserMg.argSrcIp), CParserMg.argSrcLpar,
									CConvertName.IPtoLong(CParserMg.argDstIp), CParserMg.argDstLpar,
									CParserMg.argMethodVal, CParserMg.argMapPci, CParserMg.argMapVnic, CParserMg.argProcGroup,
									CParserMg.argIgnoreVc, 0L, CParserMg.argIgnoreAes, CParserMg.argIgnoreCheckPartition);
	}
}
