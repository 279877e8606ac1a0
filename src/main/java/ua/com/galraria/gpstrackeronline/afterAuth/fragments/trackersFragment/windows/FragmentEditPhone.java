/*
 * Overlay window for editing a SIM phone number in a WPmask widget, reporting the result and a
 * type key to a TrackersPhoneChanged receiver. update() loads the number (or clears the field) and
 * picks the title from the type. Confirming sends the widget's number, or "" when the visible
 * field is blank, together with the stored type. The view must exist before update or confirm
 * runs, and the window does not hide itself on confirm.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersPhoneChanged;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;

import wpmask.WPmask;

public class FragmentEditPhone extends Fragment {

    /**
     * Must be assigned before the confirm button is tapped; it is called without a null check.
     */
    public TrackersPhoneChanged protocol;

    public View rootView;
    /**
     * Type key echoed back on confirm. Only "sim1" selects the first-SIM title; any other value,
     * including the empty default, gets the second-SIM title.
     */
    private String type = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_phone, container, false);

        configDesign();



        return rootView;
    }

    void configDesign(){
        // The mask widget is configured once, when the view is created. update and confirmButTaped
        // then only read or write its number.
        WPmask WPmaskEd = (WPmask) rootView.findViewById(R.id.TrackersEditWPMask);
        GlobalFunc.configWPMASK(WPmaskEd);

        rootView.findViewById(R.id.TrackersEditPhoneShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackersEditPhoneClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackersEditPhoneConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmButTaped();
            }
        });

    }

    public void update(String phone, String type){
        WPmask WPmaskEd = (WPmask) rootView.findViewById(R.id.TrackersEditWPMask);
        // An empty phone clears the widget's visible text directly, and any other value goes
        // through setNumber. A null phone throws here.
        if ( phone.equals("") ) {
            WPmaskEd.PhoneNumberView.setText( "" );
        } else {
            WPmaskEd.setNumber(phone);
        }

        this.type = type;

        if ( type.equals( "sim1" ) ) ((TextView) rootView.findViewById(R.id.TrackersEditPhoneTitle)).setText( getString(R.string.sim1Mobile) );
        else ((TextView) rootView.findViewById(R.id.TrackersEditPhoneTitle)).setText( getString(R.string.sim2Mobile) );

    }

    private void confirmButTaped(){
        WPmask WPmaskEd = (WPmask) rootView.findViewById(R.id.TrackersEditWPMask);

        // Blank is judged by the widget's visible text. A non-blank entry is sent as getNumber
        // returns it, without the isValid check used by the help window.
        if ( !WPmaskEd.PhoneNumberView.getText().toString().equals("") ) protocol.phoneChanged( WPmaskEd.getNumber(), type );
        else protocol.phoneChanged( "", type );
    }

    /**
     * Same hiding sequence as the other windows: fade out through the activity's support fragment
     * manager, then dismiss the keyboard.
     */
    public void hide(){
        FragmentManager fragmentManager = AfterAuthController.controller.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,  android.R.animator.fade_out);
        transaction.hide( this ).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Shows the window without resetting the field, so it keeps the number loaded by the last
     * update.
     */
    public void show(){
        FragmentManager fragmentManager = AfterAuthController.controller.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,  android.R.animator.fade_out);
        transaction.show( this ).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

}
