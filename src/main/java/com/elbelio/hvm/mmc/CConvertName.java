/*
 * Static helpers turn raw numeric codes and packed bit fields from LPAR migration into readable
 * text, and parse user strings such as times, IPv4 addresses and option names into numbers. No
 * method keeps state, so they can be called in any order. HexInt feeds HexLong, which in turn
 * feeds UUID, ReplyMig and the debug line in LparMoverVersion. IPtoLong and IPfromLong feed the
 * address-list builders. Lookups fall back to a fixed placeholder such as "UNKN" or a default
 * sentence, and the parsers return 0, -1 or null on bad input.
 */
package com.elbelio.hvm.mmc;

public class CConvertName {

	/**
	 * Single-bit masks for bits 0 through 11, values 1 to 2048.
	 */
	public static final int BIT0 = (1 << 0);
	public static final int BIT1 = (1 << 1);
	public static final int BIT2 = (1 << 2);
	public static final int BIT3 = (1 << 3);
	public static final int BIT4 = (1 << 4);
	public static final int BIT5 = (1 << 5);
	public static final int BIT6 = (1 << 6);
	public static final int BIT7 = (1 << 7);
	public static final int BIT8 = (1 <<  8);
	public static final int BIT9 = (1 << 9);
	public static final int BIT10 = (1 << 10);
	public static final int BIT11 = (1 << 11);

	/**
	 * Flags combined by getIgnoreBitmap; each is one bit of a 64-bit mask, with the partition
	 * check in the top bit.
	 */
	public static final long IGBIT_VC = (0x1L << 0);
	public static final long IGBIT_AES = (0x1L << 1);
	public static final long IGBIT_CHECK_PARTITION = (0x1L << 63);

	/**
	 * Model codes matched by BladeModel after it casts its long argument to int.
	 */
	public static final int BLADEMODEL_BS1K = 0;
	public static final int BLADEMODEL_BS2K = 1;
	public static final int BLADEMODEL_BS2KMC = 2;
	public static final int BLADEMODEL_BS3k = 16;
	public static final int BLADEMODEL_BS2K_MP = 73728;
	public static final int BLADEMODEL_BS320_NORM = 800;
	public static final int BLADEMODEL_BS500_NORM = 1280;

	/**
	 * A trailing "m" means the number is already in milliseconds and is returned as is; otherwise
	 * it is read as seconds and multiplied by 1000, so "250m" gives 250 and "3" gives 3000. Null,
	 * a lone "m" or any text Integer.parseInt rejects gives 0.
	 */
	public static int toMsec( String Src)
	{
		int ret = 0;
		if( Src == null ){
			return ret;
		}else if (Src.endsWith("m")){
			// Guards a lone "m", which would otherwise leave an empty string to parse.
			if( Src.length() <= 1 ){
				return ret;
			}
			String tmpSrc =  Src.substring(0, Src.length() - 1);
			try{
				ret=  Integer.parseInt(tmpSrc );
			}catch( Exception e){
				return 0;
			}
		}else{
			try{
				ret =  Integer.parseInt(Src)*1000;
			}catch( Exception e){
				return 0;
			}
		}
		return ret;
	}

	/**
	 * Maps a 32-bit definition type code to a four-letter label, with "UNKN" for any code not
	 * listed.
	 */
	public static String LparDefType(int inType){
		String DefType;

		switch( inType ){
		case 0x004D454D  : DefType = "MEM";  break;
		case 0x00454F49  : DefType = "IOE";  break;
		case 0x00555043  : DefType = "CPU";  break;
		case 0x00464F49  : DefType = "IOF";  break;
		case 0x0043494E  : DefType = "NIC";  break;
		case 0x49435044  : DefType = "DPCI"; break;
		case 0x49435053  : DefType = "SPCI"; break;
		case 0x55504344  : DefType = "DCPU"; break;
		case 0x55504353  : DefType = "SCPU"; break;
		case 0x45564946  : DefType = "FIVE"; break;
		case 0x43444544  : DefType = "DEDC"; break;
		case 0x43494E56  : DefType = "VNIC"; break;
		default          : DefType = "UNKN"; break;
		}
		return DefType;
	}

