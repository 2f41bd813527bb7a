/*
 * Checks that milliseconds format as minutes:seconds, dropping partial seconds (65,999 gives 1:05)
 * with no hour field (3,723,000 gives 62:03).
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeFormatterTest {

    @Test
    public void formatsMinutesAndSeconds() {
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65_999));
        assertEquals("62:03", TimeFormatter.format(3_723_000));
    }
}
