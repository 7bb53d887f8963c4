package app.reporting;

/**
 * One report for the reporting server: what happened and when.
 */
public class CustomReport {
    public final String event;
    public final long timestamp;

    public CustomReport(String event) {
        this.event = event;
        this.timestamp = System.currentTimeMillis();
    }
}