	public static String LparMoverVersion( long inVer ){
		int[] ver = new int[4];
		String OutVer = "Unknown Version";

		ver[0] = (int)((inVer>>48) & 0xFFFF );
		ver[1] = (int)((inVer>>32) & 0xFFFF );
		ver[2] = (int)((inVer>>16) & 0xFFFF );
		ver[3] = (int)((inVer>>0) & 0xFFFF );

		DebugOut.println("getVersion:"+HexLong(inVer));

		OutVer = Integer.toString( ver[0] ) + "." + Integer.toString( ver[1] ) + "." + 
				 Integer.toString( ver[2] ) + "." + Integer.toString( ver[3] );

		return OutVer;
	}

	/**
	 * Same scheme as LparDefType over a different code set, which adds LPAR, HOST, PCI, NVRM, NAME
	 * and VNC2 and lacks IOE, IOF, NIC, FIVE and DEDC.
	 */
	public static String LparInfoType(int inType){
		String InfoType;

		switch( inType ){
		case 0x00555043  : InfoType = "CPU";  break;
		case 0x004D454D  : InfoType = "MEM";  break;
		case 0x5241504C  : InfoType = "LPAR"; break;
		case 0x54534F48  : InfoType = "HOST"; break;
		case 0x00494350  : InfoType = "PCI";  break;
		case 0x49435044  : InfoType = "DPCI"; break;
		case 0x49435053  : InfoType = "SPCI"; break;
		case 0x55504344  : InfoType = "DCPU"; break;
		case 0x55504353  : InfoType = "SCPU"; break;
		case 0x43494E56  : InfoType = "VNIC"; break;
		case 0x4D52564E  : InfoType = "NVRM"; break;
		case 0x454D414E  : InfoType = "NAME"; break;
		case 0x32434E56  : InfoType = "VNC2"; break;
		default          : InfoType = "UNKN"; break;
		}
		return InfoType;
	}

	/**
	 * Only the low 32 bits are compared; any value without a case keeps the default string.
	 */
	public static String BladeModel(long in)	{
		String	s = "BSX000 Unknown Model";
		switch ((int)in)
		{
		case BLADEMODEL_BS1K		:	s = "BS1000 XEON Model";					break;
		case BLADEMODEL_BS2K		:	s = "BS2000 Normal Model";					break;
		case BLADEMODEL_BS2KMC		:	s = "BS2000 Mission Critical Model";		break;
		case BLADEMODEL_BS2K_MP		:	s = "BS2000 XEON MP Model";					break;
		case BLADEMODEL_BS320_NORM	:	s = "BS320 XEON Model";						break;
		case BLADEMODEL_BS500_NORM	:	s = "BS500 XEON Model";						break;
		}
		return s;
	}

	/**
	 * isDST selects which of two stage tables is used; a value missing from the chosen table is
	 * echoed back inside the default text.
	 */
	public static String StageName(boolean isDST, long in){
		String s = "Unknown Stage (stage "+ in + ")";
		if( isDST ){
			switch( (int)in ){
			case 	0	:	s = "before/after Migration";		break;
			case  16	: 	s = "Deny Lpar Operation";			break;
			case 	32	:	s = "Create LPAR Mover Thread";		break;
			case 	48	:	s = "Create LPAR Mover Thread";		break;
			case 	64	:	s = "Deny Lpar Activation";			break;
			case 	80	:	s = "before Send Device Infomation";break;
			case    85	:	s = "after Send Device States";     break;
			case 	96	:	s = "done Save LPAR Configuration in DST";	break;
			case 	112	:	s = "Delete LPAR Definition";		break;	
			case 	128	:	s = "Cancel Deny LPAR Activation";	break;	
			}
		}else{
			switch( (int)in ){
			case 	0	:	s = "before/after Migration";		break;
			case  16	: 	s = "Request Deny User Operation";	break;
			case 	32	:	s = "Set Denied User Operation";	break;
			case 	48	:	s = "Defined Lpar";					break;
			case 	64	:	s = "Request pre-LPAR Activation";	break;
			case 	80  : 	s = "Transmit is Done";				break;
			case 	96	:	s = "Set Deny LPAR Activation";		break;
			case 	112	:	s = "Delete LPAR Definition in SRC";break;
			case 	128	:	s = "Cancel Deny LPAR Activation";	break;
			}
		}
		return s;
	}

