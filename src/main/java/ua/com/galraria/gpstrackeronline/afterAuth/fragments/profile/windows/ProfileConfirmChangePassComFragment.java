/*
 * Shows a small window where the user enters a three-character confirmation code to finish
 * changing the command password. On confirm it checks the field and the network, turns on the busy
 * indicator, and posts the token, API key, code and the pending password from user_pass to the
 * confirm endpoint. The reply arrives through onResponse or onErrorResponse, and both turn the
 * indicator off. A status of 1 shows the server's message; any other readable status reports
 * success and notifies toProfileFragment. show and hide only fade the fragment in and out through
 * the controller's fragment manager.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfilePassComUpdated;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileConfirmChangePassComFragment extends Fragment implements my_api.OnRequestString{
    /**
     * Each window owns its own request client. The field shares its class's name, so calls such as
     * my_api.send go to this instance.
     */
    my_api my_api = new my_api();
    my_db my_db = new my_db();

    public View rootView;
    /**
     * Set by the caller before the window is shown. It is posted unchanged as the password
     * parameter, or as an empty string if never set.
     */
    public String user_pass = "";
    /**
     * Called only on a successful reply, with no null check, so it must be assigned before a
     * confirm can succeed.
     */
    public ProfilePassComUpdated toProfileFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The client and database are bound to this view's context, and this fragment is
        // registered as the response listener, before configDesign wires the buttons that send
        // requests.
        rootView = inflater.inflate(R.layout.fragment_profile_confirm_change_pass_com, container, false);
        my_api.init(rootView.getContext());
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());
        configDesign();

        return rootView;
    }

    void configDesign(){

        rootView.findViewById(R.id.ProfileConfirmChangePassComClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileConfirmChangePassComConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmNewPass();
            }
        });
    }

    /**
     * The checks run in a fixed order: empty field, then length not exactly 3, then no network.
     * Each failure shows a toast and sends nothing. For example, "" gets fillFields rather than
     * writeCorrectCode, "12" gets writeCorrectCode, and "123" goes on to the network check.
     */
    void confirmNewPass(){
        EditText ProfileConfirmChangePassComField = (EditText) rootView.findViewById(R.id.ProfileConfirmChangePassComField);

        if (ProfileConfirmChangePassComField.getText().toString().equals("")){
            Toast.showMsg(getContext(), getString(R.string.fillFields));
            return;
        }

        if (ProfileConfirmChangePassComField.getText().toString().length() != 3){
            Toast.showMsg(getContext(), getString(R.string.writeCorrectCode));
            return;
        }

        if (!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }

        // The indicator turned on here is turned off in both onResponse and onErrorResponse.
        AfterAuthController.controller.indicator(true);

        // Parameters are collected on the client one at a time, and send posts them together.
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("confirm_code",ProfileConfirmChangePassComField.getText().toString());
        my_api.add_post_param("password",user_pass);
        my_api.send(GlobalVar.e_api_change_command_pass_confirm,"str");
    }

    /**
     * FragmentTransaction.hide keeps the fragment and its view, so user_pass and the listener
     * survive until the next show.
     */
    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        ft.hide(this).commit();

        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * The code field is cleared on every show so that a code typed earlier does not carry over
     * into a new attempt.
     */
    public void show(){
        GlobalFunc.hideKeyboard(getActivity());

        EditText ProfileConfirmChangePassComField = (EditText) rootView.findViewById(R.id.ProfileConfirmChangePassComField);
        ProfileConfirmChangePassComField.setText("");

        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        ft.show(this).commit();
    }

    /**
     * Status 1 marks a refusal carrying a server message. A reply whose status can't be read is
     * shown as a technical error.
     */
    @Override
    public void onResponse(JSONObject response, String URI) {
        // The indicator is cleared first, so it goes off on every path below.
        AfterAuthController.controller.indicator(false);
        try {
            if (response.getInt("status") == 1){
                Toast.showMsg(getContext(), response.getString("message"));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.showMsg(getContext(), getString(R.string.texnicalError));
            return;
        }

        // This is reached whenever status is not 1; a reply without a readable "status" is shown
        // as a technical error above and stops there.
        Toast.showMsg(getContext(), getString(R.string.commandPassUpdated));
        // Hands control back to the profile screen. This window does not hide itself here.
        toProfileFragment.passComUpdated();
    }

    /**
     * Used when the request itself fails, with no JSON to read. The indicator still has to be
     * cleared.
     */
    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }
}
