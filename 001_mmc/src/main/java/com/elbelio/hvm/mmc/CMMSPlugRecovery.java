package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

public class CMMSPlugRecovery extends CMMSPlugProc{
	CArgRecovery CParserRcv;

	/**
	 * constructer
	 */
	public CMMSPlugRecovery(CArgRecovery arg)
	{
		// Both listing flags are false, since they only affect LPAR list output.
		super(arg.argMmsAddr, false, false);
		CParserRcv = arg;
	}

	/**
	 * Create to LparRecovery
	 * @param header
	 */
	@Override
	protected ByteBuffer createFirstReq(CMMSHeader header) {
		return CRequestForm.createLPARRecovery(header,
											   CConvertName.IPtoLong(CParserRcv.argAddr), CParserRcv.argLpar);
	}



}
