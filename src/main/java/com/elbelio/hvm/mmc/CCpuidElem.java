/*
 * Plain holder for four register values and the seedEax key that CCpuidList searches by.
 */
package com.elbelio.hvm.mmc;

public class CCpuidElem {
	public int seedEax;
	public int eax;
	public int ebx;
	public int ecx;
	public int edx;
	
	public CCpuidElem( int ceaxs, int ceax, int cebx, int cecx, int cedx){
		seedEax = ceaxs;
		eax = ceax;
		ebx = cebx;
		ecx = cecx;
		edx = cedx;
	}
	
}
