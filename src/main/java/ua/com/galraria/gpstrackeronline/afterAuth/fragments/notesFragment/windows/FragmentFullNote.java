/*
 * Shows one note in a full-screen panel and lets the user view, create, update or delete it
 * through my_api POST requests. updateView fills the panel from a note's JSON and shows the edit
 * and delete buttons; resetView clears it for a new note and shows the create button. Three child
 * fragments (tracker list, reminder list, single-field editor) are attached after a short delay
 * and report back through the interface methods below, which write the chosen values into this
 * panel's views. Server replies arrive in onResponse, which hides the panel and asks output to
 * reload the notes on success.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calen.WPDate;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.FullNoteEditParamChanged;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesFullNoteOutput;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesRemindersInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesRemindersOutput;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesTrackersInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesTrackersOutput;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

/**
 * Acts as the callback target for its three child fragments and as the listener for my_api
 * replies, so every result of this screen flows back through the overridden methods at the bottom.
 */
public class FragmentFullNote extends Fragment implements NotesTrackersInitialized, NotesRemindersInitialized, FullNoteEditParamChanged, my_api.OnRequestString {

    /**
     * Every method reads and writes its views through this, so none of them may run before
     * onCreateView has inflated it.
     */
    public View rootView;
    /**
     * Per-fragment instance, initialised in onCreateView; it only supplies the stored token sent
     * with each request.
     */
    my_db my_db = new my_db();
    /**
     * Shared by the add, update and delete requests; onResponse tells them apart by the endpoint
     * passed to send.
     */
    my_api my_api = new my_api();
    /**
     * Built once in alertDel; both of its buttons dismiss it.
     */
    public AlertDialog delDialog;

    /**
     * The same three instances are removed and re-added by reloadFragments each time the view is
     * created, so their adapters and selected rows are what the save requests read.
     */
    public FragmentFullNoteTrackers fragmentFullNoteTrackers = new FragmentFullNoteTrackers();
    public FragmentFullNoteReminders fragmentFullNoteReminders = new FragmentFullNoteReminders();
    public FragmentFullNoteEditParam fragmentFullNoteEditParam = new FragmentFullNoteEditParam();

    /**
     * Set only by updateView and sent as id by update and delete; resetView leaves it unchanged,
     * but create mode hides the buttons that send it.
     */
    private String noteId = "";

