/*
 * Hosts a dismissable window with a single text field that its owner fills and reads. onCreateView
 * inflates the layout, wires the shadow and close button to hide, and looks up editText. It then
 * calls fieldInitialized.editingInitialized, so the owner is told only once editText exists. show
 * and hide fade the fragment in and out through the controller's fragment manager.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileEditingFieldInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileEditingFieldFragment extends Fragment{

    my_api my_api = new my_api();
    my_db my_db = new my_db();

    public View rootView;
    /**
     * Null until configDesign runs inside onCreateView. The owner should wait for
     * editingInitialized before touching it.
     */
    public EditText editText;
    /**
     * A public slot the owner can set. No code in this class reads it.
     */
    public String type = "";
    public ProfileEditingFieldInitialized fieldInitialized;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_editing_field, container, false);
        my_db.init(rootView.getContext());
        configDesign();

        // The call comes after configDesign, so editText is already assigned when the owner is
        // notified. When no listener is set, the step is skipped.
        if (fieldInitialized != null)
            fieldInitialized.editingInitialized();

        return rootView;
    }

    void configDesign(){
        // Tapping the dimmed background closes the window in the same way as the close button.
        rootView.findViewById(R.id.ProfileEditingFieldShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileEditingFieldClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        editText = (EditText) rootView.findViewById(R.id.ProfileEditingFieldField);
    }


    /**
     * The keyboard is closed after the hide is committed, because the field may still have focus.
     */
    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        ft.hide(this).commit();

        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Unlike the confirm windows, this keeps the field's text and the keyboard state, so whatever
     * the owner put in editText is shown.
     */
    public void show(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        ft.show(this).commit();
    }
}
