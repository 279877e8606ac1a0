/*
 * Lets the user send a help-desk message and reports the outcome with toasts. A non-empty text is
 * posted to the help-desk endpoint along with the stored token, the API key and the platform. The
 * reply comes back through onResponse or onErrorResponse, because onCreateView registers the
 * fragment as the listener of its own my_api. The global busy indicator is switched on just before
 * the request and off in both callbacks. show and hide only change visibility through the parent
 * fragment manager, so the parent must add the fragment first, as MapTrackingYouAreBlocked does.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.sendHelp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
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

public class TrackingSendHelpFragment extends Fragment implements my_api.OnRequestString {
    /**
     * Each fragment owns its own API and storage helpers, which onCreateView initialises with the
     * view's context before any request is made.
     */
    my_api my_api = new my_api();
    my_db my_db = new my_db();
    public View rootView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_send_help, container, false);
        my_api.init(rootView.getContext());
        // Registering here routes the reply of the request sent in sendHelp back to this
        // fragment's onResponse and onErrorResponse.
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());

        configDesign();
        return rootView;
    }




    /**
     * The shadow behind the window and the close button both just hide it, and only the confirm
     * button sends.
     */
    void configDesign() {
        rootView.findViewById(R.id.ProfileSendHelpShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileSendHelpClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileSendHelpConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHelp();
            }
        });
    }

    void sendHelp() {
        EditText field = rootView.findViewById(R.id.ProfileSendHelpField);
        // Only an exactly empty string is rejected, so text made only of spaces is still sent.
        if (field.getText().toString().equals("")) {
            Toast.showMsg(getContext(),getString(R.string.fillFields));
            return;
        }

        // The network is checked before the indicator is turned on, so a failed check never leaves
        // the indicator running.
        if (!GlobalFunc.checkNetworkStatus(getContext())) {
            Toast.showMsg(getContext(),getString(R.string.notAccessToInternet));
            return;
        }

        AfterAuthController.controller.indicator(true);


        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("platform", "Android");
        my_api.add_post_param("text", field.getText().toString());
        // The reply arrives asynchronously in onResponse, which turns the indicator off again.
        my_api.send(GlobalVar.e_api_add_helpdesk, "str");

    }



    public void hide() {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
        // The keyboard is hidden after the hide is committed, so it does not stay open over the
        // screen underneath.
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show() {
        ((EditText)rootView.findViewById(R.id.ProfileSendHelpField)).setText("");
        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        try {
            // A status of 1 is handled as a failure: the server's message is shown and the window
            // stays open so the user can edit and retry.
            if (response.getInt("status") == 1) {
               Toast.showMsg(getContext(),response.getString("message"));
               return;
            }

            // On success the user gets a confirmation and the window closes.
            Toast.showMsg(getContext(),getString(R.string.helpSended));
            hide();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // A transport failure shows a generic error and clears the indicator, and the typed text
        // is kept for a retry.
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }
}
