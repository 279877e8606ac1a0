/*
 * Runs the signed-in part of the app: one activity holds a hidden slide-in menu and a set of
 * screen fragments, and shows one of them at a time in a single container as the current screen.
 * The to* navigation methods hide the menu, set the tracking fragment's stopDelay flag, point
 * current at the target and call showCurrentFragment, which removes every fragment except the menu
 * and then replaces the container. The Back button closes the first open sub-panel or dialog of
 * the current screen, checking inner ones before outer ones, and otherwise arms a two-second
 * double-press exit. User and tracker settings are kept as JSON text in my_db. The location
 * helpers check permission and provider state before they read a fix.
 */
package ua.com.galraria.gpstrackeronline.afterAuth;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.MapHistoryFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.MapTrackingFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.menuFragment.MenuFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.NotesFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.NotificationsFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.ProfileFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.TrackersFragment;
import ua.com.galraria.gpstrackeronline.global.AlertNotification;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.my_db;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

import wpmask.WPmask;

public class AfterAuthController extends AppCompatActivity {

    /**
     * Set in onCreate to the newest instance, before the transaction that uses it there. The
     * class's own showCurrentFragment and onCreate reach the fragment manager through this field,
     * so it must be assigned before either runs.
     */
    public static AfterAuthController controller;

    /**
     * Initialised in onCreate with the application context. The settings getters and setters and
     * onResume all read it, so none of them may run before onCreate.
     */
    public my_db my_db = new my_db();
    /**
     * Replaced by createMenu and createIndicator. It stays added but hidden between uses, and
     * showCurrentFragment skips it when it clears the screen container.
     */
    public MenuFragment menu;


    public Context context;

    /**
     * The screens are built once in onCreate and then reused, so any state they hold survives
     * switching screens. onBackPressed compares current against them to decide which sub-panels to
     * check.
     */
    MapTrackingFragment trackingFragment;
    ProfileFragment profileFragment;
    MapHistoryFragment historyFragment;
    NotificationsFragment notificationsFragment;
    TrackersFragment trackersFragment;
    NotesFragment notesFragment;

