/*
 * Shows a window where the user enters a three-character code to confirm a new phone number. The
 * caller stores the number in user_phone and shows the window. confirmNewPhone validates the code
 * and the network, then posts the token, API key, code and number to the phone-confirm endpoint.
 * The reply comes back through onResponse or onErrorResponse, and both clear the busy indicator. A
 * status of 1 shows the server's message. Otherwise the number is reported as updated and passed
 * to toProfileFragment. show clears the field; hide fades the window out and closes the keyboard.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.os.Bundle;
import android.util.Log;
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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfilePhoneUpdated;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileConfirmChangePhoneFragment extends Fragment implements my_api.OnRequestString{
    /**
     * The field name matches the class, so my_api.init and my_api.send resolve to this per-window
     * client.
     */
    my_api my_api = new my_api();
    my_db my_db = new my_db();

    public View rootView;
    /**
     * The new number the caller sets before showing the window. It is sent as user_phone and
     * passed back to the profile screen on success.
     */
    public String user_phone = "";
    /**
     * Dereferenced only on success, with no null check, so it must be set before a confirm can
     * succeed.
     */
    public ProfilePhoneUpdated toProfileFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The listener is registered before configDesign, so the first confirm tap already has
        // somewhere to deliver its reply.
        rootView = inflater.inflate(R.layout.fragment_profile_confirm_change_phone, container, false);
        my_api.init(rootView.getContext());
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());
        configDesign();

        return rootView;
    }

    void configDesign(){

        rootView.findViewById(R.id.ProfileConfirmChangeNumberClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileConfirmChangeNumberConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmNewPhone();
            }
        });
    }

    /**
     * Validation order is empty, then exact length 3, then network. The first failing check shows
     * its toast and returns before the indicator is turned on. For example, "4567" fails with
     * writeCorrectCode.
     */
    void confirmNewPhone(){
        EditText ProfileConfirmChangeNumberField = (EditText) rootView.findViewById(R.id.ProfileConfirmChangeNumberField);

        if (ProfileConfirmChangeNumberField.getText().toString().equals("")){
            Toast.showMsg(getContext(), getString(R.string.fillFields));
            return;
        }

        if (ProfileConfirmChangeNumberField.getText().toString().length() != 3){
            Toast.showMsg(getContext(), getString(R.string.writeCorrectCode));
            return;
        }

        if (!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }

        // Turned off again in onResponse or onErrorResponse.
        AfterAuthController.controller.indicator(true);

        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("confirm_code",ProfileConfirmChangeNumberField.getText().toString());
        // Sends the stored number, not anything read from the layout.
        my_api.add_post_param("user_phone",user_phone);
        my_api.send(GlobalVar.e_api_change_phone_number_confirm,"str");
    }

    /**
     * The view and user_phone are kept after hiding, so a later show reuses them.
     */
    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        ft.hide(this).commit();

        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Clearing the field prevents an earlier code from being resubmitted.
     */
    public void show(){
        GlobalFunc.hideKeyboard(getActivity());

        EditText ProfileConfirmChangeNumberField = (EditText) rootView.findViewById(R.id.ProfileConfirmChangeNumberField);
        ProfileConfirmChangeNumberField.setText("");

        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        ft.show(this).commit();
    }

    /**
     * Status 1 means the server refused the code, and its message is shown. If the status can't be
     * read, the reply becomes a technical error.
     */
    @Override
    public void onResponse(JSONObject response, String URI) {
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

        // Logs the whole successful reply at error level under the app tag.
        Log.e(GlobalVar.TAG,response.toString());

        Toast.showMsg(getContext(), getString(R.string.phoneUpdated));
        // Passes user_phone, the value the caller supplied, rather than a number taken from the
        // reply.
        toProfileFragment.phoneUpdated(user_phone);
    }

    /**
     * A transport failure also clears the indicator so the screen is not left busy.
     */
    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }
}
