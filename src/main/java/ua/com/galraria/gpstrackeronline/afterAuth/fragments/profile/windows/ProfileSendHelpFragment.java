/*
 * Shows a support-request window inside the post-login screen, where the user types a message and
 * sends it to the helpdesk endpoint. onCreateView inflates the layout, binds the API client and
 * local store to its context, and wires the shadow, close and confirm buttons. sendHelp checks the
 * field and the network, turns on the shared busy indicator and sends the request. The reply comes
 * back through the OnRequestString callbacks, which clear the indicator and then either show the
 * server message or close the window.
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
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileSendHelpFragment extends Fragment implements my_api.OnRequestString {
    public View rootView;
    /**
     * Both helpers are bound to the view's context in onCreateView, and the API client gets this
     * fragment as its listener there, so sendHelp relies on onCreateView having run first.
     */
    my_api my_api = new my_api();
    my_db my_db = new my_db();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_send_help,container,false);
        my_api.init(rootView.getContext());
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());
        configDesign();
        return rootView;
    }

    void configDesign(){
        // Tapping the dimmed shadow around the panel calls hide, the same as the close button.
        rootView.findViewById(R.id.ProfileSendHelpShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        // кнопка назад
        rootView.findViewById(R.id.ProfileSendHelpClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        // отправить обращение в поддержку
        rootView.findViewById(R.id.ProfileSendHelpConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendHelp();
            }
        });

    }

    void sendHelp(){

        EditText ProfileSendHelpField = rootView.findViewById(R.id.ProfileSendHelpField);

        // если не заполнили поле, то просим это сделать
        if(ProfileSendHelpField.getText().toString().equals("")){
            Toast.showMsg(getContext(),getString(R.string.fillFields));
            return;
        }

        // проверяем доступ к интернету
        if(!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }

        // The indicator turned on here is turned off in onResponse or onErrorResponse.
        AfterAuthController.controller.indicator(true);
        // All four parameters are added to the same client before send is called.
        my_api.add_post_param("token",my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api",GlobalVar.key_api);
        my_api.add_post_param("platform","Android");
        my_api.add_post_param("text",ProfileSendHelpField.getText().toString());
        my_api.send(GlobalVar.e_api_add_helpdesk,"str");

    }

    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // hide keeps the fragment attached along with its view, and afterwards closes the soft
        // keyboard.
        ft.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){

        EditText ProfileSendHelpField = rootView.findViewById(R.id.ProfileSendHelpField);
        // The field is emptied on every show, so text from an earlier request is not sent again.
        ProfileSendHelpField.setText("");

        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        try {
            // A status of 1 is treated as a failure: the server message is shown and the window
            // stays open. Any other status counts as success and closes the window. A missing
            // status key throws JSONException, which is only logged, so the window stays open.
            if(response.getInt("status")==1){
                Toast.showMsg(getContext(),response.getString("message"));
            }else{
                hide();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // The indicator is cleared here too, so a failed request does not leave it running.
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

}
