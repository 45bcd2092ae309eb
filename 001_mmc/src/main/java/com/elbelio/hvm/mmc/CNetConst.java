package com.elbelio.hvm.mmc;

import java.nio.ByteOrder;

public class CNetConst {

    /**
     * Every request and record body uses this order, so multi-byte fields go out little-endian
     * despite the name.
     */
    public static final ByteOrder NETWORK_BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    public static final String VERSION_MMC = "1.1.2";
    public static final String VERSION_MMS = "1.1.2";

    /**
     * The PROCGROUP and VNIC16 levels share the same high value and differ only in the low part.
     */
    public static final int VERSION_LPARMOVER_SUPPORT_PROCGROUP_H = 0x0001_0000 + 0x0F;
    public static final int VERSION_LPARMOVER_SUPPORT_PROCGROUP_L = 0x08;

    public static final int VERSION_LPARMOVER_SUPPORT_VNIC16_H = 0x0001_0000 + 0x0F;
    public static final int VERSION_LPARMOVER_SUPPORT_VNIC16_L = 0x0001_0000 + 0x0000;


    /*--- port numbers ---*/
    public static final int MMS_PORTNUM = 23400;
    public static final int LPARMOVER_PORTNUM = 23401;

    /*--- buffer & element sizes ---*/
    public static final int MAX_LPARNAME_LEN = 32;    /* LPAR Name */
    /*--- timeout settings ---*/
    public static final int SOCKET_TIMEOUT = 600000;            /* socket timeout */
    public static final int MMS_COMM_TIMEOUT = 600000;
    public static final int MMC_COMM_TIMEOUT = 600000;
    public static final int NETPARAM_MMC_LISTEN_TIMEOUT_MAX = 3600000;
    public static final int NETPARAM_MMC_LISTEN_TIMEOUT = 1000;
    public static final int NETPARAM_MMC_DEFAULT_RETRY = 2;
    /*--- socket timeout of BladeServer ---*/
    public static final int NETPARAM_BLADE_DEFAULT_LISTEN_TIMEOUT = 100;

    /*--- connection timeout ---*/
    public static final int NETPARAM_BLADE_MAX_LISTEN_TIMEOUT = 3600000;
    public static final int NETPARAM_BLADE_MIN_LISTEN_TIMEOUT = 300;
    public static final int NETPARAM_BLADE_DEFAULT_RETRY = 2;
    public static final int NETPARAM_TCPIP_DEFAULT_TIMEOUT = 3000;

} /* CNetConst */
