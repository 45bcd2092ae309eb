/*
 * Runs the recovery command, sending one request built from the target address, converted with
 * IPtoLong, and its LPAR number.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CMMSPlugRecovery extends CMMSPlugProc{
	CArgRecovery CParserRcv;
	public CMMSPlugRecovery(CArgRecovery CParserRcv){
		super(CParserRcv.argMmsAddr, false, false, false);
		this.CParserRcv = CParserRcv;
	}

	protected ByteBuffer createFirstReq(CMMSHeader CMMSH_Send){
		return CRequestForm.createLPARRecovery(CMMSH_Send,
									CConvertName.IPtoLong(CParserRcv.argAddr), CParserRcv.argLpar);
	}
}
