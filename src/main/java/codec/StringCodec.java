package codec;

/**
 * Every writer stores the cloud account as plain text, so decode hands the stored value back
 * unchanged.
 */
public class StringCodec {
    public static String decode(String value) {
        return value;
    }
}
