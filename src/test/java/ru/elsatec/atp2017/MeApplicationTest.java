/*
 * Checks that an exception handed to ACRA's reporter without a crash is added to
 * StandIns.CRASH_REPORTS, carrying the exception's message.
 */
package ru.elsatec.atp2017;

import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MeApplicationTest {

    @Test
    public void crashReportReachesVendorServer() throws Exception {
        StandIns.start();
        // Only reports added after this count are considered, so reports from earlier runs don't
        // satisfy the check.
        int before = StandIns.CRASH_REPORTS.size();

        ACRA.getErrorReporter().handleSilentException(new IllegalStateException("almanac crash 2017"));

        // The report does not arrive during the call, so the test polls every 100 ms for up to 20
        // seconds.
        long deadline = System.currentTimeMillis() + 20000;
        while (StandIns.CRASH_REPORTS.size() == before && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(StandIns.CRASH_REPORTS.size() > before);
        // The first report added after the call sits at index before.
        assertTrue(StandIns.CRASH_REPORTS.get(before).contains("almanac crash 2017"));
    }
}
