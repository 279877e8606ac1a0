/*
 * Runs the login screen. Creating the view inflates the layout, starts the storage and request
 * helpers with the view's context, registers the fragment as the request listener and wires the
 * buttons. Enter checks the network and the fields, posts the credentials and shows the activity's
 * indicator. The callback hides the indicator; status 0 stores the login, the token and a false
 * clustering flag and opens the post-login activity, while any other status shows the server's
 * message. Restore and register buttons move to their screens through PreAuthController.controller
 * and then clear the fields.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.auth;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

public class AuthFragment extends Fragment implements my_api.OnRequestString{
    // UI
    private View rootView;

    // API
    public Context context;
    public my_api my_api = new my_api();
    public my_db my_db = new my_db();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // UI
        rootView = inflater.inflate(R.layout.fragment_auth, null);

        // API
        context = rootView.getContext();
        // Both helpers are initialised again each time the view is created. Registering `this`
        // routes every result of this fragment's requests to onResponse or onErrorResponse.
        my_db.init(context);
        my_api.init(context);
        my_api.ListenerOnRequestString(this);

        configDesign();

        return rootView;
    }

    /**
     * Does nothing before the view exists. It empties both fields and puts the password back into
     * hidden mode with the hidden icon, matching the state set by configDesign.
     */
    void clearFields(){
        if(rootView != null){
            EditText etLogin = rootView.findViewById(R.id.AuthLoginField);
            EditText etPassword = rootView.findViewById(R.id.AuthPassField);

            etPassword.setText("");
            etLogin.setText("");

            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPassword.setSelection(etPassword.length());
            ((ImageView) rootView.findViewById(R.id.AuthPassButton)).setBackgroundResource(R.drawable.image_pass_hided);
        }
    }

    /**
     * Hidden password is TYPE_CLASS_TEXT (1) | TYPE_TEXT_VARIATION_PASSWORD (128) = 129.
     * setSelection after changing the type keeps the cursor at the end of the text.
     */
    void configDesign(){
        // PASS
        EditText etPassword = rootView.findViewById(R.id.AuthPassField);
        ImageView butPass = rootView.findViewById(R.id.AuthPassButton);

        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setSelection(etPassword.length());
        butPass.setBackgroundResource(R.drawable.image_pass_hided);

        rootView.findViewById(R.id.AuthPassButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionWithPass();
            }
        });

        // Enter
        rootView.findViewById(R.id.AuthEnterBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapToConfirm();
            }
        });

        // RestorePass
        rootView.findViewById(R.id.AuthRestorePassBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreAuthController.controller.toRestorePassFragment();
                // Runs after the navigation call, so the fields are emptied as this screen is
                // replaced.
                clearFields();
            }
        });

        rootView.findViewById(R.id.AuthGoToSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens GlobalVar.domain in whatever app handles ACTION_VIEW for that URI.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(GlobalVar.domain));
                startActivity(browserIntent);
            }
        });

        // Go to register
        rootView.findViewById(R.id.AuthRegisterBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreAuthController.controller.toRegisterFragment();
                clearFields();
            }
        });
    }

    void tapToConfirm(){
        EditText etLogin = rootView.findViewById(R.id.AuthLoginField);
        EditText etPassword = rootView.findViewById(R.id.AuthPassField);

        // The network check comes first, so offline users see the no-internet message even when
        // the fields are empty.
        if(!GlobalFunc.checkNetworkStatus(PreAuthController.controller)){
            Toast.showMsg(getContext(), context.getResources().getString(R.string.notAccessToInternet));
            return;
        }

        // Only exactly empty text is rejected; a login made only of spaces passes on to
        // sendAuthApi.
        if(etLogin.getText().toString().equals("") || etPassword.getText().toString().equals("")){
            Toast.showMsg(getContext(), context.getResources().getString(R.string.fillFields));
        }else{
            sendAuthApi();
        }
    }

    void sendAuthApi(){
        EditText etLogin = rootView.findViewById(R.id.AuthLoginField);
        EditText etPassword = rootView.findViewById(R.id.AuthPassField);

        // Params
        my_api.add_post_param("key_api", GlobalVar.key_api);
        // The parameters are added to this fragment's my_api before send. The indicator is then
        // raised, which disables the fragment container until a callback hides it again.
        my_api.add_post_param("login", etLogin.getText().toString());
        my_api.add_post_param("pass", etPassword.getText().toString());

        // Show Indicator And Disable all view's
        PreAuthController.controller.indicator(true);
        // Send
        my_api.send(GlobalVar.e_api_auth, "str");
    }

    void actionWithPass(){
        EditText etPassword = rootView.findViewById(R.id.AuthPassField);
        ImageView ivPassBut = rootView.findViewById(R.id.AuthPassButton);

        // 129(inputTypeValue) -> 1(inputTypeValue) = Visible pass | 1(inputTypeValue) -> 129(inputTypeValue) = Hide pass
        if(etPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)){
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT);
            etPassword.setSelection(etPassword.length());

            ivPassBut.setBackgroundResource(R.drawable.image_pass_showed);
        }else{
            // Any input type other than 129 lands here and becomes hidden, including the visible
            // state 1.
            etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            etPassword.setSelection(etPassword.length());

            ivPassBut.setBackgroundResource(R.drawable.image_pass_hided);
        }
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        // The indicator is hidden before any parsing, so the screen is enabled again even when the
        // response cannot be read.
        PreAuthController.controller.indicator(false);

        try {
            switch (response.getInt("status")){
                case 0:
                    // Save KEYS
                    my_db.set(MyDbKeys.user_login, response.getJSONObject("result").getString("user_login"));
                    my_db.set(MyDbKeys.token, response.getJSONObject("result").getString("token"));
                    // Default clusteringStatus = false
                    my_db.set(MyDbKeys.clusteringStatus, false);

                    // Заходим
                    PreAuthController.controller.toAfterAuthController();
                    break;

                default:
                    // Any non-zero status shows the "message" field from the response; if that
                    // field is missing, the catch below handles it.
                    Toast.showMsg(getContext(), response.getString("message"));
                    break;
            }
        } catch (JSONException e) {
            // A parse failure only prints the stack trace, and the user stays on this screen with
            // no message.
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // Called when the request fails: it shows a generic error and re-enables the screen.
        Toast.showMsg(context, context.getString(R.string.texnicalError));
        PreAuthController.controller.indicator(false);
    }
}
