package storage;

/**
 * The rule for names of vault folders and files.
 */
public class FileUtils {
    private static final String RESERVED = "\\:*?\"<>|";

    /**
     * True when the name holds a character a file name cannot take, so it has to be refused or
     * renamed. With checkSeparator a "/" counts too (a single folder name); without it, it is
     * taken as a path separator.
     */
    public static boolean hasInvalidChars(String name, boolean checkSeparator) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || RESERVED.indexOf(c) >= 0 || (checkSeparator && c == '/')) {
                return true;
            }
        }
        return false;
    }

    /**
     * The name with every such character replaced by "_".
     */
    public static String toSafeName(String name) {
        StringBuilder safe = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            safe.append(hasInvalidChars(String.valueOf(c), true) ? '_' : c);
        }
        return safe.toString();
    }
}