	/**
	 * The leading and trailing spaces let the result sit between the surrounding words, e.g. attr
	 * 1 gives " VirtualConsole "; with bit 0 clear it is a single space.
	 */
	private static String getDefineMismatchAttributes(	int attr ){
		String ret = " ";
		if( (attr & 0x1) != 0L ){
			ret += "VirtualConsole ";
		}
		return ret;
	}

	/**
	 * The low 32 bits hold the stage, and the high 32 bits carry extra data read only by stages 34
	 * and 37. For example (1L << 32) | 34 gives "Warning : Dst-LPAR could not inherit
	 * VirtualConsole from Src-LPAR", and (5L << 32) | 37 gives "Defined Dst-LPAR #5".
	 */
	public static String MMCStageName(long in){
		int mismatchData = (int)((in>>32) & 0xFFFFFFFF );
		int stage = (int)(in & 0xFFFFFFFF );
		String s = "UnDefined";

		switch( stage ){
		case 	0	:	s = "Waiting Migration";		break;
		case  16	:	s = "User/Lpar Operation is Denied";		break;
		case 	32	:	s = "Constructing Dst-LPAR";	break;
		case 	48	:	s = "Initializing Dst-LPAR";		break;
		case 	64	:	s = "Running Data Migration";			break;
		case 	80	:	s = "After Data Migration";	break;
		case 	96	:	s = "Dst-LPAR is Ready";		break;
		case 	112	:	s = "Delete Src-LPAR";	break;
		case 	128	:	s = "User/Lpar Operation is Free";	break;
		case 	34  :	s = "Warning : Dst-LPAR could not inherit" + getDefineMismatchAttributes( mismatchData)
				+ "from Src-LPAR"; break;
		case  37	:	s = "Defined Dst-LPAR #" + (mismatchData);	break;
		}
		return s;
	}

	/**
	 * Bits 28 and up choose the context prefix, and the low 28 bits choose the reason. Codes 0 to
	 * 2 return without the prefix. For example, 0x04010001 shifts to 0 and gives "<On create LPAR>
	 * LPAR is activated", and 0x14010001 gives "<On setting LPAR> LPAR is activated".
	 */
	public static String ReplyMig(long replyStatus){
		
		
		String p = "";

		// The cast keeps bits 28 to 59, so a status with any of bits 32 to 59 set falls to the
		// default prefix, as does a value of 0.
		switch((int)(replyStatus>>28)){
			case	0x01	:	
				p = "<On setting LPAR> "; 
				break;
			case	0x02	:	p = "<On setting PCI> "; break;
			case	0x03	:	p = "<On setting VNIC> "; break;
			case	0x04	:	p = "<On setting SFC> "; break;
			default	 		:	p = "<On create LPAR> "; break;			
		}
		
		// Codes 0 to 2 return before the prefix is used; any unmatched reason is reported with the
		// whole 64-bit status as 16 hex digits.
		switch( (int)replyStatus & 0x0FFFFFFF ){
		case	0x0000	:	return "Connection Refused (MMS)";
		case	0x0001	:	return "Connection Refused (LparMover)";
		case	0x0002	:	return "Abort Request";
		case	0x04010001	:	return (p + "LPAR is activated");
		case	0x04010002	:	return (p + "LPAR is deactivated");
		case	0x04010003	:	return (p + "LPAR was defined by othre user");
		case	0x01040001	:	return (p + "Lacked some LPAR Parameters");
		case	0x01030000	:
		case	0x01040000	:	
			return (p + "Some LPAR Parameters are conflicted");
		case	0x01010000	:	
		case	0x01020000	:	
			return (p + "Some LPAR Parameter is out-of-definitions");

		case	0x08030000	:	return (p + "VNICSysNo must be change to the othre value (non-Zero)");

		case	0x08020000	:	return (p + "Name is Conflicted");
		case	0x08020002	:	return (p + "VLANID is out-of-range");
		case	0x08020003	:	return (p + "LPARSlot is not empty");

		}
		return (p + "Unknown (Reason = (0x" + HexLong(replyStatus) +")");
	}
	
	
	public static long IPtoLong( String szIP ){
		String[] szIPArray;

		if( szIP == null ){
			return 0L;
		}
		// The limit of 4 keeps extra dots in the last piece, so "1.2.3.4.5" leaves "4.5" to fail
		// parseLong rather than yielding a fifth field.
		szIPArray = szIP.split("\\.", 4);	
	
		if( szIPArray.length != 4){
			return 0L;
		}
		
		long longIP = 0L;
		for( int index = 0; index < szIPArray.length; index++ ){
			// Shifting before each OR leaves the first field in bits 24 to 31 after four rounds.
			longIP = longIP << 8;
			try{
				longIP = longIP | Long.parseLong( szIPArray[ index ] );
			}catch( Exception e ){
				return 0L;				
			}
		}
		return longIP;
	}
	
