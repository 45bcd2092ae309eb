/*
 * Appends timestamped lines to a log file and rotates it by line count. A constructor builds a
 * file-name base and calls openFile, which trims old logs in the directory, opens the "_0" file in
 * append mode and writes environment lines. When println reaches the line limit, it renames "_0"
 * to "_1" and reopens a fresh "_0". A failed setup leaves pathLogFileBase null, after which
 * println returns -1. println is synchronized, so threads sharing one instance write whole lines.
 */
package com.elbelio.hvm.mms;

import com.elbelio.hvm.mmc.CMMSFilePath;
import com.elbelio.hvm.mmc.DebugOut;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class CLogWrite {
    /**
     * Session numbers tried per second by getTimeStampFormatted, from 0 to 99.
     */
    private final static long MAX_SESSIONID_INSEC = 100;
    /**
     * Line count at which println rotates the file. The header lines written by openFile count
     * too.
     */
    private final static int MAX_LOG_LENGTH = 10000;//line
    /**
     * trimSaveDir keeps at most 98 non-request files before a new file is opened.
     */
    private final static int LOGDIR_SAFE_FILENUM = 99;

    private String pathLogDir;
    private String pathLogFile;
    private String pathLogFileBase;
    private String fileCharCode;
    private int logLength;//line
    private String envJREVersion;
    private String envOSVersion;
    private long envMemMax;
    private boolean envOSTypeisWin;
    private BufferedWriter logBufWrite;
    /**
     * Logger that trimSaveDir reports deletions to; may be null.
     */
    private CLogWrite parentLog;

    /**
     * Names the log from the current time and the first free session number, for example the base
     * yyMMddHHmmss_2_ when sessions 0 and 1 already have files.
     */
    public CLogWrite(CLogWrite parentLog) {
        this.initEnvironment();
        this.parentLog = parentLog;
        logBufWrite = null;
        logLength = 0;
        try {
            pathLogFileBase = getTimeStampFormatted(pathLogDir, 0);
            openFile();
        } catch (Exception e) {
            pathLogFileBase = null;
        }
    }

    /**
     * Uses the given base plus "_" (for example "request_"), so every run appends to the same file
     * instead of starting a new timestamped one.
     */
    public CLogWrite(String idLogFileBase) {
        this.initEnvironment();
        this.parentLog = null;
        logBufWrite = null;
        logLength = 0;
        pathLogFileBase = idLogFileBase + "_";
        try {
            openFile();
        } catch (Exception e) {
            pathLogFileBase = null;
        }
    }

    /**
     * Picks the log directory and charset by OS. Windows is detected by an os.name that begins
     * with "Windows" in any of three casings.
     */
    private void initEnvironment() {
        envJREVersion = System.getProperty("java.version");
        envOSVersion = System.getProperty("os.name") + "/"
                + System.getProperty("os.arch") + "/"
                + System.getProperty("os.version");
        MemoryMXBean memBean = ManagementFactory.getMemoryMXBean();
        envMemMax = memBean.getHeapMemoryUsage().getMax()
                + memBean.getNonHeapMemoryUsage().getMax();
        if (envOSVersion.startsWith("WINDOWS")
                || envOSVersion.startsWith("Windows")
                || envOSVersion.startsWith("windows")) {
            envOSTypeisWin = true;
        } else {
            envOSTypeisWin = false;
        }
        if (isWindowsOS()) {//Use Dynamic
            pathLogDir = CMMSFilePath.WINDOWS_LOGFILE_DIR;
            fileCharCode = CMMSFilePath.WINDOWS_CHARCODE;//not Shift_JIS
        } else {//Linux
            pathLogDir = CMMSFilePath.UNIX_LOGFILE_DIR;
            fileCharCode = CMMSFilePath.UNIX_CHARCODE;//not JISAutoDetect
        }
    }

    /**
     * Deletes the oldest non-request files so that 98 remain. Timestamped names sort by name in
     * time order. Example: with 105 files, the first 7 by name are deleted.
     */
    private void trimSaveDir(File Dir) {
        String list[];
        list = Dir.list(new CLogNameFilter());

        // With 97 or fewer files nothing is deleted; at exactly 98 the loop below runs zero times.
        if (list.length < LOGDIR_SAFE_FILENUM -1 ) {
            return;
        }

        Arrays.sort(list);

        for (int i = 0; i < (list.length - (LOGDIR_SAFE_FILENUM - 1)); i++) {
            if (parentLog != null) {
                parentLog.println("DELETE:" + Dir.getPath() + "/" + list[i]);
            }
            new File(Dir.getPath() + "/" + list[i]).delete();
        }
    }

    /**
     * Resets the line count, trims the directory, then opens base + "0" + postfix for appending.
     * Throws if the base is null or the file cannot be opened. This must succeed before println
     * can write, since println returns -1 while the writer is null.
     */
    private void openFile() throws Exception {
        logLength = 0;
        logBufWrite = null;
        File fileObj = null;
        if (this.pathLogFileBase == null) {
            throw new Exception();
        }
        try{
            fileObj = new File(pathLogDir);
        }
        catch (Exception e){
            DebugOut.println("<LogError> Cannot Open LogDir : " + pathLogDir);
            throw new Exception();
        }
        
        trimSaveDir(fileObj);
        
        pathLogFile = pathLogDir + pathLogFileBase + "0" + CMMSFilePath.LOGFILE_POSTFIX;
        DebugOut.println("openFile():filename=" + pathLogFile);
        // Starting from the file's existing line count lets a reopened file keep counting toward
        // the rotation limit.
        logLength = getFileLines(pathLogFile);
        DebugOut.println("openFile():logLength=" + logLength);
        try {
            File logFileObj = new File(pathLogFile);
            logBufWrite =
                    new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(logFileObj, true), fileCharCode));
        } catch (Exception e) {
            DebugOut.println("<LogError> Cannot Open File : " + pathLogFile);
            throw new Exception();
        }
        DebugOut.println("<LOGFILE> open:" + pathLogFile);
        // These header lines go through println, so each is timestamped and the five of them add 5
        // to logLength.
        this.println("-:OSVer:" + envOSVersion);
        this.println("-:JavaVer:" + envJREVersion);
        this.println("-:MemSize:" + (envMemMax / 1024 / 1024) + "MB");
        this.println("-:DirFreeSize:" + (fileObj.getFreeSpace() / 1024 / 1024)
                + "MB");
        this.println("-:MMSVer:1.0.24");
    }

    /**
     * Counts lines by reading to the end of the file. Returns 0 if the file is absent or a read
     * fails.
     */
    private int getFileLines(String idPathLogFile) {
        LineNumberReader LineCount = null;
        try {
            LineCount =
                    new LineNumberReader(new FileReader(
                            idPathLogFile));
        } catch (Exception e) {
            return 0;
        }
        int NumLine = 0;
        try {
            String val;
            while (null != (val = LineCount.readLine())) {
            }
            NumLine = LineCount.getLineNumber();
            LineCount.close();
        } catch (Exception e) {
            try {
                LineCount.close();
            } catch (Exception e1) {
            };
            return 0;
        }
        return NumLine;
    }

    /**
     * Renames the full "_0" file to "_1". Returns false if the rename fails or throws.
     */
    private boolean swapFile() {
        try {
            String from = pathLogDir + pathLogFileBase + "0" + CMMSFilePath.LOGFILE_POSTFIX;
            String to = pathLogDir + pathLogFileBase + "1" + CMMSFilePath.LOGFILE_POSTFIX;
            File oldfile = new File(from);
            File newfile = new File(to);
            if (!oldfile.renameTo(newfile)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * On garbage collection, writes a closing line and closes the writer.
     */
    protected void finalize() throws Throwable {
        this.println("close Logfile");
        logBufWrite.close();

        super.finalize();
    }

    /**
     * Writes "yyMMddHHmmss:" plus str as one line and flushes it at once. Returns 0 on success,
     * and -1 when no file is open, rotation fails or the write fails.
     */
    public synchronized int println(String str) {
        // A new local formatter on each call, since SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

        if (logBufWrite == null) {
            return -1;
        }
        if (this.pathLogFileBase == null) {
            return -1;
        }
        // Rotation closes the writer, renames _0 to _1, then reopens a fresh _0. If the rename
        // fails, this call returns -1 without writing.
        if (logLength >= MAX_LOG_LENGTH) {
            DebugOut.println("<LOGFILE> switch:" + pathLogFile + " is Full("
                    + MAX_LOG_LENGTH + "line).");
            try {
                logBufWrite.close();
            } catch (Exception e) {
            }
            if (!swapFile()) {
                return -1;
            }
            try {
                this.openFile();

            } catch (Exception e) {
                return -1;
            }
        }
        
        DebugOut.println("<LOG>"+ str);

        String strBuf = sdf.format(new Date()) + ":" + str;
        try {
            logBufWrite.write(strBuf);
            logBufWrite.newLine();
            logBufWrite.flush();
            // The line is counted only after a successful flush.
            logLength++;
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    private boolean isWindowsOS() {
        return envOSTypeisWin;
    }

    public String getFileName() {
        return pathLogFile;
    }

    /**
     * Returns "yyMMddHHmmss_N_" using the lowest N from 0 to 99 whose file with index idx does not
     * exist yet. Throws when all 100 exist.
     */
    private synchronized static String getTimeStampFormatted(String pathLogDir,
            int idx) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
        String idLogFileBase = sdf.format(new Date());
        long sessionnum = 0;
        for (sessionnum = 0; sessionnum < MAX_SESSIONID_INSEC; sessionnum++) {
            String logfilecandidate =
                    pathLogDir + idLogFileBase + "_" + sessionnum + "_" + idx
                            + CMMSFilePath.LOGFILE_POSTFIX;
            DebugOut.println("Try open Logfile:" + logfilecandidate);
            File LogFileCandidateFile = null;
            try {
                LogFileCandidateFile = new File(logfilecandidate);
            } catch (Exception e) {
                continue;
            }
            if (!LogFileCandidateFile.exists()) {
                break;
            } else {
                DebugOut.println("<LogFileCheck> " + logfilecandidate
                        + " existed");
            }
        }
        // sessionnum reaches 100 only when the loop found no free name.
        if (sessionnum >= MAX_SESSIONID_INSEC) {
            DebugOut.println("<LogError> Unsupported Session Num #"
                    + sessionnum);
            throw new Exception();
        }
        return idLogFileBase + "_" + sessionnum + "_";
    }

}
