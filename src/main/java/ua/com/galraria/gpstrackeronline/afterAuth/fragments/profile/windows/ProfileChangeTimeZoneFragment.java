/*
 * Shows a scrollable list of time zones in a dialog-style window and passes the chosen one to the
 * profile screen. The caller fills array before calling show, which builds or refreshes the list
 * adapter and scrolls to the adapter's selected row. A tap on a row reaches rowTimeZoneClicked and
 * is forwarded to toProfileFragment; the window is not hidden there.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.adapters.ProfileTimeZonesAdapters;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileTimeZoneClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileTimeZoneUpdated;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileChangeTimeZoneFragment extends Fragment implements ProfileTimeZoneClicked {

    public View rootView;

    public ProfileTimeZoneUpdated toProfileFragment;
    public ProfileTimeZonesAdapters listAdapter;
    public RecyclerView recyclerView;
    public JSONArray array;
    my_db my_db = new my_db();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_profile_change_time_zone, container, false);
        my_db.init(rootView.getContext());

        this.configDesign();

        return rootView;
    }

    void configDesign(){
        recyclerView = rootView.findViewById(R.id.ProfileChangeTimeZoneRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        // listAdapter is still null when the view is first created, so no adapter is set yet.
        // updateRecycle creates and attaches the real adapter on the first show.
        recyclerView.setAdapter(listAdapter);

        rootView.findViewById(R.id.ProfileChangeTimeZoneShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileChangeTimeZoneClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    /**
     * On the first call, this builds the adapter from array and registers this fragment as its
     * click protocol. Later calls reuse the same adapter object and give it the current array.
     */
    public void updateRecycle(){
        if(listAdapter == null) {
            listAdapter = new ProfileTimeZonesAdapters(getContext(), array);
            listAdapter.protocol = this;
            recyclerView.setAdapter(listAdapter);
        }else{
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();

            listAdapter.jsonArray = array;
        }
    }

    public void hide() {
        FragmentTransaction t = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        t.hide(this).commit();

        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show() {
        updateRecycle();
        // selectedRow is read from listAdapter, which exists only after updateRecycle above, so
        // the call order here is required.
        recyclerView.scrollToPosition(listAdapter.selectedRow);

        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction t = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        t.show(this).commit();
    }

    /**
     * The selection goes straight to the profile screen. toProfileFragment must be set beforehand,
     * because it is not null-checked.
     */
    @Override
    public void rowTimeZoneClicked(String timezone) {
        toProfileFragment.timeZoneUpdated(timezone);
    }
}