    /**
     * Must be assigned by the owner before any request succeeds, because onResponse calls it
     * without a null check.
     */
    public NotesFullNoteOutput output;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_full_note, container, false);

        my_db.init(rootView.getContext());
        my_api.init(getContext());
        // Registers this fragment so the request results come back to onResponse and
        // onErrorResponse.
        my_api.ListenerOnRequestString(this);

        configDesign();

        return rootView;
    }

    void configDesign(){

        // Only schedules the child fragments; they are attached about 100 ms later, not before
        // this method returns.
        reloadFragments();
        // Needs getActivity to be non-null, which holds here because it runs from onCreateView.
        alertDel();

        ((WPDate)rootView.findViewById(R.id.FullNoteDate)).setPrintFullDate(false);
        ((WPDate)rootView.findViewById(R.id.FullNoteDateRemind)).setPrintFullDate(false);

        // Tapping the dimmed area around the card closes the panel just like the close button.
        rootView.findViewById(R.id.FullNoteShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        rootView.findViewById(R.id.FullNoteClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        // This button is visible only in view mode, set by updateView.
        rootView.findViewById(R.id.FullNoteEditBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editNoteApi();
            }
        });
        rootView.findViewById(R.id.FullNoteDelBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getButton returns the dialog buttons only after show has created them, so the
                // colours are applied after show on every tap.
                delDialog.show();

                delDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                delDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
        // Visible only in create mode, set by resetView.
        rootView.findViewById(R.id.FullNoteCreateBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNoteApi();
            }
        });

        // CONTROL
        rootView.findViewById(R.id.FullNoteNameTrackerLinear).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracker list opens inside this panel's frame layout, where addFragments
                // placed it hidden.
                fragmentFullNoteTrackers.show();
            }
        });
        rootView.findViewById(R.id.FullNoteRemindBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentFullNoteReminders.show();
            }
        });
        // Each editable field hands its current text and a key string to the shared editor; the
        // editor returns the key to paramChanged, which uses it to pick the TextView to write.
        // Example: tapping the price passes "cost", and paramChanged writes FullNotePrice.
        rootView.findViewById(R.id.FullNoteMiliego).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentFullNoteEditParam.update(((TextView)rootView.findViewById(R.id.FullNoteMiliego)).getText().toString(),"miliego");
                fragmentFullNoteEditParam.show();
            }
        });
        rootView.findViewById(R.id.FullNoteName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentFullNoteEditParam.update(((TextView)rootView.findViewById(R.id.FullNoteName)).getText().toString(),"name");
                fragmentFullNoteEditParam.show();
            }
        });
        rootView.findViewById(R.id.FullNotePrice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentFullNoteEditParam.update(((TextView)rootView.findViewById(R.id.FullNotePrice)).getText().toString(),"cost");
                fragmentFullNoteEditParam.show();
            }
        });
        rootView.findViewById(R.id.FullNoteDescription).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentFullNoteEditParam.update(((TextView)rootView.findViewById(R.id.FullNoteDescription)).getText().toString(),"description");
                fragmentFullNoteEditParam.show();
            }
        });
        rootView.findViewById(R.id.FullNoteMiliegoRemind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentFullNoteEditParam.update(((TextView)rootView.findViewById(R.id.FullNoteMiliegoRemind)).getText().toString(),"miliegoRemind");
                fragmentFullNoteEditParam.show();
            }
        });

    }

    /**
     * Builds the delete confirmation once; the title and button texts come from string resources.
     */
    void alertDel(){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.youWantToDeleteNote));

        // Add the buttons
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            // delNoteApi runs first and may return early on no network or an empty name; the
            // dialog closes either way.
            public void onClick(DialogInterface dialog, int id) {
                // User clicked OK button
                delNoteApi();
                delDialog.dismiss();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
                delDialog.dismiss();
            }
        });
        // Set other dialog properties
        builder.setCancelable(true);

        // Create the AlertDialog
        delDialog = builder.create();

    }

    /**
     * If the tracker child is already in the activity's fragment list from an earlier
     * onCreateView, all three children are removed; only the tracker one is checked, since the
     * three are always added together. The loop bound stays stable because commit is asynchronous
     * and the list does not change during the loop.
     */
    public void reloadFragments(){

        for (int i = 0; i<AfterAuthController.controller.getSupportFragmentManager().getFragments().size(); i++){
            if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i) == fragmentFullNoteTrackers){
                AfterAuthController.controller.getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragmentFullNoteTrackers)
                        .commit();
                AfterAuthController.controller.getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragmentFullNoteReminders)
                        .commit();
                AfterAuthController.controller.getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragmentFullNoteEditParam)
                        .commit();
            }
        }

        // Adding is posted 100 ms later on the main thread so the removal transactions above have
        // run first; adding an instance that is still attached makes the fragment manager throw
        // IllegalStateException.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                addFragments();
            }
        }, 100);

    }

    /**
     * Uses the activity's fragment manager, not the child manager, so the children live at
     * activity level while their container sits inside this fragment's layout.
     */
    void addFragments(){

        // Each child is added and then hidden in a separate transaction, so it is present but
        // invisible until its show is called.
        AfterAuthController.controller.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.FullNoteFrameLayout,fragmentFullNoteTrackers)
                .commit();
        // The back-reference lets the child call trackerInitialized on this fragment.
        fragmentFullNoteTrackers.initialized = FragmentFullNote.this;
        AfterAuthController.controller.getSupportFragmentManager()
                .beginTransaction()
                .hide(fragmentFullNoteTrackers)
                .commit();

        AfterAuthController.controller.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.FullNoteFrameLayout,fragmentFullNoteReminders)
                .commit();
        fragmentFullNoteReminders.initialized = FragmentFullNote.this;
        AfterAuthController.controller.getSupportFragmentManager()
                .beginTransaction()
                .hide(fragmentFullNoteReminders)
                .commit();

        AfterAuthController.controller.getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.FullNoteFrameLayout,fragmentFullNoteEditParam)
                .commit();
        // The editor reports edits through paramChanged via this reference.
        fragmentFullNoteEditParam.protocol = FragmentFullNote.this;
        AfterAuthController.controller.getSupportFragmentManager()
                .beginTransaction()
                .hide(fragmentFullNoteEditParam)
                .commit();

    }

    /**
     * Fades this whole panel out and closes the soft keyboard that the editor may have left open.
     */
    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }
    /**
     * The panel stays attached while hidden, so show only fades it back in with its current
     * contents.
     */
    public void show(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Requires every key read below to exist; the first missing key throws JSONException, which is
     * only logged, leaving the fields set before it changed and the buttons in their previous
     * mode.
     */
    public void updateView(JSONObject note){
        try {
            noteId = note.getString("id");
            ((ScrollView)rootView.findViewById(R.id.FullNoteScrollView)).fullScroll(View.FOCUS_UP);
            // Shows or hides the reminder rows first, using the same code that selects the
            // reminder row further down.
            configRemind(note.getString("remind"));

            Locale locale = getContext().getResources().getConfiguration().locale;
            ((TextView)rootView.findViewById(R.id.FullNoteMiliegoRemind)).setText("0");
            ((WPDate)rootView.findViewById(R.id.FullNoteDateRemind)).setDate(Calendar.getInstance(locale));
            ((WPDate)rootView.findViewById(R.id.FullNoteDate)).setDate(note.getString("date"));
            ((TextView)rootView.findViewById(R.id.FullNoteName)).setText(note.getString("subject"));
            ((TextView)rootView.findViewById(R.id.FullNoteMiliego)).setText(note.getString("distance"));
            ((TextView)rootView.findViewById(R.id.FullNoteDescription)).setText(note.getString("note"));
            // A note carries either an income or a cost. Example: income "0" and cost "120" shows
            // 120; income "50" shows 50. The shown value is later sent back as cost.
            if (note.getString("income").equals("0"))
                ((TextView)rootView.findViewById(R.id.FullNotePrice)).setText(note.getString("cost"));
            else
                ((TextView)rootView.findViewById(R.id.FullNotePrice)).setText(note.getString("income"));
            // The remind code is used directly as the reminder row index; a non-numeric value
            // raises NumberFormatException, which the JSONException catch does not handle.
            fragmentFullNoteReminders.remindersAdapter.selectedRow = new Integer(note.getString("remind"));
            fragmentFullNoteReminders.updateRecycle();
            ((TextView)rootView.findViewById(R.id.FullNoteNameTracker)).setText(note.getString("sn"));
            // The serial number shown just above stays as the fallback; a tracker with a matching
            // sn replaces it with its name and becomes the selected row. With no match, the
            // tracker adapter's selectedRow keeps its earlier value.
            for (int i = 0; i<fragmentFullNoteTrackers.trackerAdapter.jsonArray.length(); i++){
                if (fragmentFullNoteTrackers.trackerAdapter.jsonArray.getJSONObject(i).getString("sn").equals(note.getString("sn"))){
                    ((TextView)rootView.findViewById(R.id.FullNoteNameTracker)).setText(fragmentFullNoteTrackers.trackerAdapter.jsonArray.getJSONObject(i).getString("name"));
                    fragmentFullNoteTrackers.trackerAdapter.selectedRow = i;
                    fragmentFullNoteTrackers.updateRecycle();
                }
            }
            ((TextView)rootView.findViewById(R.id.FullNoteMiliegoRemind)).setText(note.getString("distance_remind"));
            ((WPDate)rootView.findViewById(R.id.FullNoteDateRemind)).setPrintFullDate(false);
            ((WPDate)rootView.findViewById(R.id.FullNoteDateRemind)).setDate(note.getString("date_remind"));
            // View mode: an existing note can be edited or deleted but not created again.
            rootView.findViewById(R.id.FullNoteEditBut).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.FullNoteDelBut).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.FullNoteCreateBut).setVisibility(View.GONE);
        } catch (JSONException e) {
            Log.d(GlobalVar.TAG,e.getLocalizedMessage());
        }
    }
    /**
     * Create-mode defaults: no reminder, both dates set to now, empty text fields, price "0", and
     * the first reminder and tracker rows selected.
     */
    public void resetView(){

        configRemind("0");

        Locale locale = getContext().getResources().getConfiguration().locale;
        ((TextView)rootView.findViewById(R.id.FullNoteMiliegoRemind)).setText("0");
        ((WPDate)rootView.findViewById(R.id.FullNoteDateRemind)).setDate(Calendar.getInstance(locale));
        ((WPDate)rootView.findViewById(R.id.FullNoteDate)).setDate(Calendar.getInstance(locale));
        ((TextView)rootView.findViewById(R.id.FullNoteName)).setText("");
        ((TextView)rootView.findViewById(R.id.FullNoteMiliego)).setText("");
        ((TextView)rootView.findViewById(R.id.FullNoteDescription)).setText("");
        ((TextView)rootView.findViewById(R.id.FullNotePrice)).setText("0");
        fragmentFullNoteReminders.remindersAdapter.selectedRow = 0;
        fragmentFullNoteReminders.updateRecycle();
        // An empty tracker list makes getJSONObject(0) throw; the exception is printed and the
        // tracker name is left as it was.
        try {
            ((TextView)rootView.findViewById(R.id.FullNoteNameTracker)).setText(fragmentFullNoteTrackers.trackerAdapter.jsonArray.getJSONObject(0).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Row 0 is selected even when the list is empty, so addNoteApi's lookup then fails and the
        // request goes out without tracker_sn.
        fragmentFullNoteTrackers.trackerAdapter.selectedRow = 0;
        fragmentFullNoteTrackers.updateRecycle();

        rootView.findViewById(R.id.FullNoteEditBut).setVisibility(View.GONE);
        rootView.findViewById(R.id.FullNoteDelBut).setVisibility(View.GONE);
        rootView.findViewById(R.id.FullNoteCreateBut).setVisibility(View.VISIBLE);
    }

    /**
     * Maps the reminder code to visible rows: "0" none, "1" date only, "2" distance only, "3"
     * both, with the section shown for 1 to 3. Any other string changes nothing.
     */
    void configRemind(String remind){
        if (remind.equals("0")){
            rootView.findViewById(R.id.FullNoteDateRemindLinear).setVisibility(View.GONE);
            rootView.findViewById(R.id.FullNoteMiliegoRemindLinear).setVisibility(View.GONE);
            rootView.findViewById(R.id.FullNoteRemindSection).setVisibility(View.GONE);
        }else if (remind.equals("1")){
            rootView.findViewById(R.id.FullNoteDateRemindLinear).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.FullNoteMiliegoRemindLinear).setVisibility(View.GONE);
            rootView.findViewById(R.id.FullNoteRemindSection).setVisibility(View.VISIBLE);
        }else if (remind.equals("2")){
            rootView.findViewById(R.id.FullNoteDateRemindLinear).setVisibility(View.GONE);
            rootView.findViewById(R.id.FullNoteMiliegoRemindLinear).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.FullNoteRemindSection).setVisibility(View.VISIBLE);
        }else if (remind.equals("3")){
            rootView.findViewById(R.id.FullNoteDateRemindLinear).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.FullNoteMiliegoRemindLinear).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.FullNoteRemindSection).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called back by the tracker child; it installs the click output on that child's adapter,
     * which is only possible once the child has created it.
     */
    @Override
    public void trackerInitialized() {
        fragmentFullNoteTrackers.trackerAdapter.adapterOutput = new NotesTrackersOutput() {
            // Only the name is written here; the row sent with a save is the adapter's
            // selectedRow.
            @Override
            public void trackerClicked(String name) {
                ((TextView)rootView.findViewById(R.id.FullNoteNameTracker)).setText(name);
                fragmentFullNoteTrackers.updateRecycle();
                fragmentFullNoteTrackers.hide();
            }
        };
    }

    /**
     * Called back by the reminder child once its adapter exists, like trackerInitialized.
     */
    @Override
    public void reminderInitialized() {
        fragmentFullNoteReminders.remindersAdapter.adapterOutput = new NotesRemindersOutput() {
            @Override
            public void remindClicked(int remindRow) {
                // The row index is turned into the code configRemind expects. Example: row 2 shows
                // only the distance reminder row.
                configRemind(remindRow+"");

                ((ScrollView)rootView.findViewById(R.id.FullNoteScrollView)).fullScroll(View.FOCUS_DOWN);

                fragmentFullNoteReminders.updateRecycle();
                fragmentFullNoteReminders.hide();
            }
        };
    }

    /**
     * Compares the key with each known name; an unknown key writes nothing but still closes the
     * editor.
     */
    @Override
    public void paramChanged(String value, String param) {
        if (param.equals("name")) {
            ((TextView) rootView.findViewById(R.id.FullNoteName)).setText(value);
        }
        if (param.equals("miliego")) {
            ((TextView)rootView.findViewById(R.id.FullNoteMiliego)).setText(value);
        }
        if (param.equals("cost")) {
            ((TextView)rootView.findViewById(R.id.FullNotePrice)).setText(value);
        }
        if (param.equals("miliegoRemind")) {
            ((TextView) rootView.findViewById(R.id.FullNoteMiliegoRemind)).setText(value);
        }
        if (param.equals("description")) {
            ((TextView) rootView.findViewById(R.id.FullNoteDescription)).setText(value);
        }

        fragmentFullNoteEditParam.hide();
    }


    /**
     * Rejects the save with a toast when there is no network or the subject is empty, before the
     * busy indicator is shown, so no request is left pending.
     */
    void addNoteApi(){
        // check network status
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)){
            Toast.showMsg(AfterAuthController.controller,getString(R.string.notAccessToInternet));
            return;
        }
        // fill necessary fields
        if (((TextView)rootView.findViewById(R.id.FullNoteName)).getText().toString().length()<1){
            Toast.showMsg(getContext(),getString(R.string.fillTheme));
            return;
        }
        // turn on indicator
        AfterAuthController.controller.indicator(true);
        // add params
        my_api.add_post_param("key_api", GlobalVar.key_api);
        // The token is read from local storage each time, so a changed login is picked up without
        // rebuilding this fragment.
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        try {
            // If the selected tracker row cannot be read, the exception is printed and the request
            // is still sent, without tracker_sn.
            my_api.add_post_param("tracker_sn",fragmentFullNoteTrackers.trackerAdapter.jsonArray.getJSONObject(fragmentFullNoteTrackers.trackerAdapter.selectedRow).getString("sn"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        my_api.add_post_param("note",((TextView)rootView.findViewById(R.id.FullNoteDescription)).getText().toString());
        my_api.add_post_param("date",((WPDate)rootView.findViewById(R.id.FullNoteDate)).getStringDate());
        my_api.add_post_param("subject",((TextView)rootView.findViewById(R.id.FullNoteName)).getText().toString());
        my_api.add_post_param("distance_remind",((TextView)rootView.findViewById(R.id.FullNoteMiliegoRemind)).getText().toString());
        // The selected reminder row is sent as the remind code, the same number updateView reads
        // back into selectedRow.
        my_api.add_post_param("remind",""+fragmentFullNoteReminders.remindersAdapter.selectedRow);
        my_api.add_post_param("distance",((TextView)rootView.findViewById(R.id.FullNoteMiliego)).getText().toString());
        my_api.add_post_param("date_remind",((WPDate)rootView.findViewById(R.id.FullNoteDateRemind)).getStringDate());
        // The price field is sent as cost even when it was filled from the note's income.
        my_api.add_post_param("cost",((TextView)rootView.findViewById(R.id.FullNotePrice)).getText().toString());
        // send api request
        my_api.send(GlobalVar.e_api_note_add, "str");
    }
    /**
     * Sends only the token and noteId, yet the same network and non-empty subject checks apply as
     * for saving.
     */
    void delNoteApi(){
        // check network status
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)){
            Toast.showMsg(AfterAuthController.controller,getString(R.string.notAccessToInternet));
            return;
        }
        // fill necessary fields
        if (((TextView)rootView.findViewById(R.id.FullNoteName)).getText().toString().length()<1){
            Toast.showMsg(getContext(),getString(R.string.fillTheme));
            return;
        }
        // turn on indicator
        AfterAuthController.controller.indicator(true);
        // add params
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        // noteId comes from the last updateView call.
        my_api.add_post_param("id",noteId);
        // send api request
        my_api.send(GlobalVar.e_api_note_del, "str");
    }
    /**
     * Same fields as addNoteApi plus id, so the server updates the note loaded by updateView.
     */
    void editNoteApi(){
        // check network status
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)){
            Toast.showMsg(AfterAuthController.controller,getString(R.string.notAccessToInternet));
            return;
        }
        // fill necessary fields
        if (((TextView)rootView.findViewById(R.id.FullNoteName)).getText().toString().length()<1){
            Toast.showMsg(getContext(),getString(R.string.fillTheme));
            return;
        }
        // turn on indicator
        AfterAuthController.controller.indicator(true);
        // add params
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("id",noteId);
        try {
            // On failure the exception is printed and the update is sent without tracker_sn.
            my_api.add_post_param("tracker_sn",fragmentFullNoteTrackers.trackerAdapter.jsonArray.getJSONObject(fragmentFullNoteTrackers.trackerAdapter.selectedRow).getString("sn"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        my_api.add_post_param("note",((TextView)rootView.findViewById(R.id.FullNoteDescription)).getText().toString());
        my_api.add_post_param("date",((WPDate)rootView.findViewById(R.id.FullNoteDate)).getStringDate());
        my_api.add_post_param("subject",((TextView)rootView.findViewById(R.id.FullNoteName)).getText().toString());
        my_api.add_post_param("distance_remind",((TextView)rootView.findViewById(R.id.FullNoteMiliegoRemind)).getText().toString());
        my_api.add_post_param("remind",""+fragmentFullNoteReminders.remindersAdapter.selectedRow);
        my_api.add_post_param("distance",((TextView)rootView.findViewById(R.id.FullNoteMiliego)).getText().toString());
        my_api.add_post_param("date_remind",((WPDate)rootView.findViewById(R.id.FullNoteDateRemind)).getStringDate());
        my_api.add_post_param("cost",((TextView)rootView.findViewById(R.id.FullNotePrice)).getText().toString());
        // send api request
        my_api.send(GlobalVar.e_api_note_update, "str");
    }
    // protocol which handle server response
    @Override
    public void onResponse(JSONObject response, String URI) {
        // Status 1 is treated as an error reply: code 401 logs the user out, any other code shows
        // the server message, and the indicator is turned off before returning.
        try {
            if (response.getInt("status") == 1){
                if (response.getInt("code") == 401)
                    AfterAuthController.controller.logout();
                else
                    Toast.showMsg(getContext(),response.getString("message"));
                AfterAuthController.controller.indicator(false);
                return;
            }
        } catch (JSONException e) { e.printStackTrace(); }

        // Reached on success, or when the status or code key is missing, since that JSONException
        // is only printed.
        AfterAuthController.controller.indicator(false);

        // URI is the endpoint passed to send, which tells which of the three requests this reply
        // answers.
        if (URI.equals(GlobalVar.e_api_note_update)){
            Toast.showMsg(getContext(),getString(R.string.noteEdided));
            hide();
            // Each success closes the panel and asks the owner to reload the notes list.
            output.notesNeedUpdate();
        }
        if (URI.equals(GlobalVar.e_api_note_add)){
            Toast.showMsg(getContext(),getString(R.string.noteAdded));
            hide();
            output.notesNeedUpdate();
        }
        if (URI.equals(GlobalVar.e_api_note_del)){
            Toast.showMsg(getContext(),getString(R.string.noteDeleted));
            hide();
            output.notesNeedUpdate();
        }


    }
    /**
     * Called when no usable reply arrives; the indicator is turned off so it does not stay on, and
     * the panel stays open.
     */
    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }


}
