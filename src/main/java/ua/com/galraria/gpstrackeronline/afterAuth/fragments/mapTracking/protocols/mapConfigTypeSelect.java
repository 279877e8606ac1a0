/*
 * Callback for a chosen map type, passing its stored key and its display name.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols;

public interface mapConfigTypeSelect {
    public void selectType (String type, String name);
}
