/*
 * Asks the server to send a registration code to a phone number typed into a masked phone field.
 * The enter button runs tapToConfirm, which checks the network, an empty field and the mask's own
 * validity, in that order, before sendRegisterApi posts the API key and the number. onResponse
 * hides the indicator; on status 0 it opens the confirm screen with the stored number, and
 * otherwise it shows the server's message. onErrorResponse hides the indicator and shows a generic
 * error.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.register;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

import wpmask.WPmask;

public class RegisterFragment extends Fragment implements my_api.OnRequestString {

    public View rootView;
    public Context context;
    public my_api my_api = new my_api();
    WPmask numberField;
    /** The number the last code was asked for; the confirm screen is given this one. */
    String user_phone;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register, null);
        context = rootView.getContext();

        configDesign();

        my_api.init(getContext());
        my_api.ListenerOnRequestString(this);

        return rootView;
    }

    void configDesign() {
        // The mask is configured on the view before the typed reference to it is kept for later
        // reads.
        GlobalFunc.configWPMASK(rootView.findViewById(R.id.RegisterWPMASK));
        numberField = rootView.findViewById(R.id.RegisterWPMASK);

        View back = rootView.findViewById(R.id.RegisterBackBut);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreAuthController.controller.toAuthFragment();
            }
        });

        View enter = rootView.findViewById(R.id.RegisterEnterBut);
        enter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tapToConfirm();
            }
        });
    }

    void tapToConfirm() {
        if (!GlobalFunc.checkNetworkStatus(PreAuthController.controller)) {
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }
        // The raw text is checked before isValid, so an empty field gets the "fill fields" message
        // rather than the "fill number" one.
        if (numberField.PhoneNumberView.getText().toString().equals("")) {
            Toast.showMsg(getContext(), getString(R.string.fillFields));
            return;
        }
        if (!numberField.isValid()) {
            Toast.showMsg(getContext(), getString(R.string.fillNumber));
            return;
        }

        sendRegisterApi();
    }

    void sendRegisterApi() {
        my_api.add_post_param("key_api", GlobalVar.key_api);
        // getNumber is read once and kept, so the value sent and the value passed to the confirm
        // screen are the same.
        user_phone = numberField.getNumber();
        my_api.add_post_param("user_phone", user_phone);

        // The indicator is turned off in onResponse, or in onErrorResponse when the request fails.
        PreAuthController.controller.indicator(true);

        my_api.send(GlobalVar.e_api_register, "str");
    }

    @Override
    public void onResponse(JSONObject json, String URI) {
        // The indicator is hidden before parsing, so it goes away even when the reply lacks
        // "status" and a JSONException is only logged.
        PreAuthController.controller.indicator(false);

        try {
            if (json.getInt("status") == 0) {
                Toast.showMsg(getContext(), getString(R.string.codeSendOnMobile));
                // The number the code was sent to, even if the field has changed since.
                PreAuthController.controller.toConfirmRegisterFragment(user_phone);

            } else {
                // The server's own message text is shown to the user unchanged.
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
