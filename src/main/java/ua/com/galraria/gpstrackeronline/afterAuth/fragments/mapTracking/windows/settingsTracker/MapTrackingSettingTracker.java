/*
 * Acts as an action panel for one tracker on the tracking map. update copies a map point's
 * coordinates, title and serial into fields, and the buttons then use those fields to fetch the
 * tracker's command list, open its movement history, show its mileage window or open a map-choice
 * dialog for a route. Each time the view is created, two child windows (command sending and
 * mileage) are re-added in a hidden state. The command list fetched by getCommandsList is passed
 * to the command window in onResponse, which is the only request this fragment's my_api sends.
 * update must run before the buttons are used, because sn and name start empty and lat and lon
 * start null.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.settingsTracker;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.AlertChoiceMap;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.getMiliego.MapTrackingGetMiliego;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.sendCommands.MapTrackingSendCommands;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.menuFragment.LineSelected;
import ua.com.galraria.gpstrackeronline.afterAuth.mapPoint.GpsMapPoint;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class MapTrackingSettingTracker extends Fragment implements my_api.OnRequestString {

    public Context context;
    private View rootView;
    public my_db my_db = new my_db();
    /**
     * sn and name start empty and are filled by update; they are then used by the command request,
     * the history navigation and the mileage window.
     */
    String sn = "";
    String name = "";
    String cmd = "";
    public MapTrackingSendCommands sendCommands = new MapTrackingSendCommands();
    public MapTrackingGetMiliego getMiliego = new MapTrackingGetMiliego();
    public my_api my_api = new my_api();
    /**
     * These stay null until update runs and are passed as they are to the route dialog.
     */
    Double lat;
    Double lon;
    /**
     * A new dialog object replaces this one every time configDesign runs.
     */
    public AlertChoiceMap dialogRoute;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_tracking_setting_tracker, null);
        context = this.rootView.getContext();
        my_api.init(context);
        my_api.ListenerOnRequestString(this);
        my_db.init(context);
        configDesign();
        return rootView;
    }

    public void configDesign() {


        // When the view is recreated, the child manager can still hold these same instances, so
        // they are removed before being added again below.
        for (int i = 0; i < getChildFragmentManager().getFragments().size(); i++) {
            if (getChildFragmentManager().getFragments().get(i) == sendCommands) {
                getChildFragmentManager().beginTransaction().remove(sendCommands).commit();
            }

            if (getChildFragmentManager().getFragments().get(i) == getMiliego) {
                getChildFragmentManager().beginTransaction().remove(getMiliego).commit();
            }


        }


        // Both child windows share one container and start hidden; each one appears only when its
        // own show is called.
        getChildFragmentManager().beginTransaction().add(R.id.TrackingSettingMarkerFrameLayout,sendCommands).commit();
        getChildFragmentManager().beginTransaction().hide(sendCommands).commit();
        getChildFragmentManager().beginTransaction().add(R.id.TrackingSettingMarkerFrameLayout,getMiliego).commit();
        getChildFragmentManager().beginTransaction().hide(getMiliego).commit();


        dialogRoute = new AlertChoiceMap();


        rootView.findViewById(R.id.mapTrackingSettingTrackerShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.SettingTrackerSendCommand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getCommandsList();

            }
        });

        rootView.findViewById(R.id.SettingTrackerHistoryMoving).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu highlight is moved to History before navigating, and the current
                // tracker's serial is passed along.
                AfterAuthController.controller.menu.selectedLine(LineSelected.History);
                AfterAuthController.controller.toMapHistory(sn);
            }
        });

        rootView.findViewById(R.id.SettingTrackerGetMileage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(GlobalVar.TAG,getMiliego.isVisible() + "");
                Log.d(GlobalVar.TAG,getChildFragmentManager().getFragments().toString());
                // The mileage window gets the current serial and name before it is made visible.
                getMiliego.update(sn,name);
                getMiliego.show();
            }
        });

        rootView.findViewById(R.id.SettingTrackerMakeRoute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored coordinates go to the dialog before it is shown in the child manager
                // under the tag "alert".
                dialogRoute.setLatLot(lat,lon);
                dialogRoute.show(getChildFragmentManager(),"alert");
            }
        });

        rootView.findViewById(R.id.mapTrackingSettingTrackerClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    public void getCommandsList() {
        // The controller activity serves as the context here for both the network check and the
        // toast.
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            Toast.showMsg(AfterAuthController.controller,getString(R.string.notAccessToInternet));
            return;
        }

        // The indicator is turned off in onResponse or onErrorResponse.
        AfterAuthController.controller.indicator(true);

        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        // The serial set by update selects which tracker's commands the server returns.
        my_api.add_post_param("sn", sn);

        my_api.send(GlobalVar.e_api_get_com_list, "str");
    }

    public void hide() {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    public void show() {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    /**
     * The first panel entry serves as both the visible title and the name later given to the
     * mileage window; for example, a panel whose first entry is "Car 1" titles the window "Car 1".
     */
    public void update(GpsMapPoint point) {
        lat = point.latitude;
        lon = point.longitude;
        TextView title = rootView.findViewById(R.id.mapTrackingSettingTrackerTitle);
        title.setText(point.panel.get(0));
        name = point.panel.get(0);
        sn = point.sn;
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        try {
            // A status of 1 is a failure: code 401 logs the user out through the controller, and
            // any other code shows the server message.
            if (response.getInt("status") == 1) {
                if (response.getInt("code") == 401) {
                    AfterAuthController.controller.logout();
                }
                else {
                    Toast.showMsg(context,response.getString("message"));
                }
                return;
            }

            // The array is stored on the command window before the empty check, so an empty result
            // still replaces any previous list.
            sendCommands.array = response.getJSONArray("result");
            if (sendCommands.array.length() == 0) {
                // With no commands, only a toast appears and the command window stays hidden.
                Toast.showMsg(context,getString(R.string.noCommandForTrackers));
            }
            else {
                // The list is refreshed before the window is shown, and the window receives the
                // serial to send commands to.
                sendCommands.updateRecycle();
                sendCommands.show();
                sendCommands.sn = sn;
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onErrorResponse() {
        // A transport failure shows a generic error and turns the indicator off, since no
        // onResponse follows.
        Toast.showMsg(context, getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }
}
