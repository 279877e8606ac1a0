/*
 * Shows a dismissible list of commands and sends the chosen one to the server after asking for a
 * password. updateRecycle shows whatever is in array, and the adapter reports a tapped row through
 * commandChoice, which keeps the command id and opens a password dialog. alertConfirmTapped
 * rejects an empty password and otherwise calls sendCommand, which posts the stored token, push
 * token, sn, command id and password. The reply reaches onResponse or onErrorResponse because
 * onCreateView registered this fragment as the API listener, and both callbacks turn the busy
 * indicator off.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.sendCommands;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.adapters.MapTrackingCommandsAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.SendCommandRowClicked;
import ua.com.galraria.gpstrackeronline.global.AlertWithFields;
import ua.com.galraria.gpstrackeronline.global.FirebaseMessageService;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class MapTrackingSendCommands extends Fragment implements SendCommandRowClicked, AlertWithFields.AlertFieldInterface, my_api.OnRequestString {

    private View rootView;
    Context context;
    public RecyclerView recyclerView;
    public MapTrackingCommandsAdapter listAdapter;

    /**
     * Rows shown by updateRecycle; nothing in this class fills it, so the list stays empty until
     * something else assigns it.
     */
    public JSONArray array = new JSONArray();
    /**
     * Sent as the sn parameter with every command, so it must be set before a command is sent.
     */
    public String sn = "";
    /**
     * Id of the command last chosen in commandChoice; sendCommand sends whatever is stored here,
     * so each new choice replaces the previous one before the password is asked.
     */
    private String commandId = "";
    private my_api my_api = new my_api();
    private my_db my_db = new my_db();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_tracking_send_commands, container, false);
        context = rootView.getContext();
        my_db.init(context);
        my_api.init(context);
        // Registration routes replies to sendCommand's request into onResponse and
        // onErrorResponse.
        my_api.ListenerOnRequestString(this);
        configDesign();
        return rootView;
    }

    void configDesign() {
        recyclerView = rootView.findViewById(R.id.MapTrackingCommandsRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(listAdapter);

        rootView.findViewById(R.id.MapTrackingCommandsClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.MapTrackingCommandsShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void updateRecycle() {
        if (listAdapter == null) {
            listAdapter = new MapTrackingCommandsAdapter(context, array);
            // Setting the protocol is what makes row taps reach commandChoice.
            listAdapter.protocol = this;
            recyclerView.setAdapter(listAdapter);
        } else {
            // An existing adapter is reused and given the current array instead of being rebuilt.
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = array;
        }
    }

    public void hide() {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    public void show() {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    void sendCommand(String pass) {
        // Connectivity is checked against the controller's context, so when offline no request
        // starts and the indicator stays off.
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            return;
        }
        // The indicator stays on until one of the reply callbacks clears it.
        AfterAuthController.controller.indicator(true);
        // Parameters accumulate on the helper and are posted together by the send call at the end.
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("push_token", FirebaseMessageService.getStoredToken(context));
        my_api.add_post_param("sn", sn);
        my_api.add_post_param("cmd", commandId);
        my_api.add_post_param("com_pass", pass);
        my_api.send(GlobalVar.e_api_send_com, "str");
    }

    @Override
    public void commandChoice(String commandID, String commandName) {
        commandId = commandID;
        // This fragment is passed as the dialog's callback, which is why the entered text comes
        // back through alertConfirmTapped.
        AlertWithFields.showDialog(commandName, getString(R.string.writePassForSendCommand), this, getContext());
    }

    @Override
    public void alertConfirmTapped(String newPass) {
        // An empty password shows the same prompt as a message and sends nothing, so the user can
        // tap the command again.
        if (newPass.equals("")) {
            Toast.showMsg(context, getString(R.string.writePassForSendCommand));
            return;
        }
        sendCommand(newPass);
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        Log.e(GlobalVar.TAG, response.toString());
        try {
            // A status of 1 marks a failed request: code 401 logs the user out, any other code
            // shows the server's message.
            if (response.getInt("status") == 1) {
                if (response.getInt("code") == 401) {
                    AfterAuthController.controller.logout();
                } else {
                    Toast.showMsg(context, response.getString("message"));
                }
                return;
            }
            // A query_id of -1 is reported as not sent and any other value as sent; a missing
            // result or query_id only logs the exception and shows no message.
            if (response.getJSONObject("result").getInt("query_id") == -1) {
                Toast.showMsg(context, getString(R.string.commandNotSended));
            } else {
                Toast.showMsg(context, getString(R.string.commandIsSended));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // A transport failure shows a generic error and clears the indicator.
        Toast.showMsg(context, getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }
}
