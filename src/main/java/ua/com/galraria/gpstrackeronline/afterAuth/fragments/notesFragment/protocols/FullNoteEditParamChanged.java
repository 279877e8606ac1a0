package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

/**
 * Callback that reports one edited note field as a name and a string value.
 */
public interface FullNoteEditParamChanged {
    void paramChanged(String paramName, String value);
}
