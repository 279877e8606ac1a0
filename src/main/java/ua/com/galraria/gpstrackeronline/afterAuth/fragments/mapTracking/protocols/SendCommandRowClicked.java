/*
 * Callback reporting the chosen command row, passing its command and its name.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols;

public interface SendCommandRowClicked {
    public void commandChoice(String command, String name);
}
