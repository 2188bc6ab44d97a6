// Stand-in for Google's push service library (com.google.android.gms:play-services-gcm), which no
// registry here serves: only the token scope the app asks InstanceID for.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";
}
