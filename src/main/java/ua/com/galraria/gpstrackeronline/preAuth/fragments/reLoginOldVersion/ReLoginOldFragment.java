/*
 * Signs in again with credentials that an older version of the app left in the "psTrackerPrefs"
 * shared preferences, as soon as the view is created. onCreateView sets up my_db and my_api and
 * registers this fragment as the listener, then calls sendReloginApi, which reads the stored
 * username and password and posts them to the auth endpoint. The reply arrives in onResponse. On
 * status 0 it saves the login and token, clears the old preferences and moves on to the after-auth
 * screen. On any other status it clears them too and returns to the auth fragment.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.reLoginOldVersion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Map;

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
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

public class ReLoginOldFragment extends Fragment implements my_api.OnRequestString{

    private View rootView;
    public Context context;
    public my_api my_api =  new my_api();
    public my_db my_db = new my_db();
    SharedPreferences sharedpreferences;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_re_login_old, null);
        context = rootView.getContext();


        // Both helpers need the context, and the listener must be registered before the request is
        // sent, or the reply has nowhere to go.
        my_db.init(context);
        my_api.init(context);
        my_api.ListenerOnRequestString(this);

        sendReloginApi();

        return rootView;
    }

    /**
     * Shows the indicator, then checks the network every 3000 ms, showing a toast each time, until
     * a connection exists; only then does it send the request.
     */
    void init() {
        AfterAuthController.controller.indicator(true);

        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }, 3000);
        } else {
            sendReloginApi();
        }
    }

    @SuppressLint("CommitPrefEdits")
    void sendReloginApi() {
        // The field is set here and read again in onResponse to clear the preferences, so
        // onResponse depends on this method having run first.
        sharedpreferences = getContext().getSharedPreferences("psTrackerPrefs", Context.MODE_MULTI_PROCESS);
        // A missing key gives null, which is posted as is; a stored value that is not a String
        // makes the casts below throw ClassCastException.
        Map<String, ?> oldCredentials = sharedpreferences.getAll();

        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("login", (String) oldCredentials.get("username"));
        my_api.add_post_param("pass_md5", (String) oldCredentials.get("password"));

        my_api.send(GlobalVar.e_api_auth, "str");
    }

    @Override
    public void onResponse(JSONObject json, String URI) {
        // The response carries the session token, so only the status is logged
        Log.d(GlobalVar.TAG, "status: " + json.optInt("status"));

        try {
            // Status 0 is the only success case; getJSONObject and getString throw if "result" or
            // its keys are absent, and the catch below only logs that.
            if (json.getInt("status") == 0) {
                my_db.set(MyDbKeys.user_login, json.getJSONObject("result").getString("user_login"));
                my_db.set(MyDbKeys.token, json.getJSONObject("result").getString("token"));
                my_db.set(MyDbKeys.clusteringStatus, false);

                // The old preferences are cleared in both branches, so the stored credentials are
                // tried only once.
                sharedpreferences.edit().clear().commit();

                PreAuthController.controller.toAfterAuthController();
            } else {
                sharedpreferences.edit().clear().commit();

                PreAuthController.controller.toAuthFragment();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {

    }
}
