/*
 * Asks the server to send a password-reset code for a typed login. The confirm button runs
 * tapToConfirm, which checks the network and then that the field is not empty, and only then calls
 * sendRestoreApi. That method posts the API key and the login, keeps the login in user_login and
 * shows the indicator. onResponse hides the indicator; on status 0 it opens the confirm screen
 * with that login and empties the field, and otherwise it shows the server's message. The back
 * button returns to the auth fragment and also empties the field.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.restorePass;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

public class RestorePassFragment extends Fragment implements my_api.OnRequestString {

    private View rootView;
    public Context context;
    public my_api my_api = new my_api();
    public my_db my_db = new my_db();
    /** The login the last code was asked for; the confirm screen is given this one. */
    String user_login;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_restore_pass, null);
        context = rootView.getContext();

        my_db.init(context);
        my_api.init(context);
        my_api.ListenerOnRequestString(this);

        configDesign();

        return rootView;
    }

    /**
     * Looks the field up on rootView each time; no reference to it is kept, so this and the other
     * methods all work from the current view.
     */
    void clearFields() {
        EditText loginField = rootView.findViewById(R.id.RestorePassLoginField);
        loginField.setText("");
    }

    void configDesign() {
        View confirm = rootView.findViewById(R.id.RestorePassConfirmBut);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapToConfirm();
            }
        });

        View back = rootView.findViewById(R.id.RestorePassBackBut);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreAuthController.controller.toAuthFragment();
                // Clearing after navigating means the field is empty if this fragment's view is
                // shown again.
                clearFields();
            }
        });
    }

    void tapToConfirm() {
        EditText loginField = rootView.findViewById(R.id.RestorePassLoginField);

        // The network is checked before the field, so with no connection the user sees only the
        // connection message.
        if (!GlobalFunc.checkNetworkStatus(PreAuthController.controller)) {
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }
        if (loginField.getText().toString().equals("")) {
            Toast.showMsg(getContext(), getString(R.string.fillFields));
            return;
        }

        sendRestoreApi();
    }

    void sendRestoreApi() {
        EditText loginField = rootView.findViewById(R.id.RestorePassLoginField);

        my_api.add_post_param("key_api", GlobalVar.key_api);
        // The exact text is sent, with no trimming, so a login of only spaces passes the empty
        // check and is posted.
        user_login = loginField.getText().toString();
        my_api.add_post_param("user_login", user_login);

        PreAuthController.controller.indicator(true);

        // The indicator is turned off in onResponse, or in onErrorResponse when the request fails.
        my_api.send(GlobalVar.e_api_repair_pass, "str");
    }

    @Override
    public void onResponse(JSONObject json, String URI) {
        // Hidden before parsing, so a reply without "status", whose JSONException is only logged,
        // still removes the indicator.
        PreAuthController.controller.indicator(false);

        try {
            if (json.getInt("status") == 0) {
                Toast.showMsg(getContext(), getString(R.string.codeSendOnMobile));

                // The login the code was sent for, even if the field has changed since.
                PreAuthController.controller.toConfirmRestorePassFragment(user_login);

                // The field is cleared only on success; after an error the typed login stays so it
                // can be corrected.
                clearFields();
            } else {
                Toast.showMsg(getContext(), json.getString("message"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // Uses the context captured in onCreateView instead of getContext.
        Toast.showMsg(context, context.getString(R.string.texnicalError));
        PreAuthController.controller.indicator(false);
    }
}
