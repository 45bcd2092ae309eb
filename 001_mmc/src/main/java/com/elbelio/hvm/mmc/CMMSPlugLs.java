package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

// LS Request 用 MMS　接続クラス（メイン動作を行うクラス）
public class CMMSPlugLs extends CMMSPlugProc {
    CArgLs CParserLS;

    /**
     * The ls and blade flags go to the base class; the parser is kept for building the request.
     */
    public CMMSPlugLs( CArgLs I_CParserLS ) {
	super(I_CParserLS.argMmsAddr, I_CParserLS.argLsFlag, I_CParserLS.argBladeFlag);
	CParserLS = I_CParserLS;
    }

    // MMS へ送信する :REQ_MSG 
    protected ByteBuffer createFirstReq(CMMSHeader sH) {
	CParserLS.print();
	return
	    CRequestForm.createLPARlist( sH,
					 (int)CParserLS.argNetAddr,
					 (int)CParserLS.argNetMask);
    }
}
