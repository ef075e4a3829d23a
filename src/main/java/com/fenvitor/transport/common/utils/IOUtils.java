package com.fenvitor.transport.common.utils;

import java.io.File;

public class IOUtils {

    /**
     * Whether the file exists as a regular file that can be read.
     */
    public static boolean checkFile(File file) {
        // Null, a directory, a missing file or an unreadable file all give false.
        return file != null && file.isFile() && file.canRead();
    }
}
