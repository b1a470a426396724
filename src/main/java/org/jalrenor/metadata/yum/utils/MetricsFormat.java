package org.jalrenor.metadata.yum.utils;

import java.text.DecimalFormat;

/**
 *  Util class for metric formatter
 *
 */
public class MetricsFormat {

    private MetricsFormat() {
        super();
    }

    /**
     * Get human readable size string from a byte count
     * @param size - the size in bytes
     * @return human readable string
     */
    public static String getStorageString(long size) {
        // Thresholds are binary, so 1536 gives "1.5 KB"; the "##.##" pattern keeps at most two
        // decimals.
        if (size < 1024) {
            return size + " bytes";
        } else if (size < (1024 * 1024)) {
            return new DecimalFormat("##.##").format((double) size / 1024) + " KB";
        } else if (size < (1024 * 1024 * 1024)) {
            return new DecimalFormat("##.##").format((double) size / (1024 * 1024)) + " MB";
        } else {
            return new DecimalFormat("##.##").format((double) size / (1024 * 1024 * 1024)) + " GB";
        }
    }
}
