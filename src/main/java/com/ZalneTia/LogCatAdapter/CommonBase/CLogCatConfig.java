package com.ZalneTia.LogCatAdapter.CommonBase;

/**
 * Where the log files are written. The root dir is set when CLogCatAdapter is initialized.
 */
public class CLogCatConfig {

    private static String externalRootDir;

    /**
     * @return the folder holding the log files, or null before CLogCatAdapter.init
     */
    public static String getExternalRootDir() {
        return externalRootDir;
    }

    public static void setExternalRootDir(String rootDir) {
        externalRootDir = rootDir;
    }
}
