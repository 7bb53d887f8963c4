// Stand-in for firebase-messaging's protobuf field annotation (no served version holds it under this name): the field number of a getter.
package com.google.android.gms.internal.firebase_messaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface zzs {
    int zza();
}
