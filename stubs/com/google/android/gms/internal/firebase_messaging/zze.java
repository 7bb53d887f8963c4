// Stand-in for firebase-messaging's protobuf encoder (no served version holds it under this name): writes an object's @zzs getters as protobuf fields.
package com.google.android.gms.internal.firebase_messaging;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public final class zze {

    /** Fields in field-number order; null values are left out. */
    public static byte[] zzc(Object value) {
        TreeMap<Integer, Method> fields = new TreeMap<>();
        for (Method method : value.getClass().getMethods()) {
            zzs field = method.getAnnotation(zzs.class);
            if (field != null) {
                fields.put(field.zza(), method);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            for (Map.Entry<Integer, Method> entry : fields.entrySet()) {
                writeField(out, entry.getKey(), entry.getValue().invoke(value));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void writeField(ByteArrayOutputStream out, int number, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Float || value instanceof Double) {
            boolean wide = value instanceof Double;
            long bits = wide ? Double.doubleToLongBits((Double) value) : Float.floatToIntBits((Float) value);
            writeVarint(out, ((long) number << 3) | (wide ? 1 : 5));
            for (int i = 0; i < (wide ? 8 : 4); i++) {
                out.write((int) (bits >>> (8 * i)) & 0xFF);
            }
            return;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Enum) {
            long v = value instanceof Boolean ? ((Boolean) value ? 1 : 0)
                    : value instanceof Enum ? ((Enum<?>) value).ordinal() : ((Number) value).longValue();
            writeVarint(out, (long) number << 3);
            writeVarint(out, v);
            return;
        }
        byte[] bytes = value instanceof String ? ((String) value).getBytes(StandardCharsets.UTF_8)
                : value instanceof byte[] ? (byte[]) value : zzc(value);
        writeVarint(out, ((long) number << 3) | 2);
        writeVarint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
    }

    private static void writeVarint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        out.write((int) value);
    }
}
