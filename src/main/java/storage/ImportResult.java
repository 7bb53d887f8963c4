package storage;

/**
 * Outcome of hiding or unhiding one file.
 */
public class ImportResult {
    private boolean success;
    private String path;
    private boolean noSpace;

    public ImportResult(boolean success, String path, boolean noSpace) {
        this.success = success;
        this.path = path;
        this.noSpace = noSpace;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setNoSpace(boolean noSpace) {
        this.noSpace = noSpace;
    }

    /**
     * Out of space: the rest of the batch is not tried.
     */
    public boolean shouldAbort() {
        return noSpace;
    }
}