	public static String IPfromLong( long longIP ){
		String szIP = (String.valueOf((longIP>>24) & 0xFFL)
					+ "." + String.valueOf((longIP>>16) & 0xFFL)
					+ "." + String.valueOf((longIP>>8) & 0xFFL)
					+ "." + String.valueOf(longIP & 0xFFL));
		return szIP;
	}
	
	/**
	 * Expects "address/prefix" with exactly one slash; a parse failure or an address that converts
	 * to 0 gives null, otherwise the host list from IPListfromLong.
	 */
	public static String[] IPListfromName( String in_szIP ){
		// format: address/prefix
		String[] IPset = in_szIP.split( "/" );
		if( IPset.length != 2){
			return null;
		}
		try{
			long prefix = Long.parseLong( IPset[ 1 ] );
			long addrs = IPtoLong( IPset[ 0 ] );
			if( addrs == 0L ){
				return null;
			}
			return IPListfromLong( addrs, prefix );
		}catch( Exception e ){
			return null;
		}
	};
	
	
	public static String[] IPListfromLong( long longIP, long prefix ){
		String[] IPArray;
		// Prefixes below 24 are widened to 24, which caps the list at 254 entries; prefixes of 31
		// and above return just the given address.
		if( prefix < 24L ){
			prefix = 24L;
		}else if( prefix >= 31L ){
			IPArray = new String[ 1 ]; 
			IPArray[0] = IPfromLong( longIP );
			return IPArray;
		}
		// 32 - prefix is 2 to 8 here, so mask holds that many one bits, for example 255 for prefix
		// 24.
		long mask =  (1 << (int)(32L - prefix)) - 1;
		longIP = longIP & ( ~0L & ~mask) ;
		// The size leaves out the network and broadcast values, e.g. 256 - 2 = 254 for prefix 24.
		IPArray = new String[ (int)mask + 1 - 2 ];
		
		int index = 0;
		for( long i = 1L; i < mask; i++ ){
			IPArray[ index ] = IPfromLong( longIP + i );
			index++;
		}
		return IPArray;
	}
	

	/**
	 * Pads to exactly eight lowercase hex digits. The loop counts significant nibbles, so 0x1F
	 * counts 2 and gets six leading zeros, giving "0000001f". A negative int sign-extends into
	 * tmp, so the count stops at 8 and no padding is added, matching toHexString's eight digits.
	 */
	public static String HexInt(int in){
		String ret = "";
		long tmp = (long)in;

		// Zero needs its own case because the loop would count no digits, and eight zeros plus
		// toHexString's "0" would give nine characters.
		if( in == 0 ){
			return "00000000";
		}
		int count = 0;
		while( (count < 8) && ( tmp != 0L ) ){
			count++;
			tmp = tmp >> 4;
		}	
		for( int i = 0; i < (8 - count); i++){
			ret = "0" + ret;
		}
		return ret + Integer.toHexString(in);
	}

	/**
	 * Joins the high and low halves, each padded by HexInt, into 16 hex digits.
	 */
	public static String HexLong(long in){
		return (HexInt((int)(in>>32)) + HexInt((int)(in & 0xffffffffL)));
	}

	public static String  UUID(long in0, long in1){
		return( HexLong(in0) + HexLong(in1) );
	}
	
	/**
	 * ignoreCheckPartition sets bit 63, which makes the result negative as a signed long.
	 */
	public static long  getIgnoreBitmap( boolean ignoreVC, boolean ignoreAES, boolean ignoreCheckPartition){
		long igBitmap = 0L;
		if( ignoreVC ){
			igBitmap |= IGBIT_VC;
		}
		if( ignoreAES ){
			igBitmap |= IGBIT_AES;
		}
		if( ignoreCheckPartition ){
			igBitmap |= IGBIT_CHECK_PARTITION;
		}
		return igBitmap;
	}
	
