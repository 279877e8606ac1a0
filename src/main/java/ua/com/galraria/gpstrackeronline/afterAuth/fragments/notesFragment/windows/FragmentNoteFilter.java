/*
 * Drives a notes filter panel where the user picks one user and then one of that user's trackers,
 * and sends the pair to a NoteFilterOutput on confirm. Two child list fragments, one for users and
 * one for trackers, are added hidden to the same frame layout and report taps back through
 * userClicked and trackerClicked. Picking a user rebuilds the tracker list from the controller's
 * tracker settings and resets the tracker choice to its first row. Confirmed row indexes are kept
 * so that reopening the panel restores them and drops picks that were never confirmed.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NoteFilterOutput;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;

public class FragmentNoteFilter extends Fragment implements NotesUserOutput, NoteTrackerOutput {

    public FragmentNoteFilterUsers filterUsers = new FragmentNoteFilterUsers();
    public FragmentNoteFilterTrackers filterTrackers = new FragmentNoteFilterTrackers();

    public View rootView;

    /**
     * Each element is itself a JSONArray whose index 0 holds the user id and index 2 the name
     * shown on screen.
     */
    public JSONArray userArray = new JSONArray();
    public String user_id = "";
    private String tracker_sn = "";
    public NoteFilterOutput output;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView =  inflater.inflate(R.layout.fragment_note_filter, container, false);

        configDesign();

        return rootView;
    }

    /**
     * Row indexes saved on confirm and put back by show.
     */
    private Integer uIndexCon = 0;
    private Integer tIndexCon = 0;


    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // output is set before each add so the child's onCreateView can call back here; the
        // trackers child calls trackerInitialized without a null check, and that calls
        // this.output, so both must be set by now.
        filterUsers.output = this;
        // Each child is added and then hidden in separate commits, so it stays attached but
        // invisible until its own show is called.
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.NotesFrameLayout, filterUsers).commit();
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(filterUsers).commit();

        filterTrackers.output = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.NotesFrameLayout, filterTrackers).commit();
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(filterTrackers).commit();
    }

    public void setUserArray(JSONArray userArray) {
        this.userArray = userArray;
        try {
            // An empty array leaves the label unchanged, and the later getJSONArray(0) throws and
            // is only logged.
            if (userArray.length() != 0) {
                ((TextView)rootView.findViewById(R.id.textView1)).setText(userArray.getJSONArray(0).getString(2));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Selecting row 0 and replaying a click on the first user fills the tracker list for that
        // user, so a non-empty list starts on its first user.
        filterUsers.updateRecycle(userArray);
        filterUsers.adapter.selectedRow = 0;
        try {
            userClicked(this.userArray.getJSONArray(0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void configDesign() {
        rootView.findViewById(R.id.shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });


        rootView.findViewById(R.id.closeBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });


        rootView.findViewById(R.id.confirmBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving the indexes here is what lets show discard later unconfirmed picks.
                uIndexCon = filterUsers.adapter.selectedRow;
                tIndexCon = filterTrackers.adapter.selectedRow;
                output.confirmTapped(user_id, tracker_sn);
                hide();
            }
        });


        rootView.findViewById(R.id.usersBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterUsers.show();
            }
        });

        rootView.findViewById(R.id.carsBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterTrackers.show();
            }
        });
    }



    public void hide() {
        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }


    public void show() {
        // Any NullPointerException, for example from an adapter that updateRecycle has not created
        // yet, ends the method silently and the panel is not shown.
        try {
            // Example: confirm user row 2 and tracker row 1, then tap user row 0 and close; show
            // puts back rows 2 and 1 and replays both clicks so labels, user_id and tracker_sn
            // match the confirm.
            filterUsers.adapter.selectedRow = uIndexCon;

            try {
                userClicked(filterUsers.adapter.jsonArray.getJSONArray(uIndexCon));
                // Applied after userClicked because that call resets the tracker row to 0 and
                // rebuilds the tracker list.
                filterTrackers.adapter.selectedRow = tIndexCon;
                trackerClicked(filterTrackers.adapter.jsonArray.getJSONObject(tIndexCon));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            GlobalFunc.hideKeyboard(getActivity());
            FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            ft.show(this).commit();
        } catch (NullPointerException e) {
        }
    }


    /**
     * Leads the list with an entry whose tracker_sn is -1, then adds the settings matching
     * user_id. Example: two matches give three entries; one gives length 2, so the lead entry is
     * dropped; none give length 1, which is dropped and replaced by a placeholder with tracker_sn
     * 0, so the result has at least one entry.
     */
    public JSONArray getTrackersArr() {
        JSONArray arr = new JSONArray();

        try {
            JSONObject obj = new JSONObject();
            obj.put("tracker_sn", "-1");
            obj.put("user_id", user_id);
            obj.put("tracker_name", getContext().getString(R.string.all_trackers));
            arr.put(obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        JSONArray trackersSetting = AfterAuthController.controller.getTrackersSetting();
        for (int i = 0; i < trackersSetting.length(); i++) {
            try {
                JSONObject trackerSetting = trackersSetting.getJSONObject(i);
                // A setting without user_id throws here and is skipped by the catch.
                if (trackerSetting.getString("user_id").equals(user_id)) {
                    arr.put(trackerSetting);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // the "all trackers" entry is only kept when the user has more than one tracker
        if (arr.length() <= 2) {
            arr.remove(0);
        }

        if (arr.length() == 0) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("tracker_sn", "0");
                obj.put("user_id", user_id);
                obj.put("tracker_name", getContext().getString(R.string.no_trackers));
                arr.put(obj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return arr;
    }

    @Override
    public void userClicked(JSONArray user) {
        try {
            ((TextView)rootView.findViewById(R.id.textView1)).setText(user.getString(2));

            // Must be set before getTrackersArr, which filters on it.
            user_id = user.getString(0);

            filterUsers.updateRecycle(userArray);
            filterTrackers.updateRecycle(getTrackersArr());
            // The list is rebuilt first because updateRecycle creates the adapter on first use;
            // then row 0 is selected and clicked so tracker_sn belongs to the new user.
            filterTrackers.adapter.selectedRow = 0;
            trackerClicked(getTrackersArr().getJSONObject(0));

            filterUsers.hide();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void trackerInitialized() {
        output.filterInitialized();
    }

    @Override
    public void trackerClicked(JSONObject tracker) {
        try {
            ((TextView)rootView.findViewById(R.id.textView2)).setText(tracker.getString("tracker_name"));
            Log.d(GlobalVar.TAG, tracker.toString());

            tracker_sn = tracker.getString("tracker_sn");

            // Rebuilding the list makes the adapter rebind, which redraws the row the tap marked
            // in selectedRow.
            filterTrackers.updateRecycle(getTrackersArr());
            filterTrackers.hide();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing; the owner learns of readiness only through trackerInitialized.
     */
    @Override
    public void userInitialized() {

    }
}
