/*
 * Shows a hideable list of trackers for the notes filter and forwards a tapped tracker to its
 * output. List data arrives only through updateRecycle, and onCreateView reports readiness through
 * output.trackerInitialized without a null check, so output must be set before the view is
 * created.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentNoteFilterTrackers extends Fragment implements NoteTrackerOutput {

    public View rootView;
    RecyclerView recyclerView;

    public NoteTrackerOutput output;

    my_db my_db = new my_db();
    NoteFTrackerAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_note_filter_trackers, container, false);

        my_db.init(rootView.getContext());
        // Cleared so a recreated view gets a new adapter attached to its new RecyclerView on the
        // next updateRecycle.
        adapter = null;

        configDesign();
        output.trackerInitialized();

        return rootView;
    }

    void configDesign() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        rootView.findViewById(R.id.closeBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    /**
     * The first call creates the adapter with the given array and makes this fragment its click
     * listener; later calls replace the adapter's array and call notifyDataSetChanged so rows are
     * rebound. recyclerView must already be set by configDesign.
     */
    public void updateRecycle(JSONArray filterArr) {
        if (adapter == null) {
            adapter = new NoteFTrackerAdapter(getContext(), filterArr);
            adapter.adapterOutput = this;
            recyclerView.setAdapter(adapter);
        } else {
            adapter.jsonArray = new JSONArray();
            adapter.notifyDataSetChanged();
            adapter.jsonArray = filterArr;
        }
    }

    /**
     * Both the close button and the shadow overlay end here; the fragment stays attached, only
     * hidden.
     */
    public void hide() {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show() {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    @Override
    public void trackerInitialized() {

    }

    /**
     * Adapter taps pass straight to the owner.
     */
    @Override
    public void trackerClicked(JSONObject tracker) {
        output.trackerClicked(tracker);
    }
}