	/**
	 * Exact, case-sensitive match of four method names to 0 to 3; null or any other text gives -1.
	 */
	public static int  optMethodDecode( String szMethod ){
		if( szMethod == null ){
			return -1;
		}
		
		if( "standby".equals( szMethod )){
			return 0;
		}else if( "shutdown".equals( szMethod )){
			return 1;			
		}else if( "active".equals( szMethod )){
			return 2;			
		}else if( "inactive".equals( szMethod )){
			return 3;			
		}
		return -1;
	}
	

	/**
	 * Same pattern for two action names: "rehearsal" is 0, "migration" is 1, and anything else is
	 * -1.
	 */
	public static int  optActionDecode( String szAction ){
		if( szAction == null ){
			return -1;
		}
		
		if( "rehearsal".equals( szAction )){
			return 0;
		}else if( "migration".equals( szAction )){
			return 1;			
		}
		return -1;
	}
	

	private static char getVnicPort( int offset, char basePort){
		return (char)(basePort + offset );
	}
	
	// Maps a VNIC number to its slot/port label (e.g. "1a", "Va", "2c")
	public static String getVnicID( int vnicID){
		String ret = "NaN";
		// Numbers below 1 or above 68 fall through to "NaN".
		if( vnicID <= 0  ){	
			return ret;
		}else if( vnicID <= 12 ){
			vnicID--;
			ret = Integer.toString( (vnicID/2) + 1 ) + getVnicPort( vnicID%2, 'a');
		}else if( vnicID <= 16 ){
			ret = "V" + getVnicPort( (vnicID - 13)%4, 'a');
		}else if( vnicID <= 52 ){
			vnicID = vnicID - 17;
			ret = Integer.toString( (vnicID/6) + 1 ) + getVnicPort( vnicID%6, 'c');
		}else if( vnicID <= 68 ){
			vnicID = vnicID - 53;
			ret = Integer.toString( (vnicID/8) + 1 + 6) + getVnicPort( vnicID%8, 'a');

		}
		return ret;
	}

	/**
	 * Unpacks the bus from bits 8 to 23, the device from bits 3 to 7 and the function from bits 0
	 * to 2: 0x0312 gives bus 3, device 2, function 2, so "03:02.2".
	 */
	public static String getBDFFormat( int in){
		return getBDFFormat( (in>>8) & 0xFFFF, (in>>3) & 0x1F, in & 0x7 );
	}
	
	/**
	 * Bus and device are padded to at least two hex digits; the function is one digit for values 0
	 * to 7.
	 */
	public static String getBDFFormat(  int bus, int dev, int func){
		String s_bus = ( bus<0x10	)? "0" +Integer.toHexString( bus):Integer.toHexString( bus);
		String s_dev = ( dev<0x10	)? "0" +Integer.toHexString( dev):Integer.toHexString( dev);
		return ( s_bus + ":" + s_dev +"." +  Integer.toHexString( func ) );
	}
	
	
	/**
	 * Returns true only when nowVer, read as a major in the high half and a minor in the low half,
	 * is strictly older than comMajor.comMinor. For nowVer 0x0000000100000002 against 1 and 3 the
	 * majors tie and minor 2 < 3, so the result is true; an equal version gives false.
	 */
	public static boolean assertMoverVersion( long nowVer, int comMajor, int comMinor )
	{
		long longComMajor, longComMinor, longNowMajor, longNowMinor;
		// Masking with 0xFFFFFFFFL makes the int arguments compare as unsigned values.
		longComMajor = comMajor & 0xFFFFFFFFL;
		longComMinor = comMinor & 0xFFFFFFFFL;
		longNowMajor = (nowVer>>32) & 0xFFFFFFFFL;
		longNowMinor = nowVer & 0xFFFFFFFFL;
		
		if( longNowMajor > longComMajor ){
			return false;
		}else if( longNowMajor < longComMajor ){
			return true;
		}else if( longNowMinor < longComMinor ){
			return true;
		}else{
			return false;
		}
	}

	
}
