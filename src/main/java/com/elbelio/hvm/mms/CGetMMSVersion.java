/*
 * Prints a fixed version string to standard output when run.
 */
package com.elbelio.hvm.mms;

public class CGetMMSVersion {

	public static void main(String[] args) {
		
		System.out.println("Version:1.0.24");

	}

}
