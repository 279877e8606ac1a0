/*
 * Shows a dismissible window telling the user the balance is in debt, and lets them request a
 * payment link to top it up. onCreateView inflates the layout, prepares the API and storage
 * helpers and registers this fragment as the API listener, so the reply to getBalLink arrives in
 * onResponse or onErrorResponse. show writes the balance from the controller's user settings into
 * the window before fading it in, and hide fades it out; the shadow and close views both call
 * hide. The busy indicator is turned on before the request and turned off again in both reply
 * callbacks.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.mapTrackingHaveDebt;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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

public class MapTrackingHaveDebt extends Fragment implements my_api.OnRequestString {

    public View rootView;
    my_api my_api = new my_api();
    my_db my_db = new my_db();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_tracking_have_debt, container, false);
        my_api.init(rootView.getContext());
        // Registers this fragment to receive API replies; getBalLink relies on this, because its
        // result is handled only in onResponse and onErrorResponse.
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());
        configDesign();
        return rootView;
    }

    void configDesign (){
        rootView.findViewById(R.id.TrackingDebtShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackingDebtClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackingDebtAddBalBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBalLink();
            }
        });
    }

    void getBalLink (){


        // Connectivity is checked before anything else, so when offline no request is started and
        // the busy indicator is never turned on.
        GlobalFunc.hideKeyboard(getActivity());
        if (!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }

        // The indicator stays on until onResponse or onErrorResponse turns it off.
        AfterAuthController.controller.indicator(true);
        // Parameters accumulate on the helper and are posted together by the send call below.
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", GlobalVar.key_api);
        try {
            // The amount is the balance with its minus sign stripped, e.g. a balance of "-150.5"
            // is sent as "150.5". If user_balance is missing, the exception is only logged and the
            // request still goes out without an amount.
            my_api.add_post_param("amount", AfterAuthController.controller.getUserSetting().getString("user_balance").replace("-", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        my_api.send(GlobalVar.e_api_get_liqpay_link, "str");

    }

    public void hide (){
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    public void show() {

        // Returns without showing anything unless the fragment is resumed.
        if (!(isResumed())){
            return;
        }

        try {
            // The balance text is updated only when both the view and the user settings exist;
            // otherwise the window still opens with its previous text.
            if (rootView != null && AfterAuthController.controller.getUserSetting() != null) {

                Log.d("####", AfterAuthController.controller.getUserSetting().toString());

                ((TextView) rootView.findViewById(R.id.TrackingDebtBalText)).setText(
                        AfterAuthController.controller.getBaseContext().getString(R.string.balance) + ": "
                                + AfterAuthController.controller.getUserSetting().getString("user_balance") + " " + AfterAuthController.controller.getBaseContext().getString(R.string.uah));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }


    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        try {
            // A status of 1 marks a failed request: code 401 logs the user out, any other code
            // shows the server's message, and in both cases no link is opened.
            if (response.getInt("status") == 1){
                if (response.getInt("code") == 401) {
                    AfterAuthController.controller.logout();
                }else {
                    Toast.showMsg(getContext(), response.getString("message"));
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On success the link under result is opened with ACTION_VIEW in whichever app handles it.
        // If status could not be read above, the exception is logged and this step is still tried.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(response.getJSONObject("result").getString("link"))));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // A transport failure shows a generic error and clears the indicator, so the screen is not
        // left busy.
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

}
