/*
 * Shows the step where the user enters the code that confirms a login change, after the caller has
 * set user_login. confirmNewLogin checks the code, then posts it with the stored token and the new
 * login to the confirmation endpoint. On success, onResponse saves the returned token and moves
 * the Firebase Cloud Messaging topic subscription from the old login to the new one. It also
 * stores the new login and notifies the profile screen through toProfileFragment.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileLoginUpdated;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileConfirmChangeLoginFragment extends Fragment implements my_api.OnRequestString {

    public View rootView;

    /**
     * user_login is the new login sent with the code. It starts empty, so the caller must assign
     * it before the confirm button is pressed, or an empty value is posted.
     */
    public String user_login = "", type = "";

    my_api my_api = new my_api();
    my_db my_db = new my_db();

    public ProfileLoginUpdated toProfileFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_profile_confirm_change_login, container, false);
        my_api.init(rootView.getContext());

        this.my_api.ListenerOnRequestString(this);

        my_db.init(rootView.getContext());

        this.configDesign();

        return rootView;
    }

    void configDesign(){
        rootView.findViewById(R.id.ProfileConfirmChangeLoginClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileConfirmChangeLoginConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmNewLogin();
            }
        });
    }

    /**
     * Checks run in order: an empty field, then a length other than exactly three characters, then
     * no network; the first failure shows its message and stops. For example, "12" and "1234" fail
     * the length check and "123" passes it. The characters themselves are not checked.
     */
    void confirmNewLogin(){
        EditText confirmation_code = rootView.findViewById(R.id.ProfileConfirmChangeLoginField);

        if(confirmation_code.getText().toString().equals("")){
            Toast.showMsg(getContext(), getString(R.string.fillFields));
            return;
        }

        if(confirmation_code.getText().toString().length() != 3){
            Toast.showMsg(getContext(), getString(R.string.writeCorrectCode));
            return;
        }

        if(!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }

        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("confirm_code", confirmation_code.getText().toString());
        my_api.add_post_param("user_login", user_login);
        my_api.send(GlobalVar.e_api_change_login_confirm,"str");
    }

    public void hide() {
        FragmentTransaction t = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        t.hide(this).commit();

        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show() {

        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction t = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        t.show(this).commit();
    }

    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        // The indicator is switched off before parsing, so the early returns below also leave it
        // off.
        AfterAuthController.controller.indicator(false);

        // Если status 1 (API отработал с ошибкой)
        try {
            if(response.getInt("status") == 1){
                Toast.showMsg(getContext(), response.getString("message"));
                return; // возврат из метода при ошибке API
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.showMsg(getContext(), getString(R.string.texnicalError));
            return;
        }

        try {
            // The server's replacement token is stored for later requests. If it is missing, the
            // exception is only printed and the login switch below still runs.
            my_db.set(MyDbKeys.token, response.getJSONObject("result").getString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The old login is read from storage here, before the new one is written below, so the
        // unsubscribe targets the previous login's topic. Swapping these steps would unsubscribe
        // from the new topic instead.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(my_db.getString(MyDbKeys.user_login)).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Both Firebase tasks run asynchronously, and each listener fires on
                        // completion whether the task succeeded or failed. The final value of
                        // firebaseConnected depends on which task finishes last.
                        my_db.set(MyDbKeys.firebaseConnected, false);
                    }
                }
        );
        // Writing the new login before subscribing makes the subscribe call read the new topic
        // name.
        my_db.set(MyDbKeys.user_login, user_login);
        FirebaseMessaging.getInstance().subscribeToTopic(my_db.getString(MyDbKeys.user_login)).addOnCompleteListener(
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        my_db.set(MyDbKeys.firebaseConnected, true);
                    }
                }
        );

        Toast.showMsg(getContext(), getString(R.string.loginUpdated));
        // toProfileFragment is called without a null check, so it must be assigned before a
        // successful reply arrives.
        toProfileFragment.loginUpdated();
    }
}
