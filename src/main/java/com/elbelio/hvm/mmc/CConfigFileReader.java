/*
 * Builds a config file path by joining a directory prefix chosen from the OS name to a file name,
 * opens the file on demand and scans its lines for "key:" prefixes. open must succeed before
 * readLine(typeName) returns anything. Reads only move forward, so a caller looking up keys out of
 * file order calls reset to start again from the top.
 */
package com.elbelio.hvm.mmc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class CConfigFileReader {
	private boolean envOSTypeisWin;
	private String pathConfFile;
	
    BufferedReader confBR;
	FileReader confFR;
	boolean confExist = false;
	
	public 
	CConfigFileReader(String fileName,String unixPath,String winPath) {
		confBR = null;
		confFR = null;
		initFilePath(fileName,unixPath,winPath);
	}
	
	private void initFilePath(String fileName,String unixPath,String winPath){
		String envOSName = System.getProperty("os.name");
		String envOSArch = System.getProperty("os.arch");
		String envOSVersion = System.getProperty("os.version");
		String pf = envOSName + "/" + envOSArch + "/" + envOSVersion;
		
		// Since pf starts with os.name, only the OS name decides this check, and only three
		// capitalisations of "windows" match.
		if (pf.startsWith("WINDOWS")||(pf.startsWith("Windows"))||(pf.startsWith("windows")))	{
			envOSTypeisWin = true;
		}else{
			envOSTypeisWin = false;
		}
	
		if(isWindows()){
			// Strings are joined with no separator added, so the prefix must end with one: "conf/"
			// and "a.cfg" give "conf/a.cfg".
			pathConfFile = winPath + fileName ;
		}else{
			pathConfFile = unixPath + fileName ;
		}
		DebugOut.println("openfile -> " + pathConfFile );
	}
	
	private boolean isWindows(){
		return envOSTypeisWin;
	}
	
	public boolean isExist(){
		return confExist;
	}
	
	/**
	 * While the file is open this call does nothing and keeps the read position; use reset to
	 * rewind.
	 */
	public int open(){
		if(confExist){
			return 0;
		}
		try{
			confFR = new FileReader(pathConfFile);
			confBR = new BufferedReader(confFR);
		}catch(Exception e){
			DebugOut.println("Cannot open file");
			close();
			return -1;	
		}
		confExist = true;
		return 0;
	}
	
	public int reset(){
		close();
		return open();
	}
	
	public void close(){
		try{
			confFR.close();
		} catch (Exception IGNORE) {}
		try {
			confBR.close();
		} catch (Exception IGNORE) {}
		
		// Clearing the flag makes isExist report false after a close or a failed read.
		confExist = false;
		confFR = null;
		confBR = null;
	}
	
	private String readLine(){
		if(!confExist){
			return null;
		}
		if(confBR==null){
			return null;
		}
		String line = null;
		try{
			line= confBR.readLine();
		} catch(IOException e){
			// A read error closes the reader, so every later read returns null until open or
			// reset.
			close();
			return null;
		}
		return  line;
	}
			
	// Returns the text after "typeName:" on the next line that starts with it.
	public String readLine(String typeName){
		
		String line = null;
		while(true){
			line = readLine();
			if(line == null){
				return null;
			}
			// Lines that don't match are consumed. "port:8080" with "port" yields "8080", and
			// nothing is trimmed, so "port: 80" yields " 80".
			if(line.startsWith(typeName + ":")){
				return line.substring((typeName + ":").length());
			}
		}
	}

}
