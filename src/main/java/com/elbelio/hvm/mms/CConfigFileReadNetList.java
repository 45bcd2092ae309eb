/*
 * Hands out configured addresses one per getNetList call, first each ip entry and then, one by
 * one, the addresses expanded from each net entry. The flags track which phase is active. Once
 * both phases are exhausted, or a reset fails, the file is closed and every later call returns
 * null.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CConfigFileReader;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSFilePath;

public class CConfigFileReadNetList {
	private CConfigFileReader CCfgReader;
	private boolean isOpened;
	private boolean isIpList;
	private boolean isNetList;

	private String[] netAddrBank;
	private int netAddrBankIndex;

	public CConfigFileReadNetList() {
		isIpList = true;
		isNetList = true;
		isOpened = false;
		netAddrBank = null;
		CCfgReader = new CConfigFileReader(CMMSFilePath.CONFFILE_MMS_NAME, CMMSFilePath.UNIX_CONFFILE_DIR, CMMSFilePath.WINDOWS_CONFFILE_DIR);
		if( CCfgReader.open() != 0 ) return;
		isOpened = true;
	}

	//getter
	public synchronized String getNetList() {
		if(isOpened == false) return null;
		String result = null;
		// When the ip entries run out, reset rewinds the file so the net phase searches from the
		// beginning.
		if (isIpList) {
			result = CCfgReader.readLine("ip");
			if(result != null) return result;
			isIpList = false;
			if(CCfgReader.reset() != 0){
				isOpened = false;
				return null;
			}
		}
		while (isNetList) {
			// netAddrBank holds the current net entry's expansion; for example, an entry expanding
			// to three addresses serves three calls, and then the bank is cleared so the next call
			// reads the next net line.
			if (netAddrBank != null) {
				result = netAddrBank[netAddrBankIndex];
				netAddrBankIndex ++;
				if(netAddrBankIndex >= netAddrBank.length) netAddrBank = null;
				return result;
			}
			result = CCfgReader.readLine("net");
			if(result == null) {
				CCfgReader.close();
				isOpened = false;
				isNetList = false;
				return null;
			}
			netAddrBank = CConvertName.IPListfromName(result);
			// A name that cannot be expanded leaves the bank null, so the loop moves on to the
			// next net line.
			if(netAddrBank != null) {
				netAddrBankIndex = 0;
			}
		}
		if (!(isIpList || isNetList)) {
			CCfgReader.close();
			isOpened = false;
		}
		return null;
	}
}
