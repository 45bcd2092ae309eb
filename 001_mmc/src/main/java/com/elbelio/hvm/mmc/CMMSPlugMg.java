package com.elbelio.hvm.mmc;

import java.nio.ByteBuffer;

// Mg Request MMS　接続クラス（メイン動作を行うクラス）
public class CMMSPlugMg extends CMMSPlugProc {
    CArgMg CParserMg;

    public CMMSPlugMg( CArgMg I_CParserMg ) {
	// The ls and blade flags are always false for migration.
	super(I_CParserMg.argMmsAddr, false, false);
	CParserMg = I_CParserMg;
    }

    // MMS へ送信する :REQ_MSG 
    protected ByteBuffer createFirstReq(CMMSHeader sH) {
	CParserMg.print();
	System.out.println(CParserMg.argMethod 
			   + " Migration / " + CParserMg.argAction);
	System.out.println("(SRC)" + CParserMg.argSrcIp
			   + " LPAR#" + CParserMg.argSrcLpar);
	// A destination LPAR number of zero or less means none was given, so only the destination IP
	// is shown.
	if (CParserMg.argDstLpar <= 0) {
	    System.out.println("(DST)" + CParserMg.argDstIp);
	} else {
	    System.out.println("(DST)" + CParserMg.argDstIp
			       + " LPAR#" + CParserMg.argDstLpar);
	}

	// Source and destination IPs are converted to numbers for the message. The last argument is
	// always 0.
	return
	    CRequestForm.createLPARMig( 
			sH,
			CConvertName.IPtoLong( CParserMg.argSrcIp ),
			CParserMg.argSrcLpar,
			CConvertName.IPtoLong( CParserMg.argDstIp ),
			CParserMg.argDstLpar,
			CParserMg.argMethodVal,
			CParserMg.argMapPci,
			CParserMg.argMapVnic,
			CParserMg.argProcGroup,
			CParserMg.argIgnoreVc,
			((long)0x0));
    }
}
