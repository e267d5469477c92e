package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the downloader's progress report (obfuscated field names): b is the total size and
 * c the bytes downloaded so far.
 */
public class DownloadProgressInfo {
    public long b;
    public long c;

    public DownloadProgressInfo(long total, long progress) {
        b = total;
        c = progress;
    }
}
