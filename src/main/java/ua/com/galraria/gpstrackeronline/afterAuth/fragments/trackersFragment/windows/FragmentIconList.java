/*
 * Overlay grid that shows icons from jsonArray through a TrackersIconAdapter, four per row. The
 * caller must assign jsonArray and iconInitialized before the view is created, because
 * onCreateView builds the adapter from jsonArray and then calls iconInitialized with no null
 * check. show() runs updateRecycle so the adapter picks up the current jsonArray before the window
 * appears. The confirm, close and shadow controls all only hide the window.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters.TrackersIconAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersIconInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentIconList extends Fragment {

    my_db my_db = new my_db();

    /**
     * Data source for the grid, read on each updateRecycle call. The adapter is given this same
     * reference.
     */
    public JSONArray jsonArray;
    public TrackersIconInitialized iconInitialized;

    public View rootView;
    RecyclerView recyclerView;
    TrackersIconAdapter iconAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_icon_list, container, false);

        my_db.init(rootView.getContext());

        // Reset on every view creation. Without this, updateRecycle would take the else branch and
        // never attach an adapter to the newly created RecyclerView.
        iconAdapter = null;

        configDesign();

        // Fires after configDesign, so the grid and its adapter already exist when the receiver
        // runs.
        iconInitialized.iconsInitialized();

        return rootView;
    }

    void configDesign(){

        recyclerView = (RecyclerView) rootView.findViewById(R.id.TrackersIconRecycle);
        // Four columns: eight icons fill two rows, and nine start a third.
        recyclerView.setLayoutManager( new GridLayoutManager(getContext(), 4) );

        updateRecycle();

        rootView.findViewById(R.id.TrackersIconShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackersIconClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Confirm sends nothing itself and only hides the window, exactly like the shadow and
        // close controls.
        rootView.findViewById(R.id.TrackersIconConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

    }

    /**
     * The first call builds the adapter from jsonArray. Later calls set the adapter's array to an
     * empty one, notify it, and then point it at the current jsonArray.
     */
    public void updateRecycle(){
        if( iconAdapter == null ){
            iconAdapter = new TrackersIconAdapter( getContext(), jsonArray );
            // The adapter is created even if no RecyclerView exists yet, and it is attached only
            // when one does.
            if( recyclerView != null ) recyclerView.setAdapter( iconAdapter );

        } else {
            iconAdapter.jsonArray = new JSONArray();
            iconAdapter.notifyDataSetChanged();

            iconAdapter.jsonArray = jsonArray;
        }
    }

    /**
     * Fades the window out through the activity's support fragment manager, then dismisses the
     * keyboard.
     */
    public void hide(){
        FragmentManager fragmentManager = AfterAuthController.controller.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,  android.R.animator.fade_out);
        transaction.hide( this ).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){
        // Refreshes the adapter from jsonArray before the show transaction is committed.
        updateRecycle();
        FragmentManager fragmentManager = AfterAuthController.controller.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,  android.R.animator.fade_out);
        transaction.show( this ).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }
}
