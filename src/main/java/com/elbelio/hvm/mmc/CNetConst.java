/*
 * Holds shared constants for the MMC side: port numbers, the byte order set by the message
 * encoders here, version strings, feature version thresholds, timeouts, retry counts and the LPAR
 * name field width. Per their comments, values marked [ms] are in milliseconds and the blade
 * listen values are in tenths of a second.
 */
package com.elbelio.hvm.mmc;

import java.nio.ByteOrder;

public class CNetConst {
	public static final int LPARMOVER_PORTNUM = 23401;
	public static final int MMS_PORTNUM = 23400;
	/**
	 * Despite the name, fields go out little-endian; each encoder shown sets this order before its
	 * first put.
	 */
	public static final ByteOrder NETWORK_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;
	public static final String VERSION_MMC = "1.1.6";
	public static final String VERSION_MMS = "1.1.6";
	public static final int VERSION_LPARMOVER_SUPPORT_PROCGROUP_H = 0x0001000f;
	public static final int VERSION_LPARMOVER_SUPPORT_PROCGROUP_L = 0x00000008;
	public static final int VERSION_LPARMOVER_SUPPORT_VNIC16_H = 0x0001000f;
	public static final int VERSION_LPARMOVER_SUPPORT_VNIC16_L = 0x00010000;
	public static final int VERSION_LPARMOVER_SUPPORT_VNIC_CLI_V2_H = 0x0001000f;
	public static final int VERSION_LPARMOVER_SUPPORT_VNIC_CLI_V2_L = 0x00010003;


	/**
	 * 600 * 1000 ms is ten minutes.
	 */
	public static final int SOCKET_TIMEOUT = 600 * 1000;
	/**
	 * This is the width in bytes of the name field in each encoded LPAR record, which fixes
	 * CMessageLparInfo.ALLOC_SIZE at 64.
	 */
	public static final int MAX_LPARNAME_LEN = 32;
	public static final int MMS_COMM_TIMEOUT = 600 * 1000;
	public static final int MMC_COMM_TIMEOUT = 600 * 1000;

	public static final int	NETPARAM_MMC_LISTEN_TIMEOUT_MAX	= 3600 * 1000;	// 60分[ms]
	public static final int	NETPARAM_MMC_LISTEN_TIMEOUT = 1 * 1000;		// 1秒[ms]
	public static final int	NETPARAM_MMC_DEFAULT_RETRY = 2;	// retry 3times 

	public static final int	NETPARAM_BLADE_DEFAULT_LISTEN_TIMEOUT = 	 5 * 20;		// 10秒[十分の一秒]
	public static final int	NETPARAM_BLADE_MAX_LISTEN_TIMEOUT = 		3600 * 1000;
	public static final int	NETPARAM_BLADE_MIN_LISTEN_TIMEOUT = 			  300;	// 30秒[十分の一秒]
	public static final int	NETPARAM_BLADE_DEFAULT_RETRY = 2;	// retry 3times

	public static final int	NETPARAM_TCPIP_DEFAULT_TIMEOUT = 3000;	// 3sec.
}
