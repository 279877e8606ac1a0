/*
 * Overlay window that lists the rows supplied by NotesTrackerAdapter in a vertical RecyclerView
 * and stays attached while it is hidden or shown. onCreateView inflates the layout, initialises
 * my_db with the view's context, sets up the list and close handlers in configDesign, and then
 * calls initialized so the owner knows the view exists. show rebinds the rows and fades the
 * fragment in, and hide fades it out. Both go through AfterAuthController.controller's fragment
 * manager.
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

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters.NotesTrackerAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesTrackersInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentFullNoteTrackers extends Fragment {

    public View rootView;
    RecyclerView recyclerView;
    my_db my_db = new my_db();
    NotesTrackerAdapter trackerAdapter;
    /**
     * Has to be set before the fragment's view is created, or onCreateView fails when calling it.
     */
    public NotesTrackersInitialized initialized;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_full_note_trackers, container, false);
        my_db.init(rootView.getContext());
        // Clearing the adapter here means the updateRecycle call inside configDesign creates one
        // for the newly inflated RecyclerView.
        trackerAdapter = null;
        configDesign();
        initialized.trackerInitialized();
        return rootView;
    }

    void configDesign(){
        recyclerView = (RecyclerView) this.rootView.findViewById(R.id.FullNoteTrackersListRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        // Because trackerAdapter was just cleared, this call takes the creation branch and
        // attaches a new adapter.
        updateRecycle();

        this.rootView.findViewById(R.id.FullNoteTrackersListClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        this.rootView.findViewById(R.id.FullNoteTrackersListShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    /**
     * The adapter is created only when the field is null; otherwise notifyDataSetChanged makes
     * every visible row bind again.
     */
    public void updateRecycle(){
        if (trackerAdapter == null) {
            trackerAdapter = new NotesTrackerAdapter(getContext());
            recyclerView.setAdapter(trackerAdapter);
        } else {
            trackerAdapter.notifyDataSetChanged();
        }
    }

    public void hide(){
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // commit only schedules the transaction, so the fragment is still visible when the next
        // line runs.
        transaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){
        updateRecycle();
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

}
