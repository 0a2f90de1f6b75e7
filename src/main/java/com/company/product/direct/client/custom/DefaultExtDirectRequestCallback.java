/*
 * Chooses where a download is written and opens its output stream. The target sits in the JVM temp
 * directory under the source filename. If that name's canonical path leaves the directory, or the
 * file already exists, a uniquely named temp file is created instead.
 */
package com.company.product.direct.client.custom;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DefaultExtDirectRequestCallback implements ExtDirectRequestCallback {
    private static final String FILE_PREFIX = "ext_direct";
    public static final String FILE_SUFFIX = ".tmp";

    /**
     * FileOutputStream creates or truncates the target, and the caller must close the returned
     * stream.
     */
    public OutputStream createFileDownloadStream(File targetFile) throws IOException {
        return new FileOutputStream(targetFile);
    }

    public File createFileDownloadTarget(String sourceFilename) throws IOException {
        String tempPath = System.getProperty("java.io.tmpdir");
        File targetFile = new File(tempPath, sourceFilename);
        // fall back to a unique temp file so an existing file is not overwritten
        // and the download never lands outside the temp folder
        if (!isInsideDirectory(new File(tempPath), targetFile) || targetFile.exists()) {
            targetFile = File.createTempFile(FILE_PREFIX, FILE_SUFFIX);
        }
        return targetFile;
    }

    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator keeps sibling folders from matching: base /tmp gives the prefix
        // /tmp/, so /tmpx/a fails while /tmp/a passes.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
