/*
 * Checks that byte counts switch to KB, MB and GB at powers of 1024, with trailing zeros dropped.
 */
package org.jalrenor.metadata.yum.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DecimalFormatSymbols;

import org.junit.jupiter.api.Test;

class MetricsFormatTest {

    @Test
    void picksTheUnitByBinaryThresholds() {
        // The decimal separator follows the default locale, so the expected strings are built with
        // it.
        char point = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        assertEquals("1023 bytes", MetricsFormat.getStorageString(1023));
        assertEquals("1" + point + "5 KB", MetricsFormat.getStorageString(1536));
        assertEquals("1 MB", MetricsFormat.getStorageString(1024 * 1024));
        // The long literal avoids int overflow: 1024^3 × 9 / 4 is 2.25 GB.
        assertEquals("2" + point + "25 GB", MetricsFormat.getStorageString(1024L * 1024 * 1024 * 9 / 4));
    }
}
