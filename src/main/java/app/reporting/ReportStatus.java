package app.reporting;

/**
 * Where the stored reports are on their way to the server.
 */
public enum ReportStatus {
    AVAILABLE,
    IN_DISPATCH,
    DISPATCHED
}
