/*
 * Asks the server for a device's mileage over a chosen date-time range and shows the result in a
 * dialog. The owner calls update(sn, name) after the view exists, to set the device and the title.
 * The confirm button calls getMiliego, which posts the API key, the stored token, the serial and
 * the range. Because this fragment registers as my_api's string listener in onCreateView, the
 * reply arrives in onResponse or onErrorResponse. Both of those clear the busy indicator that
 * getMiliego turned on.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.getMiliego;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calen.WPDateTime;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.AlertNotification;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class MapTrackingGetMiliego extends Fragment implements my_api.OnRequestString {

    /**
     * Range pickers; configDesign sets them to cover a whole day, 00:00 to 23:59.
     */
    public WPDateTime wpDateTimeFrom,wpDateTimeTo;
    public Context context;
    public my_db my_db = new my_db();
    public String sn = "",name = "";
    public my_api my_api = new my_api();
    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_tracking_get_miliego,null);
        context = rootView.getContext();
        my_api.init(context);
        // Registers this fragment so that replies to send() are delivered to onResponse and
        // onErrorResponse here.
        my_api.ListenerOnRequestString(this);
        my_db.init(context);
        configDesign();
        return rootView;
    }

    void configDesign(){
        wpDateTimeFrom = rootView.findViewById(R.id.MapTrackingGetMiliegoFrom);
        wpDateTimeTo = rootView.findViewById(R.id.MapTrackingGetMiliegoTo);
        // Default times give an inclusive full-day range once ":00" seconds are appended in
        // getMiliego.
        wpDateTimeFrom.setTime(0,0);
        wpDateTimeTo.setTime(23,59);

        rootView.findViewById(R.id.MapTrackingGetMiliegoShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.MapTrackingGetMiliegoConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMiliego();
            }
        });

        rootView.findViewById(R.id.MapTrackingGetMiliegoClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    public void update(String sn,String name){
        this.sn = sn;
        this.name = name;

        TextView title = rootView.findViewById(R.id.MapTrackingGetMiliegoTitle);
        // Reads rootView, so calling update() before onCreateView would fail.
        title.setText(getResources().getString(R.string.miliego) + " " + name);
    }

    public void getMiliego(){

        // The offline check returns before the indicator is switched on, so there is nothing to
        // clear.
        if(!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)){
            Toast.showMsg(AfterAuthController.controller,getString(R.string.notAccessToInternet));
            return;
        }

        // Turned off again only by onResponse or onErrorResponse.
        AfterAuthController.controller.indicator(true);

        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("sn", sn);
        // Each bound is built as the picker's date string, a space, the picker's time and ":00"
        // for seconds.
        my_api.add_post_param("sdate", wpDateTimeFrom.getStringDate() + " " + wpDateTimeFrom.getTime() + ":00");
        my_api.add_post_param("edate", wpDateTimeTo.getStringDate() + " " + wpDateTimeTo.getTime() + ":00");
        my_api.send(GlobalVar.e_api_get_mileage,"str");
    }

    public void hide(){
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        transaction.hide(this).commit();
    }

    public void show(){
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        transaction.show(this).commit();
    }

    @Override
    public void onResponse(JSONObject response, String URI) {

        AfterAuthController.controller.indicator(false);

        try {
            // A status of 1 marks a failed request. Code 401 logs the user out; any other failure
            // shows the server's message.
            if (response.getInt("status") == 1) {
                if (response.getInt("code") == 401) {
                    AfterAuthController.controller.logout();
                } else {
                    Toast.showMsg(context, response.getString("message"));
                }
                return;
            }

            String title = getResources().getString(R.string.miliego) + " " + name;
            // The mileage is read as a string from result.mileage and shown as is, with no unit
            // conversion.
            String mes = getResources().getString(R.string.carRide) + " " + response.getJSONObject("result").getString("mileage");

            AlertNotification.showDialog(title,mes);

        } catch (JSONException e) {
            // A malformed reply is only logged; the indicator has already been turned off above.
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // Network or transport failure: a generic error toast, and the indicator is cleared.
        Toast.showMsg(context, getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }
}
