/*
 * Keeps CPUID entries in insertion order and finds one by its seed EAX value with a linear scan.
 * With duplicate seeds getElem returns the first one added, and it returns null when none match.
 */
package com.elbelio.hvm.mms;

import java.util.ArrayList;

public class CCpuidList {

	private ArrayList<CCpuidElem> InfoList;

	public CCpuidList() {
		InfoList = new ArrayList<CCpuidElem>();
	}
	public int addElem(int seedEax, int eax ,int ebx, int ecx, int edx) {
		CCpuidElem cpuidElem = new CCpuidElem(seedEax, eax, ebx, ecx, edx);
		if(!InfoList.add(cpuidElem))
			return -1;
		return 0;
	}
	public CCpuidElem getElem(int seedEax) {
		CCpuidElem elem;
		for( int i=0 ; i<InfoList.size() ; i++ ) {
			elem = InfoList.get(i);
			if( elem.seedEax == seedEax ){
				return elem;
			}
		}
		return null;
	}
}