    /**
     * The fragment shown in AfterAuthFragmentCont. The navigation methods compare it by reference
     * to skip a switch to the screen already shown. clearFragments sets it to null.
     */
    public Fragment current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.after_auth_design);

        my_db.init(getApplicationContext());

        // Removes fragments the manager restored from a saved state, so the set built below is the
        // only one. Each removal is queued in its own asynchronous transaction.
        for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().getFragments().get(i)).commit();
        }

        getSupportActionBar().hide();

        // Must come before the transaction below, which reaches the fragment manager through this
        // static field.
        controller = this;

        trackingFragment = new MapTrackingFragment();
        historyFragment = new MapHistoryFragment();
        notificationsFragment = new NotificationsFragment();
        profileFragment = new ProfileFragment();
        trackersFragment = new TrackersFragment();
        notesFragment = new NotesFragment();

        createMenu();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);


        FragmentTransaction transaction = controller.getSupportFragmentManager().beginTransaction();
        // The app opens on the tracking screen, with both flags set the same way toMapTracking
        // sets them.
        trackingFragment.stopDelay = false;
        trackingFragment.initNeeded = false;
        transaction.replace(R.id.AfterAuthFragmentCont, current = trackingFragment).commit();

        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the prompt. Its result arrives with code 101, which
        // onRequestPermissionsResult leaves unhandled because it reacts only to PERMISSION_ID.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    101);
        }




    }

    /**
     * Parses the text stored under userSettings. A stored value that is not a valid JSON object
     * gives a fresh empty object instead of an exception. Edits to the returned object persist
     * only after they are passed to setUserSetting.
     */
    public JSONObject getUserSetting() {
        try {
            return new JSONObject(my_db.getString(MyDbKeys.userSettings));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Overwrites the whole stored value with the object's serialized text. Callers therefore read
     * with getUserSetting, change the object, then write it back.
     */
    public void setUserSetting(JSONObject jsonObject) {
        my_db.set(MyDbKeys.userSettings, jsonObject.toString());
    }

    /**
     * Same read pattern as getUserSetting, but for a JSON array. Invalid stored text gives an
     * empty array.
     */
    public JSONArray getTrackersSetting() {
        try {
            return new JSONArray(my_db.getString(MyDbKeys.trackerSettings));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Replaces the whole stored tracker list with the array's text.
     */
    public void setTrackersSetting(JSONArray jsonArray) {
        my_db.set(MyDbKeys.trackerSettings, jsonArray.toString());
    }

    /**
     * Each press closes at most one layer. Example on the tracking screen with settingTracker open
     * and its sendCommands open: the first press hides sendCommands, the second hides
     * settingTracker, the third shows the exit hint, and a fourth press within two seconds quits.
     */
    @Override
    public void onBackPressed() {
        // A second press inside the exit window finishes the pre-auth activity if it is still
        // alive, then this one, and ends the process with System.exit.
        if (doubleBackToExit) {
            if (PreAuthController.controller != null) {
                PreAuthController.controller.finish();
            }
            finish();
            System.exit(0);
            return;
        }

        // The menu is checked before any screen-specific panel, so an open menu always closes
        // first.
        if(menu.isHidden() == false) {
            menu.hide();
            return;
        }

        if(trackingFragment.equals(current)) {
            if (trackingFragment.carList.isHidden() == false) {
                trackingFragment.carList.hide();
                return;
            }
            if (trackingFragment.mapConfig.typesList.isHidden() == false) {
                trackingFragment.mapConfig.typesList.hide();
                return;
            }
            if (trackingFragment.mapConfig.isHidden() == false) {
                trackingFragment.mapConfig.hide();
                return;
            }
            // The youAreBlocked sub-panels are checked before youHaveDebt and the tracker settings
            // panels.
            if (trackingFragment.youAreBlocked.historyPaymentsFragment.isHidden() == false) {
                trackingFragment.youAreBlocked.historyPaymentsFragment.hide();
                return;
            }
            if (trackingFragment.youAreBlocked.sendHelpFragment.isHidden() == false) {
                trackingFragment.youAreBlocked.sendHelpFragment.hide();
                return;
            }
            if (trackingFragment.youHaveDebt.isHidden() == false) {
                trackingFragment.youHaveDebt.hide();
                return;
            }
            // The settingTracker children, sendCommands and getMiliego, come before settingTracker
            // itself, so the parent panel is hidden last.
            if (trackingFragment.settingTracker.sendCommands.isHidden() == false) {
                trackingFragment.settingTracker.sendCommands.hide();
                return;
            }
            if (trackingFragment.settingTracker.getMiliego.isHidden() == false) {
                trackingFragment.settingTracker.getMiliego.hide();
                return;
            }
            if (trackingFragment.settingTracker.isHidden() == false) {
                trackingFragment.settingTracker.hide();
                return;
            }
            timerDoubleBackToExit();
        } else
        if(historyFragment.equals(current)) {
            if (historyFragment.carList.isHidden() == false) {
                historyFragment.carList.hide();
                return;
            }
            // On the history screen, the tracker list is checked first and the date picker dialog
            // second. The picker is closed with hide, not dismiss.
            if (historyFragment.pickerDialog.isShowing()) {
                historyFragment.pickerDialog.hide();
                return;
            }
            timerDoubleBackToExit();
        } else
        if(notificationsFragment.equals(current)) {
            if (notificationsFragment.filter.carList.isHidden() == false) {
                notificationsFragment.filter.carList.hide();
                return;
            }
            if (notificationsFragment.filter.typeList.isHidden() == false) {
                notificationsFragment.filter.typeList.hide();
                return;
            }
            // The range dialog belongs to the filter, so it is closed before the filter panel
            // itself is hidden.
            if (notificationsFragment.filter.wpRange.getDialog().isShowing() == true) {
                notificationsFragment.filter.wpRange.getDialog().hide();
                return;
            }
            if (notificationsFragment.filter.isHidden() == false) {
                notificationsFragment.filter.hide();
                return;
            }
            timerDoubleBackToExit();
        } else
        if(profileFragment.equals(current)) {
            if (profileFragment.changePhoneFragment.profileConfirmChangePhoneFragment.isHidden() == false) {
                profileFragment.changePhoneFragment.profileConfirmChangePhoneFragment.hide();
                return;
            }
            // Looks up the WPmask view inside changePhoneFragment's root view. Its countries
            // dialog is dismissed after the confirm panel is checked but before the change-phone
            // panel, which hosts it.
            if (((WPmask) profileFragment.changePhoneFragment.rootView.findViewById(R.id.ProfileChangeNumberWPmask)).countriesDialog.isShowing() == true) {
                ((WPmask) profileFragment.changePhoneFragment.rootView.findViewById(R.id.ProfileChangeNumberWPmask)).countriesDialog.dismiss();
                return;
            }
            if (profileFragment.changePhoneFragment.isHidden() == false) {
                profileFragment.changePhoneFragment.hide();
                return;
            }
            if (profileFragment.changeLoginFragment.confirmChangeLoginFragment.isHidden() == false) {
                profileFragment.changeLoginFragment.confirmChangeLoginFragment.hide();
                return;
            }
            if (profileFragment.changeLoginFragment.isHidden() == false) {
                profileFragment.changeLoginFragment.hide();
                return;
            }
            if (profileFragment.addBalanceFragment.isHidden() == false) {
                profileFragment.addBalanceFragment.hide();
                return;
            }
            if (profileFragment.changePassComFragment.confirmChangePassComFragment.isHidden() == false) {
                profileFragment.changePassComFragment.confirmChangePassComFragment.hide();
                return;
            }
            if (profileFragment.changePassComFragment.isHidden() == false) {
                profileFragment.changePassComFragment.hide();
                return;
            }
            if (profileFragment.changePassFragment.isHidden() == false) {
                profileFragment.changePassFragment.hide();
                return;
            }
            if (profileFragment.changeTimeZoneFragment.isHidden() == false) {
                profileFragment.changeTimeZoneFragment.hide();
                return;
            }
            if (profileFragment.changeLangFragment.isHidden() == false) {
                profileFragment.changeLangFragment.hide();
                return;
            }
            if (profileFragment.historyPaymentsFragment.isHidden() == false) {
                profileFragment.historyPaymentsFragment.hide();
                return;
            }
            if (profileFragment.editingFieldFragment.isHidden() == false) {
                profileFragment.editingFieldFragment.hide();
                return;
            }
            if (profileFragment.sendHelpFragment.isHidden() == false) {
                profileFragment.sendHelpFragment.hide();
                return;
            }
            // The exit dialog is checked last among the profile panels, so any open sub-panel
            // closes before it.
            if (profileFragment.exitDialog.isShowing() == true) {
                profileFragment.exitDialog.hide();
                return;
            }
            timerDoubleBackToExit();
        } else
        if(trackersFragment.equals(current)) {
            // The edit and list panels inside fullTrackerView are closed first, then the
            // setup-help panel, then fullTrackerView itself.
            if (trackersFragment.fullTrackerView.fragmentEditPhone.isHidden() == false) {
                trackersFragment.fullTrackerView.fragmentEditPhone.hide();
                return;
            }
            if (trackersFragment.fullTrackerView.fragmentEditParam.isHidden() == false) {
                trackersFragment.fullTrackerView.fragmentEditParam.hide();
                return;
            }
            if (trackersFragment.fullTrackerView.fragmentIconList.isHidden() == false) {
                trackersFragment.fullTrackerView.fragmentIconList.hide();
                return;
            }
            if (trackersFragment.fullTrackerView.fragmentIconSizeList.isHidden() == false) {
                trackersFragment.fullTrackerView.fragmentIconSizeList.hide();
                return;
            }
            if (trackersFragment.fullTrackerView.fragmentModelsList.isHidden() == false) {
                trackersFragment.fullTrackerView.fragmentModelsList.hide();
                return;
            }
            if (trackersFragment.fullTrackerView.fragmentTimeZonesList.isHidden() == false) {
                trackersFragment.fullTrackerView.fragmentTimeZonesList.hide();
                return;
            }
            if (trackersFragment.fullTrackerView.fragmentTrackerSettings.isHidden() == false) {
                trackersFragment.fullTrackerView.fragmentTrackerSettings.hide();
                return;
            }
            if (trackersFragment.fragmentHelpSetUpTracker.isHidden() == false) {
                trackersFragment.fragmentHelpSetUpTracker.hide();
                return;
            }
            if (trackersFragment.fullTrackerView.isHidden() == false) {
                trackersFragment.fullTrackerView.hide();
                return;
            }
            timerDoubleBackToExit();
        } else
        if(notesFragment.equals(current)) {
            // The note's reminders, trackers and edit panels close before the full note view that
            // holds them.
            if (notesFragment.fragmentFullNote.fragmentFullNoteReminders.isHidden() == false) {
                notesFragment.fragmentFullNote.fragmentFullNoteReminders.hide();
                return;
            }
            if (notesFragment.fragmentFullNote.fragmentFullNoteTrackers.isHidden() == false) {
                notesFragment.fragmentFullNote.fragmentFullNoteTrackers.hide();
                return;
            }
            if (notesFragment.fragmentFullNote.fragmentFullNoteEditParam.isHidden() == false) {
                notesFragment.fragmentFullNote.fragmentFullNoteEditParam.hide();
                return;
            }
            if (notesFragment.fragmentFullNote.isHidden() == false) {
                notesFragment.fragmentFullNote.hide();
                return;
            }
            timerDoubleBackToExit();
        }
    }


    /**
     * True for 2000 ms after a Back press that found nothing to close. onBackPressed checks it
     * before anything else.
     */
    boolean doubleBackToExit = false;

    /**
     * Shows the exit hint, arms the flag and posts its reset to the main looper. Example: presses
     * at 0 s and 1.5 s quit the app; presses at 0 s and 2.5 s only re-arm the flag.
     */
    void timerDoubleBackToExit() {
        Toast.makeText(this, getResources().getString(R.string.doubleClickToExit), Toast.LENGTH_SHORT).show();
        doubleBackToExit = true;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExit = false;
            }
        }, 2000);
    }


    /**
     * Builds the same hidden menu as createMenu. The add and the hide are separate transactions
     * committed in that order, so the new menu starts out hidden.
     */
    public void createIndicator() {
        menu = new MenuFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.AfterAuthMenuLayout, menu).commit();
        getSupportFragmentManager().beginTransaction().hide(menu).commit();
    }

    /**
     * Stores a new MenuFragment in the field, adds it to AfterAuthMenuLayout, then hides it in a
     * second transaction. A menu instance added earlier is not removed here.
     */
    public void createMenu() {
        menu = new MenuFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.AfterAuthMenuLayout, menu).commit();
        getSupportFragmentManager().beginTransaction().hide(menu).commit();
    }

    /**
     * Fades AfterAuthIndicatorCont in or out over 300 ms. When showing, it becomes VISIBLE at the
     * start of the animation so the fade-in can be seen. When hiding, it becomes GONE only at the
     * end so the fade-out finishes. Making the view clickable lets it take the taps that land on
     * it.
     */
    public void indicator(Boolean status) {
        if(status == false) {
            Log.d("######", "status");
        }
        View view = findViewById(R.id.AfterAuthIndicatorCont);
        view.setClickable(true);
        Log.e(GlobalVar.TAG, "indicator");
        if (status == true) {
            view.animate().alpha(1f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    view.setVisibility(View.VISIBLE);
                }
            });
        } else {
            view.animate().alpha(0f).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    view.setVisibility(View.GONE);
                }
            });
        }
    }


    /**
     * Clears every top-level fragment except the menu, then replaces the container with current,
     * using fade animations. The removals and the replace are separate asynchronous transactions,
     * queued in that order.
     */
    private void showCurrentFragment() {
        for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
            if(getSupportFragmentManager().getFragments().get(i) != menu) {
                getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().getFragments().get(i)).commit();
            }
        }
        FragmentTransaction transaction = controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.replace(R.id.AfterAuthFragmentCont, current).commit();
    }

    /**
     * Sets stopDelay on the tracking fragment before handing over to GlobalFunc.logout.
     */
    public void logout() {
        trackingFragment.stopDelay = true;
        GlobalFunc.logout(this);
    }

    /**
     * Drops the references to the screens, the menu and current. Afterwards the Back and
     * navigation methods would dereference null. Here it is called by toPreAuthController just
     * before the activity is left.
     */
    public void clearFragments() {
        trackingFragment = null;
        historyFragment = null;
        notificationsFragment = null;
        profileFragment = null;
        trackersFragment = null;
        menu = null;
        current = null;
    }

    /**
     * Rebuilds a fragment by removing it and adding the same instance back later. The add is
     * posted 100 ms after the removal so that the queued removal has run first. For the tracking
     * screen every fragment is removed; for the profile screen only that fragment is. On every
     * screen, the menu is removed and added back hidden after 50 ms.
     */
    public void reload() {
        if(current.equals(trackingFragment)) {
            for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
                    getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().getFragments().get(i)).commit();

            }
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction().add(R.id.AfterAuthFragmentCont, trackingFragment).commit();

                }
            }, 100);
        }
        else if(current.equals(profileFragment)) {
            getSupportFragmentManager().beginTransaction().remove(profileFragment).commit();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    getSupportFragmentManager().beginTransaction().add(R.id.AfterAuthFragmentCont, current).commit();
                }
            }, 100);
        }
        getSupportFragmentManager().beginTransaction().remove(menu).commit();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getSupportFragmentManager().beginTransaction().add(R.id.AfterAuthMenuLayout, menu).commit();
                getSupportFragmentManager().beginTransaction().hide(menu).commit();
            }
        }, 50);

    }

    /**
     * NEW_TASK together with CLEAR_TASK starts the pre-auth activity as the root of a fresh task
     * and drops this task's activities. The fade replaces the default transition, and finish ends
     * this instance.
     */
    public void toPreAuthController() {

        clearFragments();

        for (int i = 0; i < getSupportFragmentManager().getFragments().size(); i++) {
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().getFragments().get(i)).commit();
        }


        Intent intent = new Intent(this, PreAuthController.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        finish();
    }

    /**
     * The menu is hidden even when the tracking screen is already shown. Coming back here resets
     * stopDelay to false, while every other navigation method sets it to true when leaving.
     */
    public void toMapTracking() {
        menu.hide();
        if(current == trackingFragment) {
            return;
        }
        trackingFragment.stopDelay = false;
        trackingFragment.initNeeded = false;
        current = trackingFragment;
        showCurrentFragment();
    }

    public void toProfile() {
        menu.hide();
        if(current == profileFragment) {
            return;
        }
        trackingFragment.stopDelay = true;
        current = profileFragment;
        showCurrentFragment();
    }
    public void toNotes() {
        menu.hide();
        if(current == notesFragment) {
            return;
        }
        trackingFragment.stopDelay = true;
        current = notesFragment;
        showCurrentFragment();
    }
    /**
     * sn is assigned before the switch, so the history fragment has it when its view is created.
     * If history is already current, the method returns early and sn is not updated.
     */
    public void toMapHistory(String sn) {
        menu.hide();
        if(current == historyFragment) {
            return;
        }
        trackingFragment.stopDelay = true;
        current = historyFragment;
        historyFragment.sn = sn;
        showCurrentFragment();
    }
    public void toTrackers() {
        menu.hide();
        if(current == trackersFragment) {
            return;
        }
        trackingFragment.stopDelay = true;
        current = trackersFragment;
        showCurrentFragment();
    }
    public void toNotification() {
        menu.hide();
        if(current == notificationsFragment) {
            return;
        }
        trackingFragment.stopDelay = true;
        current = notificationsFragment;
        showCurrentFragment();
    }


    /**
     * Created in onCreate. requestNewLocationData replaces it with a new client before it requests
     * updates.
     */
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Request code that connects the location permission request to onRequestPermissionsResult.
     */
    int PERMISSION_ID = 44;

    /**
     * Without permission, it asks for permission, and a grant leads back here through
     * onRequestPermissionsResult. With both providers off, it shows a toast and opens the system
     * location settings. Otherwise it reads the cached fix and only logs its coordinates.
     */
    public void getLastLocation(){
        if (checkPermissions()) {
            if (isLocationEnabled()) {
                // checkPermissions already requires one of the permissions, so this branch is
                // reached only if it was revoked in between.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                mFusedLocationClient.getLastLocation().addOnCompleteListener(
                        new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                // Task.getResult throws on a failed task, so the success check
                                // comes first.
                                Location location = task.isSuccessful() ? task.getResult() : null;
                                // The cached location can be null, for example when no fix has
                                // been made yet, or the task failed. A single fresh update is then
                                // requested.
                                if (location == null) {
                                    requestNewLocationData();
                                } else {
                                    Log.d(GlobalVar.TAG, "Latitude: " + location.getLatitude() + "");
                                    Log.d(GlobalVar.TAG, "Longitude: " + location.getLongitude() + "");
                                }
                            }
                        }
                );
            } else {
                Toast.makeText(this, "Please turn on your location...", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        } else {
            requestPermissions();
        }
    }

    /**
     * Its only shown caller, getLastLocation, reaches it after that method's permission check. The
     * request asks for high accuracy, a 5 ms interval with no fastest limit, and exactly one
     * update, after which the provider stops. Updates are delivered on the calling thread's
     * looper, here the main one.
     */
    @SuppressLint("MissingPermission")
    public void requestNewLocationData(){
        LocationRequest mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(5);
        mLocationRequest.setFastestInterval(0);
        mLocationRequest.setNumUpdates(1);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
    }

    /**
     * Receives the single update requested above and keeps the last location only in a local
     * variable.
     */
    private LocationCallback mLocationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Location mLastLocation = locationResult.getLastLocation();
        }
    };

    /**
     * True when coarse or fine location is granted: approximate location is enough to read it.
     */
    private boolean checkPermissions(){
        // Either check is enough on its own.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Asks for coarse and fine location together, with coarse first. The answer comes back in
     * onRequestPermissionsResult under PERMISSION_ID.
     */
    private void requestPermissions(){
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_ID
        );
    }

    /**
     * True if at least one of the GPS or network providers is enabled.
     */
    private boolean isLocationEnabled(){
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE );
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_ID) {
            // Only the first result is checked, and that result is coarse location because of the
            // order in requestPermissions. Example: coarse granted and fine denied still calls
            // getLastLocation. An empty result array, as when the prompt is cancelled, does
            // nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastLocation();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any stored title other than the string "non" counts as a pending notification. Both keys
        // are removed after the dialog is shown, so each notification is shown once.
        if(!my_db.getString(MyDbKeys.titleNotification).equals("non")) {
            AlertNotification.showDialog(my_db.getString(MyDbKeys.titleNotification), my_db.getString(MyDbKeys.bodyNotification));
            my_db.removeString(MyDbKeys.bodyNotification);
            my_db.removeString(MyDbKeys.titleNotification);
        }
        // On resume, location is read only if permission is already granted, so resuming never
        // opens the permission prompt by itself.
        if (checkPermissions()) {
            getLastLocation();
        }
    }
}
