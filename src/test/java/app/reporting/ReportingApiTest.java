/*
 * Adds reports through ReportingApi and checks both the stored reports in CustomReportingUtils and
 * the reports ReportStandIn lists as accepted. The sends finish off the test thread, so the test
 * polls for the expected counts before asserting. It covers three sends in order: a refused send
 * keeps the report, the next accepted send carries both in order, and sendPendingReports clears a
 * report stored directly.
 */
package app.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.calldorado.network.db.CustomReportingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import standin.ReportStandIn;
import standin.StandInServer;

/** Stored ad reports go to the report host and leave the store only once it accepts them. */
@RunWith(RobolectricTestRunner.class)
public class ReportingApiTest {

    /**
     * Polls up to 200 times at 25 ms, about 5 seconds. It returns silently on timeout, so the
     * asserts that follow decide the outcome.
     */
    private static void waitFor(Application app, int stored, int accepted) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (CustomReportingUtils.getReports(app).size() == stored && ReportStandIn.reports().size() == accepted) {
                return;
            }
            Thread.sleep(25);
        }
    }

    @Test
    public void refusedReportsStayAndGoOutWithTheNextSend() throws Exception {
        StandInServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        // The accepted list may hold reports from earlier tests, so the counts and indices below
        // are taken relative to it.
        int before = ReportStandIn.reports().size();

        ReportStandIn.refuse = true;
        ReportingApi.addAndSend(app, new CustomReport("after_call_shown"));
        // Waits, for up to about 5 seconds, for the first ReportingInterceptor log line, which
        // marks that the refused request has returned.
        for (int i = 0; i < 200 && ShadowLog.getLogsForTag("ReportingInterceptor").isEmpty(); i++) {
            Thread.sleep(25);
        }
        assertTrue(ShadowLog.getLogsForTag("ReportingInterceptor").get(0).msg.endsWith("/reports -> 503"));
        assertEquals(1, CustomReportingUtils.getReports(app).size());
        assertEquals(before, ReportStandIn.reports().size());

        ReportStandIn.refuse = false;
        ReportingApi.addAndSend(app, new CustomReport("ad_clicked"));
        // The one accepted send must carry the report kept from the refused send and then the new
        // one, in that order.
        waitFor(app, 0, before + 2);
        assertEquals(0, CustomReportingUtils.getReports(app).size());
        List<String> accepted = ReportStandIn.reports();
        assertEquals(before + 2, accepted.size());
        assertTrue(accepted.get(before).contains("\"event\":\"after_call_shown\""));
        assertTrue(accepted.get(before + 1).contains("\"event\":\"ad_clicked\""));

        // Stored without sending, so only sendPendingReports can deliver it.
        CustomReportingUtils.addReport(app, new CustomReport("pending"));
        ReportingApi.sendPendingReports(app);
        waitFor(app, 0, before + 3);
        assertEquals(0, CustomReportingUtils.getReports(app).size());
        assertTrue(ReportStandIn.reports().get(before + 2).contains("pending"));
    }
}
