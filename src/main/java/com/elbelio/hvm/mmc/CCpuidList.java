/*
 * Collects CCpuidElem records in insertion order and looks one up by seedEax with a linear scan.
 * Duplicate keys are allowed: getElem returns the first one added, and null when nothing matches.
 */
package com.elbelio.hvm.mmc;

import java.util.ArrayList;

public class CCpuidList {

	private ArrayList<CCpuidElem> InfoList;
	
	public CCpuidList(){
		InfoList = new ArrayList<CCpuidElem>();
	}
	
	public int addElem( int reqEaxs, int ceax, int cebx, int cecx, int cedx){
		CCpuidElem newElement = new CCpuidElem( reqEaxs, ceax, cebx, cecx, cedx );
		if( !InfoList.add( newElement ) ){
			return -1;
		}
		return 0;
	}

	public CCpuidElem getElem( int reqEaxs ){
		CCpuidElem getElement;
		for( int i = 0; i < InfoList.size(); i++ ){
			getElement = InfoList.get(i);
			if( getElement.seedEax == reqEaxs ){
				return getElement;
			}
		}
		return null;
	}
}
