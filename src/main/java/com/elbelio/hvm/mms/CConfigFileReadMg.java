/*
 * Loads management settings from the MMS configuration file once, in the constructor: the access
 * port, the mg VLAN, the mg port and a queue of management addresses. The queue holds every mg_ip
 * value followed by the addresses expanded from each mg_net value. getMgAddr takes from the front
 * and putMgAddr appends to the back, so callers can rotate through the addresses under the
 * object's lock.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CConfigFileReader;
import com.elbelio.hvm.mmc.CConvertName;
import com.elbelio.hvm.mmc.CMMSFilePath;
import com.elbelio.hvm.mmc.CNetConst;
import com.elbelio.hvm.mmc.DebugOut;

import java.util.ArrayList;

public class CConfigFileReadMg {
	private CConfigFileReader CCfgReader;
	private ArrayList<String> mgAddrBank;
	private short getMgVlanID;
	private int getMgPort;
	private int getAccPort;

	public CConfigFileReadMg() {
		CCfgReader = new CConfigFileReader(CMMSFilePath.CONFFILE_MMS_NAME, CMMSFilePath.UNIX_CONFFILE_DIR, CMMSFilePath.WINDOWS_CONFFILE_DIR);
		mgAddrBank = new ArrayList<String>();
		// -1 marks an unset value; getAccPort maps an unset access port to MMS_PORTNUM.
		getMgVlanID = -1;
		getMgPort = -1;
		getAccPort = -1;
		initMgNetList();
	}
	private void initMgNetList(){
		String tempStr;
		DebugOut.println("initMgNetList()");
		if(CCfgReader.open() != 0) return;
		tempStr = CCfgReader.readLine("port");
		if(tempStr != null){
			try{
				getAccPort = Integer.parseInt(tempStr);
			} catch(Exception e) {
				getAccPort = -1;
			}
			// A non-numeric port, or one below 1, falls back to -1.
			if(getAccPort<1) {
				getAccPort = -1;
				tempStr = null;
			}
		}

		DebugOut.println("initMgNetList()-mg_vlan");
		// Each key is searched after a reset, so the search starts again from the beginning of the
		// file.
		if(CCfgReader.reset() != 0) return;
		tempStr = CCfgReader.readLine("mg_vlan");
		// A missing or non-short mg_vlan stops loading here, so the mg port stays -1 and the
		// address queue stays empty.
		if(tempStr == null) {
			CCfgReader.close();
			return;
		}
		try{
			getMgVlanID = Short.parseShort(tempStr);
		} catch(Exception e) {
			CCfgReader.close();
			return;
		}

		DebugOut.println("initMgNetList()-mg_port");
		if(CCfgReader.reset() != 0) return;
		tempStr = CCfgReader.readLine("mg_port");
		if(tempStr != null){
			try {
				getMgPort = Integer.parseInt(tempStr);
			} catch(Exception e) {
				getMgPort = -1;
			}
			if(getMgPort<1) {
				getMgPort = -1;
				tempStr = null;
			}
		}
		if(CCfgReader.reset() != 0) return;
		// readLine is called until it returns null, which collects every mg_ip value in file
		// order.
		do {
			tempStr = CCfgReader.readLine("mg_ip");
			if(tempStr != null) {
				mgAddrBank.add(tempStr);
			}
		} while(tempStr != null);
		if(CCfgReader.reset() != 0) return;
		do {
			tempStr = CCfgReader.readLine("mg_net");
			if(tempStr != null) {
				String tempList[];
				tempList = CConvertName.IPListfromName(tempStr);
				// A value that cannot be expanded is skipped; continue jumps to the while test,
				// and because tempStr is non-null the loop reads the next mg_net line.
				if(tempList == null) continue;
				for(int i=0; i< tempList.length; i++) {
					mgAddrBank.add(tempList[i]);
				}
			}
		} while(tempStr != null);
		CCfgReader.close();
	}
	public synchronized short getMgVlan(){
		return getMgVlanID;
	}
	public synchronized int getMgPort(){
		return getMgPort;
	}
	public synchronized String getMgAddr(){
		String result;
		try{
			// remove(0) throws on an empty list, and that exception is turned into a null result.
			result = mgAddrBank.remove(0);
		} catch(Exception e){
			return null;
		}
		return result;
	}
	public synchronized void putMgAddr(String arg){
		if(arg == null) return;
		mgAddrBank.add(arg);
	}
	public int getAccPort(){
		if(getAccPort == -1) return CNetConst.MMS_PORTNUM;
		return getAccPort;
	}

}
