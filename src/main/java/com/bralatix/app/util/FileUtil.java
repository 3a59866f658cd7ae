/*
 * Returns the path of a file ending with a given extension inside a folder, using ExtFilter as a
 * case-sensitive suffix match.
 */
package com.bralatix.app.util;

import java.io.File;
import java.io.FilenameFilter;

public class FileUtil {
    /**
     * Drops the last character of the path to name the folder, so "/pics/" lists "/pics" and a
     * match "a.jpg" returns "/pics/a.jpg". Null input, a non-folder or no match gives null.
     * File.list has no set order, so with several matches any one of them may be returned.
     */
    public static String getFile(String string, String extension) {
        if (string == null) {
            return null;
        }
        ExtFilter filter = new ExtFilter(extension);
        File directory = new File(string.substring(0, string.length() - 1));
        if (!directory.isDirectory()) {
            return null;
        }
        String[] files = directory.list(filter);
        if (files == null || files.length == 0) {
            return null;
        }
        if (files.length > 0) {
            return string + files[0];
        }
        return null;
    }

    public static class ExtFilter implements FilenameFilter {
        private String ext;

        public ExtFilter(String extension) {
            this.ext = extension;
        }

        @Override // java.io.FilenameFilter
        public boolean accept(File dir, String filename) {
            return filename.endsWith(this.ext);
        }
    }
}
