/*
 * Overlay window that shows the rows supplied by NotesRemindersAdapter in a vertical RecyclerView,
 * hidden and shown in place rather than removed. onCreateView inflates the layout, initialises
 * my_db with the view's context, builds the list and listeners in configDesign, and only then
 * reports readiness through initialized. Later, show rebinds the rows before fading the fragment
 * in through AfterAuthController.controller's fragment manager. Tapping the close button or the
 * shadow hides it again.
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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters.NotesRemindersAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesRemindersInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentFullNoteReminders extends Fragment {

    public View rootView;
    RecyclerView recyclerView;
    my_db my_db = new my_db();
    NotesRemindersAdapter remindersAdapter;
    /**
     * Callback owned by the parent. It must be set before onCreateView, which invokes it
     * unconditionally.
     */
    public NotesRemindersInitialized initialized;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_full_note_reminders, container, false);
        my_db.init(rootView.getContext());
        // The adapter belongs to the previous view's RecyclerView, so it is reset here to force a
        // fresh one to be attached.
        remindersAdapter = null;
        configDesign();
        // Runs after configDesign, so by the time the owner is told, the RecyclerView already has
        // its adapter.
        initialized.reminderInitialized();
        return rootView;
    }

    void configDesign(){
        recyclerView = (RecyclerView) this.rootView.findViewById(R.id.FullNoteRemindersListRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Declares that adapter updates never change the RecyclerView's own size, letting it skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true);
        updateRecycle();

        this.rootView.findViewById(R.id.FullNoteRemindersListClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        this.rootView.findViewById(R.id.FullNoteRemindersListShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    /**
     * The first call attaches a new adapter; later calls only notify the existing one that all
     * data may have changed.
     */
    public void updateRecycle(){
        if (remindersAdapter == null) {
            remindersAdapter = new NotesRemindersAdapter(getContext());
            recyclerView.setAdapter(remindersAdapter);
        } else {
            remindersAdapter.notifyDataSetChanged();
        }
    }

    public void hide(){
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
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
