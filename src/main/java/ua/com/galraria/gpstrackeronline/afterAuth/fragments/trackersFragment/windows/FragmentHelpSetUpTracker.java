/*
 * Window that collects a contact phone number and posts a tracker setup help request for the
 * stored sn to the help-desk endpoint. setSn supplies the sn before the window is used, and show()
 * clears the number field each time. On confirm the number is validated and network access
 * checked, the busy indicator is turned on, and a multi-line text is posted through the my_api
 * instance. This fragment is the request listener: onResponse or onErrorResponse turns the
 * indicator off. The window closes only on a response whose status is not 1.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

import wpmask.WPmask;

public class FragmentHelpSetUpTracker extends Fragment implements my_api.OnRequestString {

    public View rootView;
    /**
     * This field has the same name as its type. Inside methods my_api means this instance, while
     * the implements clause still refers to the class.
     */
    private my_api my_api = new my_api();
    private my_db my_db = new my_db();

    /**
     * Empty until setSn is called. In that case the request text ends with "IMEI: " and nothing
     * after it.
     */
    private String sn="";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help_set_up_tracker, container, false);

        configDesign();
        // Both helpers are initialised, and this fragment registered as the listener, only when
        // the view is created, so a confirm is possible only after creation.
        my_api.init(getContext());
        my_db.init(getContext());
        my_api.ListenerOnRequestString(this);

        return rootView;
    }

    void configDesign(){
        WPmask WPmaskEdit = (WPmask) rootView.findViewById(R.id.TrackersNeedHelpWPMask);
        GlobalFunc.configWPMASK(WPmaskEdit);

        rootView.findViewById(R.id.TrackersNeedHelpShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackersNeedHelpClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackersNeedHelpConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmButTaped();
            }
        });

    }

    public void setSn(String sn){
        this.sn = sn;
    }

    /**
     * The checks run in order, number validity first and then network. Either failure shows a
     * toast and returns before the indicator is turned on, so nothing needs to be undone.
     */
    private void confirmButTaped(){
        WPmask WPmaskEdit = (WPmask) rootView.findViewById(R.id.TrackersNeedHelpWPMask);

        if( !WPmaskEdit.isValid() ){
            Toast.showMsg( getContext(), getString(R.string.writeCorrectNumber) );
            return;
        }

        if( !GlobalFunc.checkNetworkStatus(getContext()) ) {
            Toast.showMsg( getContext(), getString( R.string.notAccessToInternet ) );
            return;
        }

        // Turned back off in onResponse or onErrorResponse.
        AfterAuthController.controller.indicator(true);

        // Three lines: the setTracker title followed by a colon, the phone label with the widget's
        // number, and "IMEI: " followed by the sn. For example, sn "123" makes the last line
        // "IMEI: 123".
        String text = getString(R.string.setTracker) + ":\n" +
                getString(R.string.phoneDots) + " " + WPmaskEdit.getNumber() + "\n" +
                "IMEI: " + sn;

        // The session token is read from local storage at send time, so a token changed after the
        // view was created is still used.
        my_api.add_post_param("token", my_db.getString( MyDbKeys.token ) );
        my_api.add_post_param("key_api", GlobalVar.key_api );
        my_api.add_post_param("platform", "Android");
        my_api.add_post_param("text", text );
        // The "str" argument is passed to send as given.
        my_api.send( GlobalVar.e_api_add_helpdesk, "str");
    }

    public void hide(){
        FragmentManager fragmentManager = AfterAuthController.controller.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,  android.R.animator.fade_out);
        transaction.hide( this ).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Clears the number before showing, so each opening starts empty while the stored sn is kept.
     */
    public void show(){
        WPmask WPmaskEdit = (WPmask) rootView.findViewById(R.id.TrackersNeedHelpWPMask);
        WPmaskEdit.PhoneNumberView.setText("");

        FragmentManager fragmentManager = AfterAuthController.controller.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,  android.R.animator.fade_out);
        transaction.show( this ).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    // request response
    @Override
    public void onResponse(JSONObject response, String URI) {

        // Turned off before the status is parsed, so every outcome, including a parse failure,
        // clears it.
        AfterAuthController.controller.indicator(false);

        try {
            // Status 1 shows the server message and keeps the window open. Any other status closes
            // it; a missing or non-numeric status is shown as a technical error.
            if ( response.getInt("status") == 1 ) {
                Toast.showMsg( getContext(), response.getString("message") );
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.showMsg(getContext(), getString(R.string.texnicalError));
            return;
        }

        // Reached only when a numeric status other than 1 was read.
        hide();
    }

    @Override
    public void onErrorResponse() {
        // On a failed request the window stays open and the entered number is kept, so the user
        // can retry.
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

}
