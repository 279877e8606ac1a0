/*
 * Shows a closable list built from a JSONArray in a RecyclerView, and notifies a
 * TrackersModelInitialized listener once its view exists. The owner assigns jsonArray and
 * modelInitialized first. Creating the view then sets up the list and both close targets and fires
 * the callback. After that, show refreshes the adapter and reveals the fragment, while hide
 * conceals it again. Both go through the support fragment manager of
 * AfterAuthController.controller with a fade, and both call GlobalFunc.hideKeyboard.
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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters.TrackersModelAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersModelInitialized;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentModelsList extends Fragment {
    public View rootView;
    my_db my_db = new my_db();
    /**
     * Read by updateRecycle: passed to the adapter's constructor on the first call, and stored on
     * the existing adapter on later calls.
     */
    public JSONArray jsonArray;
    /**
     * Must be assigned before the view is created, because onCreateView calls it without a null
     * check.
     */
    public TrackersModelInitialized modelInitialized;
    RecyclerView recyclerView;
    TrackersModelAdapter modelAdapter;

    public FragmentModelsList() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_models_list, container, false);
        my_db.init(rootView.getContext());
        // Reset because every new view has a new RecyclerView; a leftover adapter would send
        // updateRecycle to its else branch, and the new list would never get an adapter.
        modelAdapter = null;
        configDesign();
        // Runs after configDesign, so the listener sees the RecyclerView and adapter already in
        // place.
        modelInitialized.modelInitialized();
        return rootView;
    }

    void configDesign(){
        recyclerView = rootView.findViewById(R.id.TrackersModelRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        updateRecycle();
        // Tapping the shadow or the close button only hides the fragment; it stays attached and
        // show can reveal it again.
        rootView.findViewById(R.id.TrackersModelShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rootView.findViewById(R.id.TrackersModelClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    public void updateRecycle(){
        try {
            // Only the first call after view creation builds the adapter and attaches it to the
            // list; later calls reuse that same adapter.
            if (modelAdapter == null){
                modelAdapter = new TrackersModelAdapter(getContext(), jsonArray);
                recyclerView.setAdapter(modelAdapter);
            } else {
                // The adapter is notified while it holds an empty array, and only then is it given
                // jsonArray.
                modelAdapter.jsonArray = new JSONArray();
                modelAdapter.notifyDataSetChanged();
                modelAdapter.jsonArray = jsonArray;
            }
        }catch (NullPointerException ignored){}
    }

    public void hide(){
        // Hiding instead of removing keeps the view and adapter alive, so show can reuse them.
        FragmentTransaction fragmentTransaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(fade_in,fade_out);
        fragmentTransaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){
        updateRecycle();
        FragmentTransaction fragmentTransaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(fade_in,fade_out);
        fragmentTransaction.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }
}
