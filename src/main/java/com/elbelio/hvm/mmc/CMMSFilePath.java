/*
 * Holds the file names, Unix and Windows directories, character set names and log suffix for
 * config and log files. CMMSPlugManager passes mg_mmc.conf and both config directories to
 * CConfigFileReader.
 */
package com.elbelio.hvm.mmc;

//ファイルパスの設定の profile クラス
public class CMMSFilePath {
    //config_file のディフォールトの　Path
    public static final String UNIX_CONFFILE_DIR = "/opt/hitachi/etc/";
    public static final String WINDOWS_CONFFILE_DIR = "./";
    public static final String CONFFILE_MMS_NAME = "mg_mng.conf";
    public static final String CONFFILE_MMC_NAME = "mg_mmc.conf";

    //logfile のディフォールトの　Path
    public static final String UNIX_LOGFILE_DIR = "/var/log/mg_manage/";
    public static final String WINDOWS_LOGFILE_DIR = "./";
    public static final String WINDOWS_CHARCODE = "MS932";
    public static final String UNIX_CHARCODE = "MS932";
    public static final String LOGFILE_POSTFIX = ".log";
}
