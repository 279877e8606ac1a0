/*
 * Overlay fragment that lists notification types for the filter. It shows seven fixed rows, each
 * pairing a type key with a label from string resources. Layout, close controls and show and hide
 * mirror the car list. After its rows are built, onCreateView calls typeInitialized, which lets
 * the owner wire clicks and labels. The owner also rebuilds the rows through updateRecycle after a
 * pick or a reset.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.windows;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.adapters.NotificationsAdapterTypeList;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsTypeInitialized;

public class NotificationTypeList extends Fragment {

    /**
     * Called in onCreateView with no null check, so it must be assigned before the view is
     * created; NotificationsFilter sets it right after queuing the add.
     */
    public NotificationsTypeInitialized typeInitialized;
    public NotificationsAdapterTypeList listAdapter;
    private View rootView;
    Context context;
    public RecyclerView recyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notification_type_list, container, false);
        context = rootView.getContext();
        configDesign();
        // Runs after configDesign so that listAdapter and its rows exist when the owner reads
        // selectedRow and jsonArray.
        typeInitialized.typeListInitialized();
        return rootView;
    }

    void configDesign(){
        recyclerView = rootView.findViewById(R.id.NotificationTypeListRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // Null on first creation; updateRecycle below creates and attaches the adapter.
        recyclerView.setAdapter(listAdapter);

        // Backdrop and close button both just hide the overlay.
        rootView.findViewById(R.id.NotificationTypeShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rootView.findViewById(R.id.NotificationTypeClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        updateRecycle();
    }

    /**
     * getString needs the fragment to be attached. That holds here, since the method is called
     * from onCreateView and later from the filter once this view exists.
     */
    void updateRecycle(){
        JSONArray tarray = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            // The "all" row sits at index 0, matching the filter's default type "all". The key,
            // not the label, is what rowTypeClicked passes on.
            object.put("type", "all");
            object.put("type_name", getString(R.string.allNotification));
            tarray.put(object);

            object = new JSONObject();
            object.put("type", "overspeed");
            object.put("type_name", getString(R.string.overspeed));
            tarray.put(object);

            object = new JSONObject();
            object.put("type", "note");
            object.put("type_name", getString(R.string.note));
            tarray.put(object);

            object = new JSONObject();
            object.put("type", "cmd");
            object.put("type_name", getString(R.string.command));
            tarray.put(object);

            object = new JSONObject();
            object.put("type", "polygon");
            object.put("type_name", getString(R.string.zone));
            tarray.put(object);

            object = new JSONObject();
            object.put("type", "alert");
            object.put("type_name", getString(R.string.emergency));
            tarray.put(object);

            object = new JSONObject();
            object.put("type", "engine");
            object.put("type_name", getString(R.string.engine));
            tarray.put(object);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first call creates and attaches the adapter. Later calls swap the existing adapter's
        // jsonArray and keep its selectedRow.
        if (listAdapter == null){
            listAdapter = new NotificationsAdapterTypeList(context, tarray);
            recyclerView.setAdapter(listAdapter);
        } else {
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = tarray;
        }
    }

    /**
     * Committed asynchronously with a fade, the same as the car list's hide.
     */
    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    /**
     * Invoked when the filter's type row is tapped.
     */
    public void show(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }
}
