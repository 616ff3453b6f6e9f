/*
 * Guesses a text file's charset with the Mozilla chardet nsDetector. detectCharset streams the
 * file through the detector, whose observer records a definite answer in the instance fields.
 * detectFileCharset keeps only the first name from the result and turns any exception into null.
 * The fields are never reset, so a later call on the same instance starts with the earlier result.
 */
package com.zaldetra.joiplayer.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

public class EncodingDetector {

    private boolean charsetFound = false;
    private String detectedCharset = null;

    private String detectCharset(File file, nsDetector prober) throws IOException {

        // Notify may fire from DoIt or DataEnd, and either way it sets both fields.
        prober.Init(new nsICharsetDetectionObserver() {
            @Override
            public void Notify(String charset) {
                detectedCharset = charset;
                charsetFound = true;
            }
        });

        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));

        boolean isAscii = false;
        boolean nonAscii = false;

        byte[] buf = new byte[1024];
        int len;
        // Reads 1 KB at a time. The file reports "ASCII" only when every chunk is pure
        // ASCII. The loop also stops once DoIt says detection is done.
        try {
            while ((len = bis.read(buf, 0, buf.length)) != -1) {
                if (!nonAscii) {
                    nonAscii = !prober.isAscii(buf, len);
                    isAscii = !nonAscii;
                }
                if (nonAscii && prober.DoIt(buf, len, false)) {
                    break;
                }
            }
        } finally {
            bis.close();
        }
        // Called even after an early break, so the detector can finish and report.
        prober.DataEnd();

        // A file seen only as ASCII returns ASCII, overriding any charset the observer reported.
        if (isAscii) {
            detectedCharset = "ASCII";
            charsetFound = true;
        }

        if (!charsetFound) {
            // With no definite answer, the candidates are joined with commas, so GB2312 and Big5
            // become "GB2312,Big5". An empty list gives null.
            String[] probers = prober.getProbableCharsets();
            for (int i = 0;i < probers.length; i++) {
                detectedCharset = i == 0 ? probers[i] : detectedCharset + "," + probers[i];
            }
            if (probers.length > 0) {
                return detectedCharset;
            } else {
                return null;
            }
        } else {
            return detectedCharset;
        }
    }

    public String detectFileCharset(File file) {
        try {
            String encoding = detectCharset(file, new nsDetector());
            if (encoding != null) {
                String[] e = encoding.split(",");
                if (e.length > 0) {
                    encoding = e[0];
                }
            }
            return encoding;
        } catch (Exception e) {
            return null;
        }
    }
}
