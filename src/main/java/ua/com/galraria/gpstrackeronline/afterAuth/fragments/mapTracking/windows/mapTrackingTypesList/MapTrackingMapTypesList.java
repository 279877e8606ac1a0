/*
 * Shows a dismissible list of the three map display types in a RecyclerView. onCreateView builds
 * the view, fills the list through configDesign and updateRecycle, and then notifies
 * listInitialized, if one is set, that the list is ready. Each row is a JSON object holding a
 * localized name and a fixed type key. The shadow and close views both fade the fragment out
 * through hide, and show fades it back in.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.mapTrackingTypesList;

import android.content.Context;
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
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.adapters.MapTrackingMapTypesListAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.TypesListInitialized;

public class MapTrackingMapTypesList extends Fragment {
    public TypesListInitialized listInitialized;
    private View rootView;
    Context context;
    public RecyclerView recyclerView;
    public MapTrackingMapTypesListAdapter listAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_tracking_map_types_list, container, false);
        context = rootView.getContext();
        configDesign();
        // This runs after configDesign, so by now recyclerView is set and updateRecycle has made
        // sure listAdapter exists.
        if (listInitialized != null)
            listInitialized.typesListInitialized();
        return rootView;
    }

    void configDesign () {

        recyclerView = rootView.findViewById(R.id.ConfigMapTypesListRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // If listAdapter is still null at this point, the updateRecycle call at the end of this
        // method creates and attaches one.
        recyclerView.setAdapter(listAdapter);

        rootView.findViewById(R.id.ConfigMapTypesListShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ConfigMapTypesListClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        updateRecycle();
    }

    public void updateRecycle (){
        // The list is rebuilt from string resources on each call, so the names follow the current
        // locale; the order is standard, satellite, hybrid.
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject standart = new JSONObject();
            standart.put("name", getString(R.string.standart));
            // The type key stays the same in every language, while the name beside it is
            // translated.
            standart.put("type", "normal");
            jsonArray.put(standart);

            JSONObject sattelite = new JSONObject();
            sattelite.put("name", getString(R.string.sattelite));
            sattelite.put("type", "satellite");
            jsonArray.put(sattelite);

            JSONObject hybrid = new JSONObject();
            hybrid.put("name", getString(R.string.hybrid));
            hybrid.put("type", "hybrid");
            jsonArray.put(hybrid);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The first call creates the adapter and attaches it to the list; later calls reuse the
        // existing adapter and hand it the new array.
        if (listAdapter == null){
            listAdapter = new MapTrackingMapTypesListAdapter(context, jsonArray);
            recyclerView.setAdapter(listAdapter);
        }else {
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = jsonArray;
        }
    }

    public void hide (){
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    public void show() {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }
}
