/*
 * Plain holder for a PIN, its valid flag and display texts.
 */
package wizard;

public class PasswordResult {
    boolean valid;
    String titleText;
    String subtitleText;
    String hintText;
    String warningText;
    String summaryText;

    String password;
}
