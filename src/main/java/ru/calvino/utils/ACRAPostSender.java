/*
 * Sends each crash report ACRA hands over as a UTF-8 JSON body in an HTTP POST, and reports any
 * failure back to ACRA as a ReportSenderException.
 */
package ru.calvino.utils;

import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends each crash report ACRA hands over to the vendor's server, as JSON in an HTTP POST.
 */
public class ACRAPostSender implements ReportSender {

    public static final String URL_CRASH_REPORT = "http://test2.vendor.example/ajax.php?m=acra&script=CrashReport";

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        try {
            HttpPost request = new HttpPost(URL_CRASH_REPORT);
            request.setHeader("Content-Type", "application/json; charset=UTF-8");
            // The report's JSON form, encoded as UTF-8 to match the declared charset.
            request.setEntity(new ByteArrayEntity(report.toJSON().toString().getBytes("UTF-8")));
            HttpResponse response = new DefaultHttpClient().execute(request);
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200, redirects and 204 included, counts as a failed send.
            if (code != 200) {
                throw new ReportSenderException("Crash report refused, status " + code);
            }
        } catch (ReportSenderException e) {
            // Passes on the status failure as it is, rather than wrapping it in the catch below.
            throw e;
        } catch (Exception e) {
            // I/O, encoding and any other failure reach ACRA as the one exception type its
            // interface declares.
            throw new ReportSenderException("Crash report not sent", e);
        }
    }
}
