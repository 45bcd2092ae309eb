/*
 * Pairs a seed EAX value with four register values, forming the key and payload that CCpuidList
 * stores.
 */
package com.elbelio.hvm.mms;

public class CCpuidElem {
	public int seedEax;
	public int eax;
	public int ebx;
	public int ecx;
	public int edx;

	public CCpuidElem(int seedEax, int eax ,int ebx, int ecx, int edx) {
		this.seedEax = seedEax;
		this.eax = eax;
		this.ebx = ebx;
		this.ecx = ecx;
		this.edx = edx;
	}
}
