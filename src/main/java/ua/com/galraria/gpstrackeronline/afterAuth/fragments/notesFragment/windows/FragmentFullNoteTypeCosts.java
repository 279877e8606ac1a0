/*
 * Overlay window that lists the rows supplied by NotesTypesCostsAdapter in a vertical RecyclerView
 * and is hidden or shown rather than removed. onCreateView inflates the layout, initialises my_db
 * with the view's context, builds the list and the close handlers, and finally calls
 * initialized.typesInitialized. show refreshes the adapter first and then commits a fade-in
 * transaction through AfterAuthController.controller's fragment manager. hide commits the matching
 * fade-out.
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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters.NotesTypesCostsAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesTypesCostsInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentFullNoteTypeCosts extends Fragment {

    public View rootView;
    RecyclerView recyclerView;
    my_db my_db = new my_db();
    NotesTypesCostsAdapter typesCostsAdapter;
    /**
     * Set by the owner before the view is created, since onCreateView dereferences it.
     */
    public NotesTypesCostsInitialized initialized;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_full_note_type_costs, container, false);
        my_db.init(rootView.getContext());
        // Without this reset, a recreated view would keep the old adapter reference, and its new
        // RecyclerView would never get an adapter.
        typesCostsAdapter = null;
        configDesign();
        // Called after configDesign, so the owner can safely call show or updateRecycle from this
        // callback.
        initialized.typesInitialized();
        return rootView;
    }

    void configDesign(){
        recyclerView = (RecyclerView) this.rootView.findViewById(R.id.FullNoteTypesCostsListRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        updateRecycle();

        this.rootView.findViewById(R.id.FullNoteTypesCostsListClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        this.rootView.findViewById(R.id.FullNoteTypesCostsListShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    /**
     * Needs recyclerView from configDesign. It creates and attaches the adapter once, and after
     * that only notifies it so that all rows rebind.
     */
    public void updateRecycle(){
        if (typesCostsAdapter == null) {
            typesCostsAdapter = new NotesTypesCostsAdapter(getContext());
            recyclerView.setAdapter(typesCostsAdapter);
        } else {
            typesCostsAdapter.notifyDataSetChanged();
        }
    }

    public void hide(){
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // The custom animations set just before apply to this hide, which fades the window out.
        transaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){
        // Rebinds the rows first, so changes made while hidden appear when the window fades in.
        updateRecycle();
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

}
