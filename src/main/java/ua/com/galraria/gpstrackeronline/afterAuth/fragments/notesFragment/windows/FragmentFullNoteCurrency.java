/*
 * Overlay window that lists the rows supplied by NoteCurrencyAdapter in a vertical RecyclerView,
 * and is toggled with hide and show rather than being added or removed. onCreateView inflates the
 * layout, passes the view's context to my_db.init, builds the list in configDesign and then
 * signals the owner through the initialized callback. show refreshes the adapter before revealing
 * the fragment. Both hide and show commit a fade-animated transaction through the fragment manager
 * of AfterAuthController.controller.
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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters.NoteCurrencyAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesCurrencyInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentFullNoteCurrency extends Fragment {

    public View rootView;
    RecyclerView recyclerView;
    my_db my_db = new my_db();
    NoteCurrencyAdapter currencyAdapter;
    /**
     * Must be assigned before the view is created, because onCreateView calls it without a null
     * check.
     */
    public NotesCurrencyInitialized initialized;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_full_note_currency, container, false);
        my_db.init(rootView.getContext());
        // A recreated view holds a new RecyclerView with no adapter, so clearing the field makes
        // updateRecycle create and attach one instead of only notifying the old adapter.
        currencyAdapter = null;
        configDesign();
        initialized.currencyInitialized();
        return rootView;
    }

    void configDesign(){
        recyclerView = (RecyclerView) this.rootView.findViewById(R.id.FullNoteCurrencyListRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        updateRecycle();

        this.rootView.findViewById(R.id.FullNoteCurrencyListClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        this.rootView.findViewById(R.id.FullNoteCurrencyListShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    /**
     * On the first call this creates the adapter and attaches it; after that it only asks the
     * adapter to rebind every row. recyclerView must already exist, so this cannot run before
     * onCreateView.
     */
    public void updateRecycle(){
        if (currencyAdapter == null) {
            currencyAdapter = new NoteCurrencyAdapter(getContext());
            recyclerView.setAdapter(currencyAdapter);
        } else {
            currencyAdapter.notifyDataSetChanged();
        }
    }

    public void hide(){
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){
        // Rows are rebound before the fade-in, so data that changed while the window was hidden
        // shows up as soon as it appears.
        updateRecycle();
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

}
