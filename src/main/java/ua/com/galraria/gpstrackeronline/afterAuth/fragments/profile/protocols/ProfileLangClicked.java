/*
 * Receives the name and shortName of the row tapped in ProfileLangAdapters.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfileLangClicked {
    public void rowLangClicked(String name, String shortName);
}
