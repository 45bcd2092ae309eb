/*
 * Returns the configured pcim entries one per getAddr call. The file is opened in the constructor
 * and closed once no entry is left, after which every call returns null, as it also does when
 * opening failed.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CConfigFileReader;
import com.elbelio.hvm.mmc.CMMSFilePath;

public class CConfigFileReadPcim {
	private CConfigFileReader CCfgReader;
	private boolean isOpened;

	public CConfigFileReadPcim() {
		isOpened = false;
		CCfgReader = new CConfigFileReader(CMMSFilePath.CONFFILE_MMS_NAME, CMMSFilePath.UNIX_CONFFILE_DIR, CMMSFilePath.WINDOWS_CONFFILE_DIR);
		if( CCfgReader.open() != 0 ) return;
		isOpened = true;
	}

	//getter
	public synchronized String getAddr() {
		if(isOpened == false) return null;
		String result = null;

		result = CCfgReader.readLine("pcim");
		if(result != null) return result;
		isOpened = false;
		CCfgReader.close();
		return null;
	}
}
