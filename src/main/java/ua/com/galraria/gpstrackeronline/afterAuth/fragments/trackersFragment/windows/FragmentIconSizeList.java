/*
 * Overlay list that shows icon sizes from jsonArray through a TrackersIconSizeAdapter, one per
 * row. The caller must assign jsonArray and trackersIconSizeInitialized before the view is
 * created: onCreateView builds the adapter and then calls the callback with no null check. show()
 * runs updateRecycle before the window appears. Only the shadow and close controls are wired, and
 * both just hide the window.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters.TrackersIconSizeAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersIconSizeInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentIconSizeList extends Fragment {

    my_db my_db = new my_db();

    /**
     * Data source for the list, read on each updateRecycle call and handed to the adapter as the
     * same reference.
     */
    public JSONArray jsonArray;
    public TrackersIconSizeInitialized trackersIconSizeInitialized;

    public View rootView;
    RecyclerView recyclerView;
    TrackersIconSizeAdapter iconSizeAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_icon_size_list, container, false);

        my_db.init(rootView.getContext());

        // Reset on every view creation so updateRecycle attaches a fresh adapter to the new
        // RecyclerView instead of taking the else branch.
        iconSizeAdapter = null;

        configDesign();

        // Fires after configDesign, when the list and adapter already exist.
        trackersIconSizeInitialized.iconSizeInitialized();

        return rootView;
    }

    void configDesign(){

        recyclerView = (RecyclerView) rootView.findViewById(R.id.TrackersIconSizeRecycle);
        recyclerView.setLayoutManager( new LinearLayoutManager( getContext() ) );
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);

        updateRecycle();

        rootView.findViewById(R.id.TrackersIconSizeShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackersIconSizeClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

    }

    /**
     * recyclerView is used with no null check, so this must not run before configDesign has set
     * it. On later calls the adapter is emptied, notified, and then pointed at the current
     * jsonArray.
     */
    public void updateRecycle(){
        if( iconSizeAdapter == null ){
            iconSizeAdapter = new TrackersIconSizeAdapter( getContext(), jsonArray );
            recyclerView.setAdapter( iconSizeAdapter );

        } else {
            iconSizeAdapter.jsonArray = new JSONArray();
            iconSizeAdapter.notifyDataSetChanged();

            iconSizeAdapter.jsonArray = jsonArray;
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
