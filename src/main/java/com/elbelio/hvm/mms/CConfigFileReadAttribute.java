/*
 * Resolves the listen timeout and the bind address from the command line and the MMS configuration
 * file. checkArg must run before getTimeout or getSleeptime, because it fills the static timeout
 * fields those read. A nonzero --timeout argument wins, and only without one is blade_timeout read
 * from the file. The constructor reads bind_ip once.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CConfigFileReader;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSFilePath;
import com.elbelio.hvm.mmc.CNetConst;

public class CConfigFileReadAttribute {
	private CConfigFileReader CCfgReader;
	private String getBindIp;
	public static int forceTimeout;
	public static int conffileTimeout;

	public static void checkArg(String []args){
		 int iCount;
	   	 forceTimeout = 0;
	   	 conffileTimeout = 0;
	   	 for (iCount = 0;iCount< args.length ;iCount++){
	   		 // startsWith matches any argument beginning with "--timeout"; the value is the next
	   		 // argument, a later occurrence overrides an earlier one, and a missing value returns
	   		 // with both timeouts zero.
	   		 if(args[iCount].startsWith( "--timeout")){
	   			 iCount++; if (iCount >= args.length) return;
	   			 forceTimeout = CConvertName.toMsec(args[iCount]);
	   			 continue;
	   		 }
	   	 }
	   	 if(forceTimeout != 0){
	   		 //prioryty 1&2
	   		 return;
	   	 }
	   	 CConfigFileReader fileReader;
	   	 fileReader = new CConfigFileReader(CMMSFilePath.CONFFILE_MMS_NAME, CMMSFilePath.UNIX_CONFFILE_DIR, CMMSFilePath.WINDOWS_CONFFILE_DIR);
	   	 if(fileReader.open() != 0) return;
	   	 conffileTimeout = CConvertName.toMsec(fileReader.readLine("blade_timeout"));
	   	 fileReader.close();
	 }

	public CConfigFileReadAttribute() {
		CCfgReader = new CConfigFileReader(CMMSFilePath.CONFFILE_MMS_NAME, CMMSFilePath.UNIX_CONFFILE_DIR, CMMSFilePath.WINDOWS_CONFFILE_DIR);
		getBindIp = null;
		initMgAttribute();
	}
	private void initMgAttribute(){
		if(CCfgReader.open() != 0) return;
		getBindIp = CCfgReader.readLine("bind_ip");
		CCfgReader.close();
	}
	public synchronized String getBindAddr(){
		return getBindIp;
	}
	/**
	 * Picks forceTimeout, else conffileTimeout, else 200, then clamps the result to the blade
	 * minimum and maximum listen timeouts.
	 */
	private static int getAllTimeout(){
		int timeout = 200;
		//prioryty 1&2
		if(forceTimeout >0 ){
			timeout = forceTimeout;
		} else 	if (conffileTimeout>0){
			timeout = conffileTimeout;
		}

		// minLimit
		if (timeout < CNetConst.NETPARAM_BLADE_MIN_LISTEN_TIMEOUT) timeout = CNetConst.NETPARAM_BLADE_MIN_LISTEN_TIMEOUT;

		// maxLimit
		if (timeout > CNetConst.NETPARAM_BLADE_MAX_LISTEN_TIMEOUT) timeout = CNetConst.NETPARAM_BLADE_MAX_LISTEN_TIMEOUT;

		return timeout;
	}
	public static int getTimeout(){
		int timeout = getAllTimeout();
		// Example: a resolved 12000 gives the TCP default timeout here and (12000-9000)/2 = 1500
		// from getSleeptime; 6000 gives 2000 here and 0 sleep.
		if (timeout > 9000)
			return CNetConst.NETPARAM_TCPIP_DEFAULT_TIMEOUT;
		else
			return timeout / 3;
	}
	public static int getSleeptime(){
		int timeout = getAllTimeout();
		if (timeout > 9000)
			return (timeout - 9000) / 2;
		else
			return  0;
	}
}
