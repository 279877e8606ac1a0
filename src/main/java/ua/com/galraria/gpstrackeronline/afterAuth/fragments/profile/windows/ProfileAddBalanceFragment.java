/*
 * Shows a popup window that asks for a top-up amount, posts it with the stored token to the
 * payment-link endpoint, and opens the returned link in an external viewer. onCreateView registers
 * this fragment as my_api's string-response listener, then configDesign attaches the click
 * handlers, so the request sent by getBalLink comes back through onResponse or onErrorResponse.
 * show prefills the amount from the user settings held by AfterAuthController and then reveals the
 * fragment; hide, the backdrop and the close button reverse that. The activity-wide busy indicator
 * is switched on before the request and off again in both callbacks.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

public class ProfileAddBalanceFragment extends Fragment implements my_api.OnRequestString {
    public View rootView;
    my_api my_api = new my_api();
    my_db my_db = new my_db();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_add_balance,container, false);
        // Registering this fragment as the listener routes the reply to onResponse or
        // onErrorResponse below, so it happens before configDesign makes the confirm button live.
        my_api.init(rootView.getContext());
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());
        configDesign();
        return rootView;
    }

    void configDesign(){
        // Tapping the dimmed backdrop closes the window in the same way as the close button.
        rootView.findViewById(R.id.ProfileAddBalShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileAddBalClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileAddBalConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBalLink();
            }
        });
    }

    /**
     * The checks run in order: an empty field shows the fill-fields message, no network shows the
     * offline message, and only then is the request sent. The amount is posted with every minus
     * sign removed, so typing -50 sends 50; any other text is sent as typed.
     */
    void getBalLink(){
        TextView ProfileAddBalanceSumField = rootView.findViewById(R.id.ProfileAddBalanceSumField);
        GlobalFunc.hideKeyboard(getActivity());
        if(ProfileAddBalanceSumField.getText().length()==0 ) {
            Toast.showMsg(getContext(), getString(R.string.fillFields));
        }else if(!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(),getString(R.string.notAccessToInternet));
        }else{
            // The indicator is turned off again in onResponse or onErrorResponse, whichever the
            // reply reaches.
            AfterAuthController.controller.indicator(true);
            my_api.add_post_param("token",my_db.getString(MyDbKeys.token));
            my_api.add_post_param("key_api", GlobalVar.key_api);
            my_api.add_post_param("amount",ProfileAddBalanceSumField.getText().toString().replace("-",""));
            my_api.send(GlobalVar.e_api_get_liqpay_link,"str");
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
     * Prefill rule: a balance string that starts with a minus sign is shown without its signs, so
     * -120.5 becomes 120.5; otherwise payments.total is used. A missing key is only logged, the
     * field keeps its old text, and the window is still shown.
     */
    public void show()
    {
        TextView ProfileAddBalanceSumField = rootView.findViewById(R.id.ProfileAddBalanceSumField);
        try {
            if(AfterAuthController.controller.getUserSetting().getString("user_balance").charAt(0)=='-')
                ProfileAddBalanceSumField.setText(AfterAuthController.controller.getUserSetting().getString("user_balance").replace("-",""));
            else ProfileAddBalanceSumField.setText(AfterAuthController.controller.getUserSetting().getJSONObject("payments").getString("total"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
     * A status of 1 is treated as a failure: code 401 ends the session through logout, any other
     * code shows the server's message, and the method returns. If status or code cannot be read,
     * the exception is logged and the method goes on to look for result.link.
     */
    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        try {
            if(response.getInt("status")==1){
                if(response.getInt("code") == 401){
                    AfterAuthController.controller.logout();
                }else {
                    Toast.showMsg(getContext(), response.getString("message"));
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The link is opened with an ACTION_VIEW intent, so the system chooses which installed
            // app handles the URI.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getJSONObject("result").getString("link"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
