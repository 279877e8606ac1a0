/*
 * Fragment for the map settings panel: traffic, my-location and clustering switches, plus a map
 * type picker shown in a child MapTrackingMapTypesList. Each setting is read from and written to
 * my_db under a MyDbKeys key, and each change is followed by configInitialized.updateMap so the
 * owning screen can redraw. onAttach makes this fragment the types list's listener. When the list
 * reports ready, typesListInitialized routes list selections to selectType, tells
 * configInitialized the panel is ready and shows the stored map type. The owner must assign
 * configInitialized before the user toggles a switch or picks a type.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.MapTrackingConfig;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.MapConfigInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.TypesListInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.mapConfigTypeSelect;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.mapTrackingTypesList.MapTrackingMapTypesList;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class MapTrackingConfig extends Fragment implements TypesListInitialized, mapConfigTypeSelect {
    public MapConfigInitialized configInitialized;
    public View rootView;
    public Context context;
    public my_db my_db = new my_db();
    /**
     * Created once with the fragment and reused, which is why configDesign can find it among the
     * child fragments and remove it before adding it again.
     */
    public MapTrackingMapTypesList typesList = new MapTrackingMapTypesList();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context comes from the inflated view, and my_db is initialised with it before
        // configDesign reads any stored value.
        rootView = inflater.inflate(R.layout.fragment_map_tracking_config, null);
        context = rootView.getContext();
        my_db.init(context);
        configDesign();
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        // Set here, before configDesign adds the list as a child, so the list's initialisation
        // callback reaches this fragment.
        typesList.listInitialized = this;
        super.onAttach(context);
    }

    void configDesign(){
        // If the list is already a child, as when the view is created again, it is removed first.
        // commit only queues the removal, so the list being scanned does not shrink during the
        // loop.
        for (int i = 0; i < getChildFragmentManager().getFragments().size(); i++) {
            if (getChildFragmentManager().getFragments().get(i) == typesList) {
                getChildFragmentManager().beginTransaction().remove(typesList).commit();
            }
        }
        // The add and the hide are queued as two transactions that run in that order, so the list
        // is attached but starts hidden until the map type row is tapped.
        getChildFragmentManager().beginTransaction().add(R.id.mapTrackingConfigMapFrameLayout, typesList).commit();
        getChildFragmentManager().beginTransaction().hide(typesList).commit();

        // Tapping either the shade or the close button hides the whole panel.
        rootView.findViewById(R.id.mapTrackingConfigMapShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.mapTrackingConfigMapClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.mapTrackingConfigMapTypeMap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typesList.show();
            }
        });

        // Each switch starts from its stored value, and on change writes the new value and asks
        // the owner to update the map; the other two switches below follow the same pattern.
        SwitchCompat trSwitch =  rootView.findViewById(R.id.mapTrackingConfigMapTraffic);
        trSwitch.setChecked(my_db.getBoolean(MyDbKeys.trafficStatus));
        trSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                my_db.set(MyDbKeys.trafficStatus, isChecked);
                configInitialized.updateMap();
            }
        });

        SwitchCompat myLocSwitch =  rootView.findViewById(R.id.mapTrackingConfigMapMyLocation);
        myLocSwitch.setChecked(my_db.getBoolean(MyDbKeys.myLocationStatus));
        myLocSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                my_db.set(MyDbKeys.myLocationStatus, isChecked);
                configInitialized.updateMap();
            }
        });

        SwitchCompat clusteringSwitch =  rootView.findViewById(R.id.mapTrackingConfigClustering);
        clusteringSwitch.setChecked(my_db.getBoolean(MyDbKeys.clusteringStatus));
        clusteringSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                my_db.set(MyDbKeys.clusteringStatus, isChecked);
                configInitialized.updateMap();
            }
        });
    }

    /**
     * hide and show only toggle visibility, with a fade, in the parent manager, so the panel keeps
     * its views and switch states between openings.
     */
    public void hide(){
        FragmentTransaction ft =  getParentFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    public void show(){
        FragmentTransaction ft =  getParentFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    @Override
    public void typesListInitialized() {
        // listAdapter must already exist when the list calls back, since its protocol is set here.
        typesList.listAdapter.protocol = this;
        if (configInitialized != null){
            configInitialized.mapConfigInitialized();
        }
        // A stored "non" is rewritten to "normal" before the label and selected row are chosen.
        if (my_db.getString(MyDbKeys.mapType).equals("non")){
            my_db.set(MyDbKeys.mapType, "normal");
        }
        TextView mapType = rootView.findViewById(R.id.mapTrackingConfigMapTypeMap);
        // Maps the stored key to label and row: "normal" gives row 0, "hybrid" gives row 2, and
        // any other value is shown as satellite with row 1.
        if (my_db.getString(MyDbKeys.mapType).equals("normal")){
            mapType.setText(getString(R.string.standart));
            typesList.listAdapter.selectedRow = 0;
        }
        else {
            if (my_db.getString(MyDbKeys.mapType).equals("hybrid")){
                typesList.listAdapter.selectedRow = 2;
                mapType.setText(getString(R.string.hybrid));
            }
            else {
                mapType.setText(getString(R.string.sattelite));
                typesList.listAdapter.selectedRow = 1;
            }
        }
        // Redraws the list so its highlight follows the new selectedRow.
        typesList.updateRecycle();
    }

    /**
     * The new key is stored before updateMap is called. The list is then hidden and redrawn, and
     * the label takes the display name passed in, not one worked out from the key.
     */
    @Override
    public void selectType(String innerName, String name) {
        // обновить список видимых пунктов
        // обновить название текущей карты
        my_db.set(MyDbKeys.mapType, innerName);
        typesList.hide();
        typesList.updateRecycle();
        configInitialized.updateMap();
        TextView mapType = rootView.findViewById(R.id.mapTrackingConfigMapTypeMap);
        mapType.setText(name);
    }

}
