/*
 * Callback that carries a language string and its short form.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols;

public interface ProfileLangUpdated {
    public void langUpdated(String lang, String shortLang);
}
