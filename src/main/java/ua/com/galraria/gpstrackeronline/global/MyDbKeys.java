/*
 * Names the keys that my_db stores values under, so every reader and writer uses the same string.
 * Each value is the field's own name; renaming a value leaves data kept under the old key unread.
 * A key never written reads as "non" or false, so MainActivity takes a token of "non" as no
 * session.
 */
package ua.com.galraria.gpstrackeronline.global;

/**
 * Key names of the app's store (my_db, the preferences file "GPSOnline").
 */
public class MyDbKeys {
    public static final String token = "token";
    public static final String user_login = "user_login";
    public static final String clusteringStatus = "clusteringStatus";
    public static final String firebaseConnected = "firebaseConnected";
    public static final String firebaseToken = "firebaseToken";
    public static final String mapType = "mapType";
    public static final String myLocationStatus = "myLocationStatus";
    public static final String trafficStatus = "trafficStatus";
    /**
     * Written by MainActivity from a tapped notification's "title" and "body" extras.
     */
    public static final String titleNotification = "titleNotification";
    public static final String bodyNotification = "bodyNotification";
    public static final String userSettings = "userSettings";
    public static final String trackerSettings = "trackerSettings";
}
