/*
 * Chooses which JSON keys a GpsMapPoint reads and whether it draws a label marker.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.mapPoint;

public enum GpsMapPointType {
    tracking, history, stopAction
}
