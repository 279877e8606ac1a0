/*
 * Drives one full-screen form used both to add a new tracker and to edit an existing one.
 * updateTracker fills the fields from a tracker JSON object, and createTracker fills add-mode
 * defaults. Clicks on fields open one of seven child panels, which reloadFragments adds hidden
 * into TrackerFullFrameLayout; the panels report back through the callback interfaces this class
 * implements. Form state lives in the TextViews and a few Boolean flags, which the edit, add,
 * delete, block and unblock senders turn into POST parameters on the shared my_api. Replies arrive
 * in onResponse or onErrorResponse. Both clear the progress indicator, and on success onResponse
 * closes the form and asks trackersList to reload.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersIconInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersIconRowClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersIconSizeInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersIconSizeRowClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersModelInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersModelRowClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersParamChanged;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersPhoneChanged;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersSettingOutput;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersTimezoneInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersTimezoneRowClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersUpdated;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.PicassoCache;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

/**
 * Implements the callbacks of its child panels, the request listener of my_api, and
 * TrackersSettingOutput for block and unblock. Each child is given this instance as its callback
 * in addFragments.
 */
public class FragmentFullTracker extends Fragment implements TrackersIconInitialized,
        TrackersModelInitialized, TrackersTimezoneInitialized, TrackersIconSizeInitialized,
        TrackersPhoneChanged, TrackersParamChanged, my_api.OnRequestString, TrackersSettingOutput {

    /**
     * Receives trackersNeedUpdate() after a successful add, edit, delete, block or unblock reply.
     * It has to be assigned before such a reply comes in, because onResponse calls it directly.
     */
    public TrackersUpdated trackersList;
    /**
     * Outer listener that iconSizeInitialized() forwards to once the size list is filled and
     * wired. It must be set before fragmentIconSizeList reports its initialization.
     */
    public TrackersIconSizeInitialized iconSizeInitialized;

    public View rootView;
    my_db my_db = new my_db();
    my_api my_api = new my_api();

    /**
     * The seven child panels are created once per instance and reused across add and edit
     * sessions. reloadFragments removes and re-adds these same objects. updateTracker and
     * createTracker reach into their jsonArray, adapters and recyclerView directly, so those must
     * be ready before the form is filled.
     */
    public FragmentIconList fragmentIconList = new FragmentIconList();
    public FragmentModelsList fragmentModelsList = new FragmentModelsList();
    public FragmentTimeZonesList fragmentTimeZonesList = new FragmentTimeZonesList();
    public  FragmentIconSizeList fragmentIconSizeList = new FragmentIconSizeList();
    public FragmentTrackerSettings fragmentTrackerSettings = new FragmentTrackerSettings();
    public FragmentEditParam fragmentEditParam = new FragmentEditParam();
    public FragmentEditPhone fragmentEditPhone = new FragmentEditPhone();

    /**
     * Edit gates. The IMEI is editable only in add mode, and timezone and phones are locked when
     * updateTracker sees sim "1". A click on a locked field shows the no-access message instead of
     * opening an editor.
     */
    private Boolean imeiEditable = false;
    private Boolean phonesEditable = false;
    private Boolean timezoneEditable = false;
    /**
     * Toggle states mirrored into the drawables by the config methods and controlEngineSet. The
     * add and edit requests send them as "1"/"0" or "1"/"". Flag and drawable stay paired only
     * while every change goes through those methods.
     */
    private Boolean controlEngineOn = true;
    private Boolean villageTrackOn = false;
    private Boolean isRouteVisibleOnMap = false;
    private Boolean isVisibleOnMap = true;

    /**
     * Last value passed to configTrackerButtons. "2" shows only the unblock button and "0" shows
     * only the block button.
     */
    private String blockStatus = "2";
    /**
     * trackerId keys edit and delete requests, and trackerSn keys block and unblock requests. Both
     * start empty until updateTracker sets them; addTrackerApi reloads trackerSn from the IMEI
     * field.
     */
    private String trackerId = "";
    private String trackerSn = "";
    /**
     * Copy of the tracker's disable_lvl taken in updateTracker. The same string also drives
     * configTrackerButtons.
     */
    private String disable_lvl = "";

    /**
     * Built by allertDel at the end of configDesign and shown from the delete button. Its positive
     * choice runs the balance check before any delete request.
     */
    public AlertDialog delDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The db and api helpers are initialized, and this fragment is registered as the
        // string-request listener, before configDesign wires the buttons. Any request a click
        // starts then has ready helpers and a receiver for its reply.
        rootView = inflater.inflate(R.layout.fragment_full_tracker, container, false);
        my_db.init(rootView.getContext());
        my_api.init(getContext());
        my_api.ListenerOnRequestString(this);
        configDesign();
        return rootView;
    }

    void configDesign() {
        // Child panels are re-attached first; the actual add runs on a 100 ms delay inside
        // reloadFragments. The delete dialog is built last, by allertDel.
        reloadFragments();
        // Edit and create both read the current form fields. configButtons decides which of them
        // is visible for the current mode.
        rootView.findViewById(R.id.TrackerFullEditBut).setOnClickListener(v -> editTrackerApi());
        rootView.findViewById(R.id.TrackerFullCreateBut).setOnClickListener(v -> addTrackerApi());
        rootView.findViewById(R.id.TrackerFullClose).setOnClickListener(v -> hide());
        rootView.findViewById(R.id.TrackerFullIcon).setOnClickListener(v -> {
            fragmentIconList.show();
        });
        rootView.findViewById(R.id.TrackerFullModel).setOnClickListener(v -> {
            fragmentModelsList.show();
        });
        rootView.findViewById(R.id.TrackerFullModelBut).setOnClickListener(v -> {
            fragmentModelsList.show();
        });
        // A short click edits SIM 1 only when phonesEditable is set. A long click, wired below,
        // copies the number instead.
        rootView.findViewById(R.id.TrackerFullMobile1).setOnClickListener(v -> {
            openPhoneEdit("sim1");
        });
        // Copies the shown text, including any leading "+", to the clipboard and ignores an empty
        // field. Returning true consumes the long press, so the short-click editor does not also
        // open. The IMEI and SIM 2 fields repeat the same pattern.
        rootView.findViewById(R.id.TrackerFullMobile1).setOnLongClickListener(view -> {
            if (!((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).getText().toString().equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).getText().toString());
                Toast.makeText(getContext(), getContext().getString(R.string.numberCopied), Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        rootView.findViewById(R.id.TrackerFullImei).setOnLongClickListener(view -> {
            if (!((TextView) rootView.findViewById(R.id.TrackerFullImei)).getText().toString().equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(((TextView) rootView.findViewById(R.id.TrackerFullImei)).getText().toString());
                Toast.makeText(getContext(), getContext().getString(R.string.imeiCopied), Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        rootView.findViewById(R.id.TrackerFullMobile2).setOnLongClickListener(view -> {
            if (!((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).getText().toString().equals("")) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setText(((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).getText().toString());
                Toast.makeText(getContext(), getContext().getString(R.string.numberCopied), Toast.LENGTH_SHORT).show();
            }
            return true;
        });

        rootView.findViewById(R.id.TrackerFullMobile2).setOnClickListener(v -> {
            openPhoneEdit("sim2");
        });
        rootView.findViewById(R.id.TrackerFullTimezone).setOnClickListener(v -> {
            openTimezoneList();
        });
        rootView.findViewById(R.id.TrackerFullTimezoneBut).setOnClickListener(v -> {
            openTimezoneList();
        });
        rootView.findViewById(R.id.TrackerFullIconSize).setOnClickListener(v -> {
            fragmentIconSizeList.show();
        });
        rootView.findViewById(R.id.TrackerFullIconSizeBut).setOnClickListener(v -> {
            fragmentIconSizeList.show();
        });
        // Goes through openImeiEditing, which allows editing only in add mode.
        rootView.findViewById(R.id.TrackerFullImei).setOnClickListener(v -> {
            openImeiEditing();
        });
        // Every text parameter is edited through the one shared fragmentEditParam. update passes
        // the current text plus a key, and paramChanged routes the edited value back by that key;
        // for example, "overspeed" returns to TrackerFullSpeed.
        rootView.findViewById(R.id.TrackerFullName).setOnClickListener(v -> {
            fragmentEditParam.update(((TextView) rootView.findViewById(R.id.TrackerFullName)).getText().toString(), "name");
            fragmentEditParam.show();
        });
        rootView.findViewById(R.id.TrackerFullPassword).setOnClickListener(v -> {
            fragmentEditParam.update(((TextView) rootView.findViewById(R.id.TrackerFullPassword)).getText().toString(), "password");
            fragmentEditParam.show();
        });
        rootView.findViewById(R.id.TrackerFullSpeed).setOnClickListener(v -> {
            fragmentEditParam.update(((TextView) rootView.findViewById(R.id.TrackerFullSpeed)).getText().toString(), "overspeed");
            fragmentEditParam.show();
        });
        rootView.findViewById(R.id.TrackerFullSpending).setOnClickListener(v -> {
            fragmentEditParam.update(((TextView) rootView.findViewById(R.id.TrackerFullSpending)).getText().toString(), "spending");
            fragmentEditParam.show();
        });
        // The four toggles below change state on the form at once. Nothing is sent to the server
        // until edit or create is pressed.
        rootView.findViewById(R.id.TrackerFullControlEngine).setOnClickListener(v -> {
            configControlEngine();
        });
        rootView.findViewById(R.id.TrackerFullVillage).setOnClickListener(v -> {
            configVillageTrack();
        });
        rootView.findViewById(R.id.TrackerFullShowRouteOnMap).setOnClickListener(v -> {
            configShowRoute();
        });
        rootView.findViewById(R.id.TrackerFullShowOnMap).setOnClickListener(v -> {
            configShowOnMap();
        });
        rootView.findViewById(R.id.TrackerFullTimeoutEngine).setOnClickListener(v -> {
            fragmentEditParam.update(((TextView) rootView.findViewById(R.id.TrackerFullTimeoutEngine)).getText().toString(), "timeoutEngine");
            fragmentEditParam.show();
        });
        rootView.findViewById(R.id.TrackerFullIdEngine).setOnClickListener(v -> {
            fragmentEditParam.update(((TextView) rootView.findViewById(R.id.TrackerFullIdEngine)).getText().toString(), "idControlEngine");
            fragmentEditParam.show();
        });
        rootView.findViewById(R.id.TrackerFullDescription).setOnClickListener(v -> {
            fragmentEditParam.update(((TextView) rootView.findViewById(R.id.TrackerFullDescription)).getText().toString(), "description");
            fragmentEditParam.show();
        });
        // Block and unblock share the settings panel, and the 0 or 1 passed to update selects its
        // mode. The panel answers through the TrackersSettingOutput methods sendBlockApi and
        // sendUnblockApi.
        rootView.findViewById(R.id.TrackerFullBlockBut).setOnClickListener(v -> {
            fragmentTrackerSettings.update(0);
            fragmentTrackerSettings.show();
        });
        rootView.findViewById(R.id.TrackerFullUnblockBut).setOnClickListener(v -> {
            fragmentTrackerSettings.update(1);
            fragmentTrackerSettings.show();
        });
        rootView.findViewById(R.id.TrackerFullDelBut).setOnClickListener(v -> {
            delDialog.show();
            // Button colors are set after show(), because an AlertDialog's buttons are only
            // available once the dialog has been shown.
            delDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            delDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        });
        allertDel();
    }

    /**
     * Builds the delete confirmation once. It uses getActivity(), so it runs from configDesign
     * while the fragment is attached.
     */
    void allertDel () {
        AlertDialog.Builder delBuilder = new AlertDialog.Builder(getActivity());
        delBuilder.setTitle(getString(R.string.youSureWantToDeleteTracker));
        delBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                delDialog.hide();
                try {
                    // A "-" anywhere in user_balance counts as a negative balance and blocks
                    // deletion with a message; for example, "-12.50" blocks and "0" proceeds. If
                    // user_balance cannot be read, the JSONException is only logged and nothing is
                    // deleted.
                    if (AfterAuthController.controller.getUserSetting().getString("user_balance").contains("-")) {
                        ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.addBalanceToDelete));
                    } else {
                        delTrackerApi();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        delBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                delDialog.hide();
            }
        });
        delBuilder.setCancelable(true);
        delDialog = delBuilder.create();
    }

    /**
     * This method and configShowRoute and configVillageTrack share one pattern: pick the drawable
     * from the current flag, then invert the flag, so the drawable shows the new state. For
     * example, isVisibleOnMap true gives the not-active drawable and the flag becomes false. To
     * force a state, callers first set the flag to its opposite.
     */
    private void configShowOnMap() {
        if (isVisibleOnMap) {
            ((ImageView) rootView.findViewById(R.id.TrackerFullShowOnMap)).setBackground(getContext().getDrawable(R.drawable.image_not_actived));
        } else {
            ((ImageView) rootView.findViewById(R.id.TrackerFullShowOnMap)).setBackground(getContext().getDrawable(R.drawable.image_is_actived));
        }
        isVisibleOnMap = !isVisibleOnMap;
    }

    private void configShowRoute() {
        if (isRouteVisibleOnMap) {
            ((ImageView) rootView.findViewById(R.id.TrackerFullShowRouteOnMap)).setBackground(getContext().getDrawable(R.drawable.image_not_actived));
        } else {
            ((ImageView) rootView.findViewById(R.id.TrackerFullShowRouteOnMap)).setBackground(getContext().getDrawable(R.drawable.image_is_actived));
        }
        isRouteVisibleOnMap = !isRouteVisibleOnMap;
    }

    private void configVillageTrack() {
        if (villageTrackOn) {
            ((ImageView) rootView.findViewById(R.id.TrackerFullVillage)).setBackground(getContext().getDrawable(R.drawable.image_not_actived));
        } else {
            ((ImageView) rootView.findViewById(R.id.TrackerFullVillage)).setBackground(getContext().getDrawable(R.drawable.image_is_actived));
        }
        villageTrackOn = !villageTrackOn;
    }

    /**
     * imeiEditable is true only after createTracker, so an existing tracker's IMEI never opens for
     * editing.
     */
    void openImeiEditing() {
        if (imeiEditable) {
            fragmentEditParam.update(((TextView) rootView.findViewById(R.id.TrackerFullImei)).getText().toString(), "imei");
            fragmentEditParam.show();
        } else {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.noAccesToEdiiting));
        }
    }

    /**
     * Unlike the other toggles, this one goes through controlEngineSet, which also changes the
     * timeout row's visibility.
     */
    void configControlEngine() {
        if (controlEngineOn) {
            controlEngineSet(false);
        } else {
            controlEngineSet(true);
        }
    }

    /**
     * The sim key picks which field's text seeds the editor: "sim1" uses TrackerFullMobile1, and
     * any other value uses TrackerFullMobile2. The same key comes back in phoneChanged.
     */
    void openPhoneEdit(String sim) {
        if (phonesEditable) {
            if (sim.equals("sim1")) {
                fragmentEditPhone.update(((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).getText().toString(), sim);
            } else {
                fragmentEditPhone.update(((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).getText().toString(), sim);
            }
            fragmentEditPhone.show();
        } else {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.noAccesToEdiiting));
        }
    }

    void openTimezoneList() {
        if (timezoneEditable) {
            fragmentTimeZonesList.show();
        } else {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.noAccesToEdiiting));
        }
    }

    /**
     * Detaches and re-attaches the seven child panels through the activity's FragmentManager, not
     * a child manager. The panels therefore live beside this form and are placed into its
     * TrackerFullFrameLayout.
     */
    public void reloadFragments () {
        // fragmentIconList stands in for the whole group: when it is among the manager's
        // fragments, removals are issued for all seven panels.
        for (int i = 0; i < AfterAuthController.controller.getSupportFragmentManager().getFragments().size(); i++) {
            if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i) == fragmentIconList) {
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentIconList).commit();
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentModelsList).commit();
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentTimeZonesList).commit();
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentIconSizeList).commit();
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentEditParam).commit();
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentEditPhone).commit();
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(fragmentTrackerSettings).commit();
            }
        }
        // commit() only schedules a transaction. The 100 ms delay on the main looper gives the
        // removals time to run before the same instances are added again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                addFragments();
            }
        },100);
    }

    /**
     * Each panel is added to TrackerFullFrameLayout, given this fragment as its callback, then
     * hidden in its own transaction. All panels start invisible until their show() is called.
     */
    void addFragments () {
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackerFullFrameLayout, fragmentIconList).commit();
        fragmentIconList.iconInitialized = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentIconList).commit();

        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackerFullFrameLayout, fragmentModelsList).commit();
        fragmentModelsList.modelInitialized = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentModelsList).commit();

        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackerFullFrameLayout, fragmentTimeZonesList).commit();
        fragmentTimeZonesList.trackersTimezoneInitialized = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentTimeZonesList).commit();

        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackerFullFrameLayout, fragmentEditPhone).commit();
        fragmentEditPhone.protocol = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentEditPhone).commit();

        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackerFullFrameLayout, fragmentEditParam).commit();
        fragmentEditParam.protocol = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentEditParam).commit();

        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackerFullFrameLayout, fragmentTrackerSettings).commit();
        fragmentTrackerSettings.protocol = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentTrackerSettings).commit();

        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.TrackerFullFrameLayout, fragmentIconSizeList).commit();
        fragmentIconSizeList.trackersIconSizeInitialized = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(fragmentIconSizeList).commit();
    }

    /**
     * Fills the form in edit mode from a server tracker object. Each read key must be present: the
     * first missing one throws a JSONException, which is logged, and the fields after it keep
     * their earlier values.
     */
    public void updateTracker(JSONObject tracker) {
        try {
            rootView.findViewById(R.id.scrollView).scrollTo(0,0);
            // Stored for later requests: trackerId for edit and delete, trackerSn for block and
            // unblock.
            trackerId = tracker.getString("tracker_id");
            trackerSn = tracker.getString("tracker_sn");
            ((TextView) rootView.findViewById(R.id.TrackerFullTitle)).setText(getContext().getString(R.string.editing));
            imeiEditable = false;
            // The agro, route and show-on-map sections are hidden in edit mode. Their flags are
            // still set below and are sent with the edit request.
            rootView.findViewById(R.id.TrackerFullVillageSection).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackerFullShowRouteSection).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackerFullShowTrackerSection).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.TrackerFullImei)).setText(tracker.getString("tracker_sn"));
            ((TextView) rootView.findViewById(R.id.TrackerFullImei)).setBackground(getContext().getDrawable(R.drawable.fields_dark_bg_with_corner));
            ((TextView) rootView.findViewById(R.id.TrackerFullName)).setText(tracker.getString("tracker_name"));
            ((TextView) rootView.findViewById(R.id.TrackerFullPassword)).setText(tracker.getString("tracker_pass"));
            // Icons load by name from the server's media/map_icons folder. The loop marks the
            // matching name as the selected index, so an unchanged edit sends the same
            // tracker_img_name; if no name matches, the earlier selection stays.
            PicassoCache.getPicassoInstance(getContext()).load(GlobalVar.domain + "media/map_icons/" + tracker.getString("tracker_img_name") + ".png")
                    .into(((ImageView) rootView.findViewById(R.id.TrackerFullIcon)));
            for (int i = 0; i < fragmentIconList.jsonArray.length(); i++) {
                if (fragmentIconList.jsonArray.get(i).equals(tracker.getString("tracker_img_name"))) {
                    fragmentIconList.iconAdapter.selectedIcon = i;
                }
            }

            // acc_control "1" turns engine control on and hides the timeout row. Any other value
            // turns it off and shows the row.
            if (tracker.getString("acc_control").equals("1")) {
                controlEngineSet(true);
            } else {
                controlEngineSet(false);
            }
            // The flag is preset to the opposite because configVillageTrack inverts it. For
            // example, agro "1" presets false, and the call leaves it true with the active
            // drawable. The next two blocks use the same trick for route and map visibility.
            if (tracker.getString("agro").equals("1")) {
                villageTrackOn = false;
                configVillageTrack();
            } else {
                villageTrackOn = true;
                configVillageTrack();
            }
            if (tracker.getString("tracker_default_view_rout").equals("1")) {
                isRouteVisibleOnMap = false;
                configShowRoute();
            } else {
                isRouteVisibleOnMap = true;
                configShowRoute();
            }
            if (tracker.getString("tracker_default_view").equals("1")) {
                isVisibleOnMap = false;
                configShowOnMap();
            } else {
                isVisibleOnMap = true;
                configShowOnMap();
            }
            // Timezone and phones are unlocked here and locked again below when sim is "1".
            timezoneEditable = true;
            phonesEditable = true;
            rootView.findViewById(R.id.TrackerFullTimezone).setBackground(getContext().getDrawable(R.drawable.fields_bg_with_corner));
            rootView.findViewById(R.id.TrackerFullMobile1).setBackground(getContext().getDrawable(R.drawable.fields_bg_with_corner));
            rootView.findViewById(R.id.TrackerFullMobile2).setBackground(getContext().getDrawable(R.drawable.fields_bg_with_corner));
            // setTimezone adds "+" to positive offsets for display. The loop below compares the
            // raw value, such as "3", against getTimezones entries, which carry no "+".
            setTimezone(tracker.getString("timezone"));

            // Selects and scrolls to the matching row. If no entry matches, the list keeps its
            // earlier selection.
            for (int i = 0; i < fragmentTimeZonesList.jsonArray.length(); i++) {
                if (fragmentTimeZonesList.jsonArray.getString(i).equals(tracker.getString("timezone"))) {
                    fragmentTimeZonesList.timezoneAdapter.selectedRow = i;
                    fragmentTimeZonesList.updateRecycle();
                    fragmentTimeZonesList.recyclerView.scrollToPosition(i);
                }
            }

            // sim "1" locks timezone and phones with the dark background and uses footer mode 2,
            // which shows edit but hides delete. Any other value uses mode 1, which shows edit and
            // delete.
            if (tracker.getString("sim").equals("1")) {
                timezoneEditable = false;
                phonesEditable = false;
                rootView.findViewById(R.id.TrackerFullTimezone).setBackground(getContext().getDrawable(R.drawable.fields_dark_bg_with_corner));
                rootView.findViewById(R.id.TrackerFullMobile1).setBackground(getContext().getDrawable(R.drawable.fields_dark_bg_with_corner));
                rootView.findViewById(R.id.TrackerFullMobile2).setBackground(getContext().getDrawable(R.drawable.fields_dark_bg_with_corner));
                configButtons(2);
            } else {
                configButtons(1);
            }
            disable_lvl = tracker.getString("disable_lvl");
            configTrackerButtons(tracker.getString("disable_lvl"));
            ((TextView) rootView.findViewById(R.id.TrackerFullSpeed)).setText(tracker.getString("tracker_overspeed"));
            ((TextView) rootView.findViewById(R.id.TrackerFullSpending)).setText(tracker.getString("tracker_fuel"));
            // Phones are stored without "+", which is added for display only when the number is
            // non-empty. The add and edit senders strip it out again.
            if (!tracker.getString("tracker_phone").equals("")) {
                ((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).setText("+" + tracker.getString("tracker_phone"));
            } else {
                ((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).setText(tracker.getString("tracker_phone"));
            }
            if (!tracker.getString("tracker_phone_2").equals("")) {
                ((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).setText("+" + tracker.getString("tracker_phone_2"));
            } else {
                ((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).setText(tracker.getString("tracker_phone_2"));
            }
            ((TextView) rootView.findViewById(R.id.TrackerFullModel)).setText(tracker.getString("tracker_model"));
            // The match is by model name. The selected row is what editTrackerApi later sends as
            // tracker_model_id.
            for (int i = 0; i < fragmentModelsList.jsonArray.length(); i++) {
                if (fragmentModelsList.jsonArray.getJSONObject(i).getString("name").equals(tracker.getString("tracker_model"))) {
                    fragmentModelsList.modelAdapter.selectedRow = i;
                    fragmentModelsList.updateRecycle();
                    fragmentModelsList.recyclerView.scrollToPosition(i);
                }
            }
            // Shows the engine ID row only for model type "RV101".
            modelTypeSet(tracker.getString("tracker_model_type"));
            // Matches short_name ("small", "normal" or "big"). The label below maps any other
            // value to the normal text.
            for (int i = 0; i < fragmentIconSizeList.jsonArray.length(); i++) {
                if (fragmentIconSizeList.jsonArray.getJSONObject(i).getString("short_name").equals(tracker.getString("tracker_img_size"))) {
                    fragmentIconSizeList.iconSizeAdapter.selectedRow = i;
                    fragmentIconSizeList.updateRecycle();
                }
            }
            if (tracker.getString("tracker_img_size").equals("small")) {
                ((TextView) rootView.findViewById(R.id.TrackerFullIconSize)).setText(getString(R.string.small));
            } else if (tracker.getString("tracker_img_size").equals("big")) {
                ((TextView) rootView.findViewById(R.id.TrackerFullIconSize)).setText(getString(R.string.big));
            } else {
                ((TextView) rootView.findViewById(R.id.TrackerFullIconSize)).setText(getString(R.string.normal));
            }
            ((TextView) rootView.findViewById(R.id.TrackerFullIdEngine)).setText(tracker.getString("rv_engine_id"));
            ((TextView) rootView.findViewById(R.id.TrackerFullTimeoutEngine)).setText(tracker.getString("acc_control_timeout"));
            ((TextView) rootView.findViewById(R.id.TrackerFullDescription)).setText(tracker.getString("tracker_comment"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the form to add-mode defaults: empty editable IMEI, password 123456, icon car1, first
     * model and timezone +3. Overspeed is 90, fuel 8, icon size small, engine ID 0 and timeout
     * 120.
     */
    public void createTracker() {
        rootView.findViewById(R.id.scrollView).scrollTo(0,0);
        rootView.findViewById(R.id.TrackerFullVillageSection).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.TrackerFullShowRouteSection).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.TrackerFullShowTrackerSection).setVisibility(View.VISIBLE);
        ((TextView) rootView.findViewById(R.id.TrackerFullTitle)).setText(getContext().getString(R.string.adding));
        imeiEditable = true;
        ((TextView) rootView.findViewById(R.id.TrackerFullImei)).setText("");
        ((TextView) rootView.findViewById(R.id.TrackerFullImei)).setBackground(getContext().getDrawable(R.drawable.fields_bg_with_corner));
        ((TextView) rootView.findViewById(R.id.TrackerFullName)).setText("");
        ((TextView) rootView.findViewById(R.id.TrackerFullPassword)).setText("123456");
        // The loop below selects car1 in the icon list, so the request matches the previewed icon.
        PicassoCache.getPicassoInstance(getContext()).load(GlobalVar.domain + "media/map_icons/car1.png")
                .into(((ImageView) rootView.findViewById(R.id.TrackerFullIcon)));
        try {
            for (int i = 0; i < fragmentIconList.jsonArray.length(); i++) {
                if (fragmentIconList.jsonArray.get(i).equals("car1")) {
                    fragmentIconList.iconAdapter.selectedIcon = i;
                }
            }
            // Forced states use the preset-then-invert trick: village ends false, route ends false
            // and show-on-map ends true. controlEngineSet(true) sets engine control on directly.
            controlEngineSet(true);
            villageTrackOn = true;
            configVillageTrack();
            isRouteVisibleOnMap = true;
            configShowRoute();
            isVisibleOnMap = false;
            configShowOnMap();
            // The default timezone is "3", shown as "+3" and selected in the list below.
            setTimezone("3");

            for (int i = 0; i < fragmentTimeZonesList.jsonArray.length(); i++) {
                if (fragmentTimeZonesList.jsonArray.getString(i).equals("3")) {
                    fragmentTimeZonesList.timezoneAdapter.selectedRow = i;
                    fragmentTimeZonesList.updateRecycle();
                    fragmentTimeZonesList.recyclerView.scrollToPosition(i);
                }
            }
            timezoneEditable = true;
            phonesEditable = true;
            rootView.findViewById(R.id.TrackerFullTimezone).setBackground(getContext().getDrawable(R.drawable.fields_bg_with_corner));
            rootView.findViewById(R.id.TrackerFullMobile1).setBackground(getContext().getDrawable(R.drawable.fields_bg_with_corner));
            rootView.findViewById(R.id.TrackerFullMobile2).setBackground(getContext().getDrawable(R.drawable.fields_bg_with_corner));
            ((TextView) rootView.findViewById(R.id.TrackerFullSpeed)).setText("90");
            ((TextView) rootView.findViewById(R.id.TrackerFullSpending)).setText("8");
            ((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).setText("");
            ((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).setText("");
            ((TextView) rootView.findViewById(R.id.TrackerFullModel)).setText(fragmentModelsList.jsonArray.getJSONObject(0).getString("name"));
            // Row 0 of the model list is the default model. The list must hold at least one entry,
            // or getJSONObject(0) throws and the remaining defaults are skipped.
            fragmentModelsList.modelAdapter.selectedRow = 0;
            fragmentModelsList.updateRecycle();
            fragmentModelsList.recyclerView.scrollToPosition(0);
            modelTypeSet(fragmentModelsList.jsonArray.getJSONObject(0).getString("type"));
            // Row 0 of getIconSizes is "small", which matches the label set next.
            fragmentIconSizeList.iconSizeAdapter.selectedRow = 0;
            fragmentIconSizeList.updateRecycle();
            ((TextView) rootView.findViewById(R.id.TrackerFullIconSize)).setText(getString(R.string.small));
            ((TextView) rootView.findViewById(R.id.TrackerFullIdEngine)).setText("0");
            ((TextView) rootView.findViewById(R.id.TrackerFullTimeoutEngine)).setText("120");
            ((TextView) rootView.findViewById(R.id.TrackerFullDescription)).setText("");
            // blockStatus "3" hides both block buttons, and footer mode 0 shows only create.
            configTrackerButtons("3");
            configButtons(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Engine control on hides the timeout row and shows the active drawable; off shows the row.
     * The flag is assigned directly, not toggled.
     */
    void controlEngineSet(Boolean controlOn) {
        LinearLayout linearLayout = rootView.findViewById(R.id.TrackerFullTimeoutEngineLine);
        controlEngineOn = controlOn;
        if (controlOn) {
            linearLayout.setVisibility(View.GONE);
            ((ImageView) rootView.findViewById(R.id.TrackerFullControlEngine)).setBackground(getContext().getDrawable(R.drawable.image_is_actived));
        } else {
            ((ImageView) rootView.findViewById(R.id.TrackerFullControlEngine)).setBackground(getContext().getDrawable(R.drawable.image_not_actived));
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any model type other than "RV101", including an empty one, hides the engine ID row.
     */
    void modelTypeSet(String modelType) {
        LinearLayout linearLayout =rootView.findViewById(R.id.TrackerFullIdEngineLine);
        if (modelType.equals("RV101")) {
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the form with a fade through the activity's FragmentManager and also dismisses the
     * soft keyboard.
     */
    public void hide() {
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Counterpart of hide. The form content is set separately by updateTracker or createTracker.
     */
    public void show() {
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.show(this).commit();
    }

    /**
     * Maps the disable level to the block buttons. "2" shows only unblock and "0" shows only
     * block; any other value, such as "1" or the "3" from createTracker, shows neither.
     */
    public void configTrackerButtons(String blockStatus) {
        this.blockStatus = blockStatus;
        if (blockStatus.equals("2")) {
            rootView.findViewById(R.id.TrackerFullBlockBut).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackerFullUnblockBut).setVisibility(View.VISIBLE);
        } else if (blockStatus.equals("0")) {
            rootView.findViewById(R.id.TrackerFullBlockBut).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TrackerFullUnblockBut).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.TrackerFullBlockBut).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackerFullUnblockBut).setVisibility(View.GONE);
        }
    }

    /**
     * Footer modes: 0 shows create only, 1 shows edit and delete, and any other value (2 when sim
     * is "1") shows edit only.
     */
    public void configButtons(int status) {
        if (status == 0) {
            rootView.findViewById(R.id.TrackerFullDelBut).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackerFullEditBut).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackerFullCreateBut).setVisibility(View.VISIBLE);
        } else if (status == 1) {
            rootView.findViewById(R.id.TrackerFullDelBut).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TrackerFullEditBut).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TrackerFullCreateBut).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.TrackerFullDelBut).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackerFullEditBut).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TrackerFullCreateBut).setVisibility(View.GONE);
        }
    }

    /**
     * Called by fragmentIconList once its adapter exists. The installed handler previews the
     * chosen icon with a spinner placeholder and refreshes the list.
     */
    @Override
    public void iconsInitialized() {
        fragmentIconList.iconAdapter.protocol = new TrackersIconRowClicked() {
            @Override
            public void iconClicked(String icon) {
                PicassoCache.getPicassoInstance(getContext()).load(GlobalVar.domain + "media/map_icons/" + icon + ".png")
                        .placeholder(R.drawable.spinner)
                        .into(((ImageView) rootView.findViewById(R.id.TrackerFullIcon)));
                fragmentIconList.updateRecycle();
            }
        };
    }

    /**
     * Block request keyed by trackerSn; onResponse handles its reply under
     * e_api_get_tracker_disable. The indicator is raised after send, and onResponse or
     * onErrorResponse clears it.
     */
    @Override
    public void sendBlockApi() {
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            return;
        }
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("sn", trackerSn);
        my_api.send(GlobalVar.e_api_get_tracker_disable, "str");
        AfterAuthController.controller.indicator(true);
    }

    /**
     * Same as sendBlockApi, but sent to e_api_get_tracker_enable.
     */
    @Override
    public void sendUnblockApi() {
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            return;
        }
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("sn", trackerSn);
        my_api.send(GlobalVar.e_api_get_tracker_enable, "str");
        AfterAuthController.controller.indicator(true);
    }

    /**
     * Deletion is keyed only by trackerId. The check below just requires the name field to be
     * non-empty.
     */
    void delTrackerApi () {
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            return;
        }
        if (((TextView) rootView.findViewById(R.id.TrackerFullName)).getText().toString().length() < 1) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.fillTheme));
            return;
        }
        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("tracker_id", trackerId);
        my_api.send(GlobalVar.e_api_del_tracker, "str");
    }

    /**
     * Sends the whole form as an update of trackerId. acc_control is sent as "1"/"0"; agro,
     * tracker_default_view and tracker_default_view_rout are sent as "1"/"", and agro_square is
     * always empty.
     */
    void editTrackerApi () {
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            return;
        }
        if (((TextView) rootView.findViewById(R.id.TrackerFullName)).getText().toString().length() < 1) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.fillTheme));
            return;
        }
        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("tracker_name", ((TextView) rootView.findViewById(R.id.TrackerFullName)).getText().toString());
        my_api.add_post_param("tracker_comment", ((TextView) rootView.findViewById(R.id.TrackerFullDescription)).getText().toString());
        my_api.add_post_param("tracker_id", trackerId);
        // The display "+" is stripped, so "+12345" is sent as "12345" and an empty field stays
        // empty.
        my_api.add_post_param("tracker_phone", ((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).getText().toString().replace("+",""));
        my_api.add_post_param("tracker_phone_2", ((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).getText().toString().replace("+",""));
        // If the selected row's id cannot be read, the exception is logged and the request goes
        // out without tracker_model_id.
        try {
            my_api.add_post_param("tracker_model_id", fragmentModelsList.jsonArray.getJSONObject(fragmentModelsList.modelAdapter.selectedRow).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        my_api.add_post_param("tracker_overspeed", ((TextView) rootView.findViewById(R.id.TrackerFullSpeed)).getText().toString());
        my_api.add_post_param("tracker_pass", ((TextView) rootView.findViewById(R.id.TrackerFullPassword)).getText().toString());
        my_api.add_post_param("tracker_fuel", ((TextView) rootView.findViewById(R.id.TrackerFullSpending)).getText().toString());
        if (controlEngineOn) {
            my_api.add_post_param("acc_control", "1");
        } else {
            my_api.add_post_param("acc_control", "0");
        }
        my_api.add_post_param("acc_control_timeout", ((TextView) rootView.findViewById(R.id.TrackerFullTimeoutEngine)).getText().toString());
        // The timezone goes back as the raw offset: "+3" becomes "3", and "-5" is unchanged.
        my_api.add_post_param("timezone", ((TextView) rootView.findViewById(R.id.TrackerFullTimezone)).getText().toString().replace("+",""));
        if (villageTrackOn) {
            my_api.add_post_param("agro", "1");
        } else {
            my_api.add_post_param("agro", "");
        }
        my_api.add_post_param("agro_square", "");
        if (isVisibleOnMap) {
            my_api.add_post_param("tracker_default_view", "1");
        } else {
            my_api.add_post_param("tracker_default_view", "");
        }
        if (isRouteVisibleOnMap) {
            my_api.add_post_param("tracker_default_view_rout", "1");
        } else {
            my_api.add_post_param("tracker_default_view_rout", "");
        }
        // Icon size and icon name come from the child lists' selected rows, not from the visible
        // text. A failure on the size skips both parameters; a failure on the name skips only the
        // name.
        try {
            my_api.add_post_param("tracker_img_size", fragmentIconSizeList.jsonArray.getJSONObject(fragmentIconSizeList.iconSizeAdapter.selectedRow).getString("short_name"));
            my_api.add_post_param("tracker_img_name", fragmentIconList.jsonArray.getString(fragmentIconList.iconAdapter.selectedIcon));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        my_api.add_post_param("rv_engine_id", ((TextView) rootView.findViewById(R.id.TrackerFullIdEngine)).getText().toString());
        my_api.send(GlobalVar.e_api_update_tracker, "str");
    }

    /**
     * Uses the same parameter set as editTrackerApi. It is keyed by tracker_sn from the IMEI field
     * instead of tracker_id, and it is sent to e_api_add_tracker.
     */
    void addTrackerApi () {
        // trackerSn is taken before the checks, so it holds the typed IMEI even when validation
        // then stops the request.
        trackerSn = ((TextView) rootView.findViewById(R.id.TrackerFullImei)).getText().toString();
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            return;
        }
        // The IMEI needs at least 5 characters and the name at least 1. For example, "1234" is
        // rejected with the incorrect-IMEI message.
        if (((TextView) rootView.findViewById(R.id.TrackerFullImei)).getText().toString().length() < 5) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.inccorectImei));
            return;
        }
        if (((TextView) rootView.findViewById(R.id.TrackerFullName)).getText().toString().length() < 1) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.fillTheme));
            return;
        }
        // The indicator is raised only after every check passes, so an early return leaves it off.
        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("tracker_name", ((TextView) rootView.findViewById(R.id.TrackerFullName)).getText().toString());
        my_api.add_post_param("tracker_sn", ((TextView) rootView.findViewById(R.id.TrackerFullImei)).getText().toString());
        my_api.add_post_param("tracker_phone", ((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).getText().toString().replace("+",""));
        my_api.add_post_param("tracker_phone_2", ((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).getText().toString().replace("+",""));
        my_api.add_post_param("tracker_comment", ((TextView) rootView.findViewById(R.id.TrackerFullDescription)).getText().toString());
        try {
            my_api.add_post_param("tracker_model_id", fragmentModelsList.jsonArray.getJSONObject(fragmentModelsList.modelAdapter.selectedRow).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        my_api.add_post_param("tracker_overspeed", ((TextView) rootView.findViewById(R.id.TrackerFullSpeed)).getText().toString());
        my_api.add_post_param("tracker_pass", ((TextView) rootView.findViewById(R.id.TrackerFullPassword)).getText().toString());
        my_api.add_post_param("tracker_fuel", ((TextView) rootView.findViewById(R.id.TrackerFullSpending)).getText().toString());
        if (controlEngineOn) {
            my_api.add_post_param("acc_control", "1");
        } else {
            my_api.add_post_param("acc_control", "0");
        }
        my_api.add_post_param("acc_control_timeout", ((TextView) rootView.findViewById(R.id.TrackerFullTimeoutEngine)).getText().toString());
        my_api.add_post_param("timezone", ((TextView) rootView.findViewById(R.id.TrackerFullTimezone)).getText().toString().replace("+",""));
        if (villageTrackOn) {
            my_api.add_post_param("agro", "1");
        } else {
            my_api.add_post_param("agro", "");
        }
        my_api.add_post_param("agro_square", "");
        if (isVisibleOnMap) {
            my_api.add_post_param("tracker_default_view", "1");
        } else {
            my_api.add_post_param("tracker_default_view", "");
        }
        if (isRouteVisibleOnMap) {
            my_api.add_post_param("tracker_default_view_rout", "1");
        } else {
            my_api.add_post_param("tracker_default_view_rout", "");
        }
        try {
            my_api.add_post_param("tracker_img_size", fragmentIconSizeList.jsonArray.getJSONObject(fragmentIconSizeList.iconSizeAdapter.selectedRow).getString("short_name"));
            my_api.add_post_param("tracker_img_name", fragmentIconList.jsonArray.getString(fragmentIconList.iconAdapter.selectedIcon));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        my_api.add_post_param("rv_engine_id", ((TextView) rootView.findViewById(R.id.TrackerFullIdEngine)).getText().toString());
        my_api.send(GlobalVar.e_api_add_tracker, "str");
    }

    /**
     * Installs the model click handler. It writes the model name, shows or hides the engine ID row
     * by type, and closes the list.
     */
    @Override
    public void modelInitialized() {
        fragmentModelsList.modelAdapter.protocol = new TrackersModelRowClicked() {
            @Override
            public void modelClicked(String model, String type) {
                ((TextView) rootView.findViewById(R.id.TrackerFullModel)).setText(model);
                modelTypeSet(type);
                fragmentModelsList.updateRecycle();
                fragmentModelsList.hide();
            }
        };
    }

    /**
     * The timezone list is filled from code before its click handler is installed. A click
     * displays the offset through setTimezone and closes the list.
     */
    @Override
    public void timezoneInitialized() {
        getTimezones();
        fragmentTimeZonesList.timezoneAdapter.protocol = new TrackersTimezoneRowClicked() {
            @Override
            public void rowClicked(String timezone) {
                setTimezone(timezone);
                fragmentTimeZonesList.updateRecycle();
                fragmentTimeZonesList.hide();
            }
        };
    }

    // UTC offsets from -13 up to +12
    void getTimezones(){
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < 26; i++) {
            // Entry i is i - 13 as a plain string: i = 0 gives "-13", i = 13 gives "0" and i = 16
            // gives "3". Positive entries carry no "+".
            jsonArray.put(("" + ((13 - i) * (-1))));
        }
        // Replaces the child's data and refreshes it, so a repeated call rebuilds the same 26
        // entries.
        fragmentTimeZonesList.jsonArray = jsonArray;
        fragmentTimeZonesList.updateRecycle();

    }

    void setTimezone(String timezone) {
        // Negative offsets already carry "-", and "0" gets no sign. Anything else gets "+": "3"
        // becomes "+3", while "-5" stays "-5".
        if (timezone.contains("-") || timezone.equals("0")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullTimezone)).setText(timezone);
        } else {
            ((TextView) rootView.findViewById(R.id.TrackerFullTimezone)).setText("+" + timezone);
        }
    }

    /**
     * Fills the size list and installs its click handler, which writes the label and closes the
     * list.
     */
    @Override
    public void iconSizeInitialized() {
        getIconSizes();
        fragmentIconSizeList.iconSizeAdapter.protocol = new TrackersIconSizeRowClicked() {
            @Override
            public void sizeClicked(String name) {
                ((TextView) rootView.findViewById(R.id.TrackerFullIconSize)).setText(name);
                fragmentIconSizeList.updateRecycle();
                fragmentIconSizeList.hide();
            }
        };
        // Forwarded last, so the outer listener sees a populated, clickable size list.
        iconSizeInitialized.iconSizeInitialized();
    }

    void getIconSizes () {
        JSONArray jsonArray = new JSONArray();
        // Builds three rows in fixed order: index 0 small, 1 normal, 2 big. name is the localized
        // label, and short_name is the value sent as tracker_img_size.
        for (int i = 0; i < 3; i++) {
            JSONObject jsonObject = new JSONObject();
            try {
                if (i == 0) {
                    jsonObject.put("name", getString(R.string.small));
                    jsonObject.put("short_name", "small");
                }
                if (i == 1) {
                    jsonObject.put("name", getString(R.string.normal));
                    jsonObject.put("short_name", "normal");
                }
                if (i == 2) {
                    jsonObject.put("name", getString(R.string.big));
                    jsonObject.put("short_name", "big");
                }
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        fragmentIconSizeList.jsonArray = jsonArray;
        fragmentIconSizeList.updateRecycle();
    }

    @Override
    public void phoneChanged(String phone, String type) {
        // Adds "+" for display unless the number was cleared: "12345" becomes "+12345", and ""
        // stays empty. Type "sim1" writes SIM 1; any other type writes SIM 2.
        if (!phone.equals("")) phone = "+" + phone;
        if (type.equals("sim1")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullMobile1)).setText(phone);
        } else {
            ((TextView) rootView.findViewById(R.id.TrackerFullMobile2)).setText(phone);
        }
        fragmentEditPhone.hide();
    }

    /**
     * Routes the edited value by the key set in configDesign or openImeiEditing. An unknown key
     * changes no field but still closes the editor.
     */
    @Override
    public void paramChanged(String value, String param) {
        if (param.equals("name")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullName)).setText(value);
        }
        if (param.equals("overspeed")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullSpeed)).setText(value);
        }
        if (param.equals("password")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullPassword)).setText(value);
        }
        if (param.equals("imei")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullImei)).setText(value);
        }
        if (param.equals("spending")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullSpending)).setText(value);
        }
        if (param.equals("idControlEngine")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullIdEngine)).setText(value);
        }
        if (param.equals("timeoutEngine")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullTimeoutEngine)).setText(value);
        }
        if (param.equals("description")) {
            ((TextView) rootView.findViewById(R.id.TrackerFullDescription)).setText(value);
        }
        fragmentEditParam.hide();
    }

    /**
     * Request failure without a parsed reply: shows a technical error and clears the indicator
     * raised by the send methods.
     */
    @Override
    public void onErrorResponse() {
        ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        Log.d(GlobalVar.TAG, response.toString());
        try {
            // status 1 marks a failed request: code 401 logs the user out, and any other code
            // shows the server message. If status or code cannot be read, a technical error is
            // shown and the reply is not handled as a success.
            if (response.getInt("status") == 1) {
                if (response.getInt("code") == 401) AfterAuthController.controller.logout();
                else ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), response.getString("message"));
                AfterAuthController.controller.indicator(false);
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.texnicalError));
            AfterAuthController.controller.indicator(false);
            return;
        }
        // On success the indicator is cleared, and the reply is dispatched by the endpoint it came
        // from. An endpoint not listed below is only logged.
        AfterAuthController.controller.indicator(false);
        // After an update the form closes before the list reload is requested; after an add the
        // order is reversed.
        if (URI.equals(GlobalVar.e_api_update_tracker)) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.trackerEdited));
            hide();
            trackersList.trackersNeedUpdate();
        }
        if (URI.equals(GlobalVar.e_api_add_tracker)) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.trackerAdded));
            trackersList.trackersNeedUpdate();
            hide();
        }
        // Block and unblock also close the settings panel before the form.
        if (URI.equals(GlobalVar.e_api_get_tracker_disable) || URI.equals(GlobalVar.e_api_get_tracker_enable)) {
            fragmentTrackerSettings.hide();
            hide();
            trackersList.trackersNeedUpdate();
        }
        // A successful delete shows a confirmation, closes the form and requests a list reload.
        if (URI.equals(GlobalVar.e_api_del_tracker)) {
            ua.com.galraria.gpstrackeronline.global.Toast.showMsg(getContext(), getString(R.string.trackerDeleted));
            hide();
            trackersList.trackersNeedUpdate();
        }
    }
}
