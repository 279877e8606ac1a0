/*
 * Shows a popup window that changes the account login in two steps. This fragment validates and
 * posts the new login; on success it hands the login to a nested confirmation fragment hosted
 * inside its own frame layout. Each time the view is created, configDesign attaches that
 * confirmation fragment in a hidden state, and onResponse fills its user_login field and calls its
 * show. Requests go through my_api with this fragment as the listener, and the activity's busy
 * indicator covers each request. show prefills the field with the current login from the
 * controller's user settings.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class ProfileChangeLoginFragment extends Fragment implements my_api.OnRequestString {
    public View rootView;
    my_api my_api = new my_api();
    my_db my_db = new my_db();
    /**
     * Created once along with this fragment and reused when the view is re-created, so
     * configDesign detaches it before adding it again.
     */
    public ProfileConfirmChangeLoginFragment confirmChangeLoginFragment = new ProfileConfirmChangeLoginFragment();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_change_login,container, false);
        my_api.init(rootView.getContext());
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());
        configDesign();
        return rootView;
    }

    void configDesign(){
        // If the confirmation fragment is still registered with the activity's fragment manager
        // from an earlier view, it is removed first, because adding a fragment that is already
        // added throws an IllegalStateException.
        for(int i = 0;i<AfterAuthController.controller.getSupportFragmentManager().getFragments().size();i++){
            if(AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i) == confirmChangeLoginFragment){
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(confirmChangeLoginFragment).commit();
            }
        }
        // Adding and then hiding in separate commits leaves the confirmation window attached but
        // invisible until onResponse calls its show.
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileChangeLoginFrameLayout,confirmChangeLoginFragment).commit();
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(confirmChangeLoginFragment).commit();

        // close
        rootView.findViewById(R.id.ProfileChangeLoginShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileChangeLoginClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // confirm
        rootView.findViewById(R.id.ProfileChangeLoginConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNewLogin();
            }
        });
    }

    /**
     * The checks run in order: empty field, then fewer than 3 characters, then network. For
     * example, "ab" gets the minimum-3 message. The length check counts the text as typed, spaces
     * included.
     */
    void sendNewLogin(){
        EditText ProfileChangeLoginField = rootView.findViewById(R.id.ProfileChangeLoginField);
        if(ProfileChangeLoginField.getText().toString().equals("") ) {
            Toast.showMsg(getContext(), getString(R.string.fillFields));
        }else if (ProfileChangeLoginField.getText().toString().length() < 3)
        {
            Toast.showMsg(getContext(), getString(R.string.minimalSymbols) + " 3 " + getString(R.string.symbols));
        }else if(!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(),getString(R.string.notAccessToInternet));
        }else{
            AfterAuthController.controller.indicator(true);
            my_api.add_post_param("token",my_db.getString(MyDbKeys.token));
            my_api.add_post_param("key_api", GlobalVar.key_api);
            // The login is sent exactly as typed, with no trimming.
            my_api.add_post_param("user_login",ProfileChangeLoginField.getText().toString());
            my_api.send(GlobalVar.e_api_change_login,"str");
        }
    }

    public void hide()
    {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * The field starts from the saved login. If the user_login key is missing, the exception is
     * logged and the window still opens with whatever text the field already held.
     */
    public void show()
    {
        EditText ProfileChangeLoginField = rootView.findViewById(R.id.ProfileChangeLoginField);
        try {
            ProfileChangeLoginField.setText(AfterAuthController.controller.getUserSetting().getString("user_login"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

    /**
     * A status of 1 means the server refused the change, and its message is shown; an unreadable
     * status shows the generic technical error. In both cases the confirmation step is not opened.
     */
    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        try {
            if(response.getInt("status")==1){
                Toast.showMsg(getContext(), response.getString("message"));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.showMsg(getContext(), getString(R.string.texnicalError));
            return;
        }

        // The login is read back from the field when the reply arrives, so the confirmation step
        // gets whatever the field holds at that moment.
        EditText ProfileChangeLoginField = rootView.findViewById(R.id.ProfileChangeLoginField);
        confirmChangeLoginFragment.user_login=ProfileChangeLoginField.getText().toString();
        confirmChangeLoginFragment.show();
    }
}
