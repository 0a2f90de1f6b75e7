/*
 * Lets callers pick a download's target file from the source filename and supply the stream that
 * writes to that target.
 */
package com.company.product.direct.client.custom;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Callback interface to customize the download process.
 */
public interface ExtDirectRequestCallback {
    File createFileDownloadTarget(String sourceFilename) throws IOException;

    OutputStream createFileDownloadStream(File targetFile) throws IOException;
}
