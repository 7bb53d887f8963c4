package vault.wifi;

/**
 * Told by DetectorService about each newly detected foreground package.
 */
public interface ForegroundAppListener {
    void onForegroundAppChanged(String packageName);
}
