package toolbar;

/**
 * Scroll listener type of the quick-return toolbar; AppsFragment only declares a field of it.
 */
public interface ScrollCallback {
}
