/*
 * Overlay fragment that lists trackers for the notification filter. Its first row is a fixed
 * all-devices entry with sn "-1", followed by the trackers whose user_id matches the logged-in
 * user. onCreateView inflates the layout and wires the RecyclerView and its close controls. It
 * then builds the rows in updateRecycle and only after that notifies carInit. The owner reads
 * listAdapter directly and toggles visibility through show and hide, which both fade.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.windows;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.adapters.NotificationsAdapterCarList;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsCarInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;

public class NotificationCarList extends Fragment {

    /**
     * Assigned by NotificationsFilter right after it queues this fragment's add, so it is set
     * before onCreateView runs; a null value is skipped.
     */
    public NotificationsCarInitialized carInit;
    /**
     * Public because NotificationsFilter reads its jsonArray and selectedRow and sets its
     * protocol; it is created in updateRecycle when still null.
     */
    public NotificationsAdapterCarList listAdapter;
    private View rootView;
    Context context;
    public RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_car_list, container, false);
        context = rootView.getContext();
        // Must run before the callback below, because the listener reads listAdapter, which exists
        // only after updateRecycle.
        configDesign();
        if (carInit != null) carInit.carListInitialized();
        return rootView;
    }

    void configDesign(){
        recyclerView = rootView.findViewById(R.id.NotificationCarListRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // May still be null here on first creation; updateRecycle at the end of this method
        // attaches the real adapter.
        recyclerView.setAdapter(listAdapter);

        // Tapping the shadowed backdrop or the close button only hides the list and changes no
        // selection.
        rootView.findViewById(R.id.NotificationCarShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.NotificationCarClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        updateRecycle();
    }

    void updateRecycle(){
        Log.e(GlobalVar.TAG, "updateRecycle");
        // The fixed row always sits at index 0 with sn "-1", which matches the filter's default
        // sn.
        JSONArray tarray = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            object.put("tracker_sn", "-1");
            object.put("tracker_name", "Все устройства");
            tarray.put(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray devices = AfterAuthController.controller.getTrackersSetting();
        JSONObject userJson = AfterAuthController.controller.getUserSetting();

        // Keeps only trackers owned by the current user. For example, trackers with user_id 5, 7
        // and 5 and a user 5 give the rows all-devices, first and third. A tracker missing a key
        // is skipped by the catch while the loop continues.
        for (int i=0; i < devices.length(); i++){
            try {
                if (devices.getJSONObject(i).getInt("user_id") == userJson.getInt("user_id")){
                    JSONObject object = new JSONObject();
                    object.put("tracker_sn", devices.getJSONObject(i).getString("tracker_sn"));
                    object.put("tracker_name", devices.getJSONObject(i).getString("tracker_name"));
                    tarray.put(object);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // On the first build the adapter is created and attached. Later builds replace the
        // existing adapter's jsonArray field in place and leave its selectedRow untouched.
        if (listAdapter == null){
            listAdapter = new NotificationsAdapterCarList(context, tarray);
            recyclerView.setAdapter(listAdapter);
        } else {
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = tarray;
        }
    }

    /**
     * Used by both close controls and by the filter after a row is picked; commit is asynchronous,
     * so the fragment hides on a later frame.
     */
    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    /**
     * Called from the filter's car row; the fragment stays added and is only made visible again.
     */
    public void show(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }
}
