/*
 * Stand-in for play-services-gcm's GoogleCloudMessaging, which no package registry serves (stubs/, see README):
 * only the scope a push token is asked for.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
