/*
 * Checks, through Robolectric's ShadowLog, that Log writes each call under the caller's tag and
 * that a call on a disabled level is also reported as an error under the tag "Log".
 */
package com.obsatro.navui.api.util;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void writesEachCallAndReportsCallsOnDisabledLevels() {
        Log.i("T", "info");
        Log.entry("T", "in"); // ENTRY is off by default

        List<LogItem> written = ShadowLog.getLogsForTag("T");
        assertEquals(2, written.size());
        assertEquals(android.util.Log.INFO, written.get(0).type);
        assertEquals("info", written.get(0).msg);
        // The entry call is still written, at DEBUG with the "[>] " prefix, though ENTRY is
        // disabled.
        assertEquals(android.util.Log.DEBUG, written.get(1).type);
        assertEquals("[>] in", written.get(1).msg);
        List<LogItem> reports = ShadowLog.getLogsForTag("Log");
        // Only the ENTRY call reports, so the info call adds nothing here.
        assertEquals(1, reports.size());
        assertEquals(android.util.Log.ERROR, reports.get(0).type);
        assertEquals("Trying to log when ENTRY is disabled", reports.get(0).msg);
    }
}
