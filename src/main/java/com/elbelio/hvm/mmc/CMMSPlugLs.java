/*
 * Runs the LPAR listing command: the parsed arguments configure the base class, and the first
 * request asks for the LPAR list.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CMMSPlugLs extends CMMSPlugProc{
	CArgLs CParserLS;
	public CMMSPlugLs(CArgLs CParserLS){
		super(CParserLS.argMmsAddr, CParserLS.argLsFlag, CParserLS.argBladeFlag, CParserLS.argCpuidFlag);
		this.CParserLS = CParserLS;
	}

	protected ByteBuffer createFirstReq(CMMSHeader CMMSH_Send){
		// LPAR情報を取得するためのMESSAGEを作成する
		CParserLS.print();
		// The address and mask are narrowed to int, keeping only their low 32 bits.
		return CRequestForm.createLPARlist(CMMSH_Send, (int)CParserLS.argNetAddr, (int)CParserLS.argNetMask);
	}
}
