/*
 * Accepts every name except those starting with "request", so log trimming never counts or deletes
 * the request logs.
 */
package com.elbelio.hvm.mms;

import java.io.File;
import java.io.FilenameFilter;

public class CLogNameFilter implements FilenameFilter {

    public boolean accept(File dir, String name) {

        if (name.startsWith("request")){
            return false;
        }
        return true;
    }

}
