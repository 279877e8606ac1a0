/*
 * A fragment that shows the user's trackers as a tappable list and can be hidden or shown with a
 * fade. onCreateView inflates the layout and configDesign wires up the RecyclerView and the two
 * close targets. updateRecycle then builds the list from
 * AfterAuthController.controller.getTrackersSetting(), keeping only serial, name and model type.
 * After the view is ready, carInit is notified. hide and show run fragment transactions on the
 * controller's support fragment manager.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.windows;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.adapters.MapHistoryAdapterCarList;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.protocols.MapHistoryCarInitialized;

public class MapHistoryCarList extends Fragment {

    Context context;
    public MapHistoryAdapterCarList listAdapter;
    public RecyclerView recyclerView;
    private View rootView;

    /**
     * Must be assigned before onCreateView runs to receive the carInitialized call.
     */
    public MapHistoryCarInitialized carInit;

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_history_car_list, container, false);
        context = rootView.getContext();

        configDesign();

        if (carInit != null) {
            carInit.carInitialized();
        }

        return rootView;
    }

    void configDesign() {
        recyclerView = rootView.findViewById(R.id.MapHistoryCarListRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // listAdapter may still be null on the first creation; updateRecycle below then creates
        // one and attaches it.
        recyclerView.setAdapter(listAdapter);

        rootView.findViewById(R.id.MapHistoryCarShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.MapHistoryCarClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        updateRecycle();

    }


    public void updateRecycle() {
        JSONArray dataServer = AfterAuthController.controller.getTrackersSetting();
        JSONArray dataApp = new JSONArray();
        // Each tracker is copied into a new object with only the three fields the adapter reads.
        // If any key is missing, getString throws before dataApp.put, so that tracker is left out.
        // For example, three trackers where the second lacks "tracker_model_type" give two rows.
        for (int i = 0; i < dataServer.length(); i++) {
            try {
                JSONObject sendObj = new JSONObject();
                sendObj.put("tracker_sn", dataServer.getJSONObject(i).getString("tracker_sn"));
                sendObj.put("tracker_name", dataServer.getJSONObject(i).getString("tracker_name"));
                sendObj.put("tracker_model_type", dataServer.getJSONObject(i).getString("tracker_model_type"));
                dataApp.put(sendObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The first branch needs context and recyclerView, which configDesign sets, so this must
        // run after the view is created.
        if (listAdapter == null) {
            listAdapter = new MapHistoryAdapterCarList(context, dataApp);
            recyclerView.setAdapter(listAdapter);
        } else {
            // A later call keeps the same adapter object and only replaces its data, so the
            // adapter's selectedRow and protocol carry over.
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = dataApp;
        }
    }


    /**
     * Hiding keeps the fragment and its view attached, so show can bring it back without
     * rebuilding the list.
     */
    public void hide() {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    public void show() {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

}
