/*
 * Callback telling the listener that the map types list finished initialising.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols;

public interface TypesListInitialized {
public void typesListInitialized();
}
