/*
 * Shows a closable list built from a JSONArray in a RecyclerView, and notifies a
 * TrackersTimezoneInitialized listener once its view is built. The owner sets jsonArray and
 * trackersTimezoneInitialized before the view is created. onCreateView then wires the list and
 * both close targets and fires the callback. show updates the adapter before revealing the
 * fragment, and hide conceals it; both fade through AfterAuthController.controller's support
 * fragment manager and call GlobalFunc.hideKeyboard.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import static android.R.animator.fade_in;
import static android.R.animator.fade_out;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters.TrackersTimezoneAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersTimezoneInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentTimeZonesList extends Fragment {
    public View rootView;
    my_db my_db = new my_db();
    RecyclerView recyclerView;
    TrackersTimezoneAdapter timezoneAdapter;
    /**
     * Handed to the adapter when it is built, or stored on the existing adapter by later
     * updateRecycle calls.
     */
    public JSONArray jsonArray;
    /**
     * Called on every view creation with no null check, so it must be assigned before the fragment
     * is first shown.
     */
    public TrackersTimezoneInitialized trackersTimezoneInitialized;

    public FragmentTimeZonesList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_time_zones_list, container, false);
        my_db.init(rootView.getContext());
        // Forces updateRecycle to build a fresh adapter for the RecyclerView of this new view;
        // without it, the new list would be left without an adapter.
        timezoneAdapter = null;
        configDesign();
        // Fired last, after the list and its adapter exist.
        trackersTimezoneInitialized.timezoneInitialized();
        return rootView;
    }

    void configDesign(){
        recyclerView = rootView.findViewById(R.id.TrackersTimezoneRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        updateRecycle();
        // The shadow and the close button share one action: hide, which keeps the fragment
        // attached for a later show.
        rootView.findViewById(R.id.TrackersTimezoneShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rootView.findViewById(R.id.TrackersTimezoneClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void updateRecycle(){
        // Unlike the models list, this has no try/catch, so it relies on configDesign having
        // already assigned recyclerView.
        if (timezoneAdapter == null){
            timezoneAdapter = new TrackersTimezoneAdapter(getContext(), jsonArray);
            recyclerView.setAdapter(timezoneAdapter);
        } else {
            // The adapter is cleared and notified first; jsonArray is assigned to it only
            // afterwards.
            timezoneAdapter.jsonArray = new JSONArray();
            timezoneAdapter.notifyDataSetChanged();
            timezoneAdapter.jsonArray = jsonArray;
        }
    }

    public void hide(){
        FragmentTransaction fragmentTransaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(fade_in,fade_out);
        fragmentTransaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){
        // Refreshes the adapter before the transaction, so the data change happens while the
        // fragment is still hidden.
        updateRecycle();
        FragmentTransaction fragmentTransaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(fade_in,fade_out);
        fragmentTransaction.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }
}
