package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols;

/**
 * Callback that reports one edited note field as a string value and the field's name.
 */
public interface FullNoteEditParamChanged {
    void paramChanged(String value, String paramName);
}
