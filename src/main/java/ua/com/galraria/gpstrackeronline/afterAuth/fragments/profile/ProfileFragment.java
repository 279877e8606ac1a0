/*
 * Shows the signed-in user's profile screen and keeps it in step with the server. On creation it
 * wires the layout and adds a set of hidden child windows to the activity's fragment manager. Once
 * the payment-history window reports it is ready, it requests time zones and then user settings,
 * and both replies arrive in onResponse, which routes them by endpoint. Settings are stored on the
 * shared controller and drawn into the text fields, and they may switch the app locale and reload
 * it. Child windows report edits back through the implemented callbacks, which either post the
 * values shown on screen as an update or request fresh settings.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileEditingFieldInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileHistoryInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileLangUpdated;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileLoginUpdated;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfilePassComUpdated;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfilePassUpdated;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfilePhoneUpdated;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileTimeZoneUpdated;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileAddBalanceFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileChangeLangFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileChangeLoginFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileChangePassComFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileChangePassFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileChangePhoneFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileChangeTimeZoneFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileEditingFieldFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileHistoryPaymentsFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows.ProfileSendHelpFragment;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.LocaleUtils;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

import static ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController.controller;
import static ua.com.galraria.gpstrackeronline.global.GlobalFunc.checkNetworkStatus;
import static ua.com.galraria.gpstrackeronline.global.GlobalFunc.logout;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.domain;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.e_api_get_timezones;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.e_api_get_user_settings;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.e_api_update_user_params;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.e_api_user_auth_token;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.key_api;

/**
 * Serves as the only reply listener for its my_api instance and as the callback target for every
 * child window, so one object handles all requests and results for this screen.
 */
public class ProfileFragment extends Fragment implements my_api.OnRequestString,
                                           ProfileEditingFieldInitialized,
                                           ProfileLoginUpdated,
                                           ProfilePassComUpdated,
                                           ProfilePassUpdated,
                                           ProfileTimeZoneUpdated,
                                           ProfileLangUpdated,
                                           ProfileHistoryInitialized,
                                           ProfilePhoneUpdated{
    
    /**
     * Pulling it down requests settings again; its spinner is cleared in both onResponse and
     * onErrorResponse.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    
    /**
     * Inflated profile layout; every field lookup, including the values sendInformation posts,
     * reads from it.
     */
    public View rootView;
    /**
     * One instance serves all three endpoints: parameters are added, then send is called, and
     * onResponse tells the replies apart by the URI it receives.
     */
    public my_api my_api = new my_api();
    public my_db my_db = new my_db();
    /**
     * Child windows are created once with this fragment, so reloadFragments can find them by
     * identity among the activity's fragments.
     */
    public ProfileAddBalanceFragment addBalanceFragment = new ProfileAddBalanceFragment();
    public ProfileEditingFieldFragment editingFieldFragment = new ProfileEditingFieldFragment();
    public ProfileChangeLoginFragment changeLoginFragment = new ProfileChangeLoginFragment();
    public ProfileChangePassComFragment changePassComFragment = new ProfileChangePassComFragment();
    public ProfileChangePassFragment changePassFragment = new ProfileChangePassFragment();
    public ProfileChangeTimeZoneFragment changeTimeZoneFragment = new ProfileChangeTimeZoneFragment();
    public ProfileChangeLangFragment changeLangFragment = new ProfileChangeLangFragment();
    public ProfileHistoryPaymentsFragment historyPaymentsFragment = new ProfileHistoryPaymentsFragment();
    public ProfileChangePhoneFragment changePhoneFragment = new ProfileChangePhoneFragment();
    public ProfileSendHelpFragment sendHelpFragment = new ProfileSendHelpFragment();
    /**
     * Flattened time zone list in Europe, America, Asia order; its indexes match the rows of the
     * time zone window and are used to mark the user's current zone.
     */
    JSONArray timezones = new JSONArray();
    /**
     * Language code taken from the last settings or chosen in the language window; it is sent with
     * every update and passed to the language window when it opens.
     */
    String lang="";
    /**
     * Built in addFragments, so it stays null until about 100 ms after configDesign has run.
     */
    public AlertDialog exitDialog;
    public Context context;
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout is attached only through the value returned to
        // the framework.
        rootView = inflater.inflate(R.layout.fragment_profile, null);
        // Context comes from the inflated view and is used for storage, requests and toasts.
        context = rootView.getContext();
        
        my_db.init(context);
        my_api.init(context);
        // Registers this fragment so that every reply reaches onResponse or onErrorResponse.
        my_api.ListenerOnRequestString(this);
    
    
        // No request starts here; loading waits for historyInitialized to call init.
        configDesign();
        
        return rootView;
    }
    
    /**
     * Loading starts here, when the history window reports it is ready. Without network it shows a
     * message and retries every 2000 ms while the screen is shown. Otherwise it loads time zones,
     * and that reply then requests user settings.
     */
    void init(){
        if (!checkNetworkStatus(controller)){
            Toast.showMsg(controller, getString(R.string.notAccessToInternet));
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    // The isAdded check ends the retry chain once the fragment has left its
                    // activity.
                    if (isAdded()) {
                        init();
                    }
                }
            }, 2000);
            return;
        }
    
        timezonesApi();
    }
    
    /**
     * If addBalanceFragment is already among the activity's fragments, every child window is
     * removed, each in its own transaction, and the loop stops after that first match. The windows
     * are then added again after a delay, whether or not anything was removed.
     */
    public void reloadFragments(){
        for (int i = 0; i < controller.getSupportFragmentManager().getFragments().size(); i++) {
            if (controller.getSupportFragmentManager().getFragments().get(i) == addBalanceFragment) {
                controller.getSupportFragmentManager().beginTransaction().remove(addBalanceFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(changeLoginFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(changePassComFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(changePassFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(changeTimeZoneFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(changeLangFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(historyPaymentsFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(editingFieldFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(changePhoneFragment).commit();
                controller.getSupportFragmentManager().beginTransaction().remove(sendHelpFragment).commit();
                break;
            }
        }
        // Commits are scheduled rather than applied at once, so the 100 ms delay lets the removals
        // run before the same instances are added again.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                addFragments();
            }
        }, 100);
    }
    
    /**
     * Builds the exit dialog, points each window's callback at this fragment, and then adds each
     * window to ProfileFrameLayout and hides it, so the windows exist but stay invisible until
     * their show() is called.
     */
    void addFragments() {
        allertExit();
        // For login, pass command and phone, the callback is set on a nested confirm window rather
        // than on the window itself.
        changeLoginFragment.confirmChangeLoginFragment.toProfileFragment = this;
        changePassComFragment.confirmChangePassComFragment.toProfileFragment = this;
        changePassFragment.toProfileFragment = this;
        editingFieldFragment.fieldInitialized = this;
        changeTimeZoneFragment.toProfileFragment = this;
        changeLangFragment.toProfileFragment = this;
        changePhoneFragment.profileConfirmChangePhoneFragment.toProfileFragment = this;
        historyPaymentsFragment.toProfileFragment = this;
        
        // Each window gets one transaction to add it and a second one to hide it, queued in that
        // order.
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, addBalanceFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(addBalanceFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, changeLoginFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(changeLoginFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, changePassComFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(changePassComFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, changePassFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(changePassFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, editingFieldFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(editingFieldFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, changeTimeZoneFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(changeTimeZoneFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, changeLangFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(changeLangFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, changePhoneFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(changePhoneFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, historyPaymentsFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(historyPaymentsFragment).commit();
    
        controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileFrameLayout, sendHelpFragment).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(sendHelpFragment).commit();
    }
    
    void configDesign(){
        reloadFragments();
        
        // The spinner is shown by the layout itself on a pull and is switched off when the request
        // ends.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ProfileSwipeRefresh);
        
        // A pull refreshes user settings only; the time zone list is not fetched again.
        swipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        userSettingApi();
                    }
                }
        );
        
        swipeRefreshLayout.setColorSchemeResources(R.color.mainColor,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
    
        rootView.findViewById(R.id.ProfileMenuBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu lives on the shared controller, not on this fragment.
                controller.menu.show();
            }
        });
    
        rootView.findViewById(R.id.ProfileAddBalance).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBalanceFragment.show();
            }
        });
    
        rootView.findViewById(R.id.ProfileLoginField).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLoginFragment.show();
            }
        });
        
        rootView.findViewById(R.id.ProfileTimeZoneField).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTimeZoneFragment.show();
            }
        });
        
        rootView.findViewById(R.id.ProfileHistoryPaymentsBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyPaymentsFragment.show();
            }
        });
        
    
        rootView.findViewById(R.id.ProfilePhoneField).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhoneFragment.show();
            }
        });
    
        rootView.findViewById(R.id.ProfileHelpDeskBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHelpFragment.show();
            }
        });
    
        // The current language code is passed after show so the window can mark the selected
        // language.
        rootView.findViewById(R.id.ProfileLangField).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLangFragment.show();
                changeLangFragment.configSelectedLang(lang);
            }
        });
        
        // Fills the shared editing window with the stored email and sets type "mail", which the
        // confirm handler later uses to choose the field to update. If getString throws, neither
        // text nor type is set, yet the window still opens with its previous contents.
        rootView.findViewById(R.id.ProfileMailField).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    editingFieldFragment.editText.setText(controller.getUserSetting().getString("user_email"));
                    editingFieldFragment.type = "mail";
                    ((TextView)editingFieldFragment.rootView.findViewById(R.id.ProfileEditingFieldTitle)).setText(getString(R.string.email));
                    editingFieldFragment.editText.setHint(getString(R.string.email));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                editingFieldFragment.show();
            }
        });
    
        // Same pattern as the email field, with type "company" and the stored company value.
        rootView.findViewById(R.id.ProfileCompanyField).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    editingFieldFragment.editText.setText(controller.getUserSetting().getString("user_company"));
                    editingFieldFragment.editText.setHint(getString(R.string.company));
                    editingFieldFragment.type = "company";
                    ((TextView)editingFieldFragment.rootView.findViewById(R.id.ProfileEditingFieldTitle)).setText(getString(R.string.company));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                editingFieldFragment.show();
            }
        });
    
        // The address is built by joining domain, "?loc=", e_api_user_auth_token and the stored
        // token, and it opens in whichever app handles ACTION_VIEW.
        rootView.findViewById(R.id.ProfileGoToSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(domain + "?loc=" + e_api_user_auth_token + my_db.getString(MyDbKeys.token)));
                startActivity(browserIntent);
            }
        });
        
        // Same pattern again, with type "name" and the stored user name.
        rootView.findViewById(R.id.ProfileNameField).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    editingFieldFragment.editText.setText(controller.getUserSetting().getString("user_name"));
                    editingFieldFragment.type = "name";
                    editingFieldFragment.editText.setHint(getString(R.string.name));
                    ((TextView)editingFieldFragment.rootView.findViewById(R.id.ProfileEditingFieldTitle)).setText(getString(R.string.name));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                
                editingFieldFragment.show();
            }
        });
        
        rootView.findViewById(R.id.ProfileChangePass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassFragment.show();
            }
        });
        
        rootView.findViewById(R.id.ProfileChangePassCommand).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassComFragment.show();
            }
        });
        
        rootView.findViewById(R.id.ProfileChangeUserBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AlertDialog returns its buttons only after it has been shown, so the colors are
                // set after show.
                exitDialog.show();
                exitDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
    
        // Fills the fields from the controller's cached settings before any network reply arrives.
        updateInformation();
    }
    
    /**
     * The positive button hides the dialog and then logs out through the global logout; the
     * negative one only hides it, and being cancelable lets back or an outside tap dismiss it.
     */
    void allertExit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.araYouSure));
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        exitDialog.hide();
                        logout(getContext());
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        exitDialog.hide();
                    }
                });
        builder.setCancelable(true);
        exitDialog = builder.create();
    }
    
    /**
     * Reads the controller's settings object into the text fields inside one try block, so a
     * missing key stops the update at that point and leaves the remaining fields as they were.
     */
    private void updateInformation() {
        JSONObject user_setting = controller.getUserSetting();
        TextView ProfileBalanceField = (TextView)rootView.findViewById(R.id.ProfileBalanceField);
        TextView ProfileMonthFeeField = (TextView)rootView.findViewById(R.id.ProfileMonthFeeField);
        TextView ProfilePhoneFeeField = (TextView)rootView.findViewById(R.id.ProfilePhoneFeeField);
        TextView ProfileLoginField = (TextView)rootView.findViewById(R.id.ProfileLoginField);
        TextView ProfileNameField = (TextView)rootView.findViewById(R.id.ProfileNameField);
        TextView ProfilePhoneField = (TextView)rootView.findViewById(R.id.ProfilePhoneField);
        TextView ProfileMailField = (TextView)rootView.findViewById(R.id.ProfileMailField);
        TextView ProfileCompanyField = (TextView)rootView.findViewById(R.id.ProfileCompanyField);
        TextView ProfileLangField = (TextView)rootView.findViewById(R.id.ProfileLangField);
        TextView ProfileTimeZoneField = (TextView)rootView.findViewById(R.id.ProfileTimeZoneField);
        
        try {
            ProfileBalanceField.setText(user_setting.getString("user_balance") +" "+ getString(R.string.uah));
            // Color depends only on the first character: "-12.50" turns red, "40" turns green.
            if(user_setting.getString("user_balance").charAt(0) == '-'){
                ProfileBalanceField.setTextColor(getResources().getColor(R.color.red));
            } else {
                ProfileBalanceField.setTextColor(getResources().getColor(R.color.green));
            }
            // Fees are read as integers from the nested payments object, trackers for the monthly
            // fee and voip for the phone fee, each followed by the currency label.
            ProfileMonthFeeField.setText(user_setting.getJSONObject("payments").getInt("trackers")+" "+ getString(R.string.uah));
            ProfilePhoneFeeField.setText(user_setting.getJSONObject("payments").getInt("voip")+" "+ getString(R.string.uah));
            ProfileLoginField.setText(user_setting.getString("user_login"));
            ProfileNameField.setText(user_setting.getString("user_name"));
            ProfilePhoneField.setText(user_setting.getString("user_phone"));
            ProfileMailField.setText(user_setting.getString("user_email"));
            
            ProfileCompanyField.setText(user_setting.getString("user_company"));
            ProfileTimeZoneField.setText(user_setting.getString("timezone"));
            
            // Only "ru" and "en" get their own labels; any other code, for example "uk", shows the
            // Ukrainian label.
            if (user_setting.getString("lang").equals("ru")) {
                ProfileLangField.setText(getString(R.string.russianLang));
            } else if (user_setting.getString("lang").equals("en")) {
                ProfileLangField.setText(getString(R.string.englishLang));
            }else {
                ProfileLangField.setText(getString(R.string.ukraineLang));
            }
            // Stored after the label is set, so a later update sends the code the server last
            // reported.
            lang = user_setting.getString("lang");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Requests the time zone list; its reply in onResponse chains into userSettingApi.
     */
    void timezonesApi(){
        // The indicator is switched off in onResponse, whatever the reply status, or in
        // onErrorResponse.
        controller.indicator(true);
        my_api.add_post_param("key_api", key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.send(e_api_get_timezones, "str");
        
    }
    /**
     * Requests user settings; the reply is handled in onResponse through setUserSettings. Several
     * callbacks use this to refresh the screen after a change.
     */
    void userSettingApi(){
        controller.indicator(true);
        my_api.add_post_param("key_api", key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.send(e_api_get_user_settings, "str");
    
        // Writes each top-level child of the activity's decor view to the error log under
        // GlobalVar.TAG; the request does not depend on it. This local rootView hides the field of
        // the same name.
        ViewGroup rootView = (ViewGroup) controller.getWindow().getDecorView().getRootView();
    
        for (int i = 0; i < rootView.getChildCount(); i++) {
            Log.e(GlobalVar.TAG, rootView.getChildAt(i).toString());
        }
    }
    
    /**
     * Stores the result object on the controller, then looks for the user's zone in timezones. The
     * loop does not break, so the last equal entry wins, and selectedRow keeps its old value if
     * none matches. Example: list ["Europe/Kiev","Europe/London"] with setting "Europe/London"
     * gives selectedRow 1.
     */
    void setUserSettings(JSONObject response){
        try {
            controller.setUserSetting(response.getJSONObject("result"));
            for (int i = 0; i < timezones.length() ; i++) {
                if(timezones.get(i).equals(controller.getUserSetting().getString("timezone"))){
                    changeTimeZoneFragment.listAdapter.selectedRow = i;
                }
            }
        
            // When the server language differs from the saved preference, the country and language
            // preferences are both set to that one code, the configuration is updated and the
            // controller reloads. For example, a saved "en" and a server "ru" reload the app in
            // Russian; otherwise the fields are simply redrawn.
            if(!controller.getUserSetting().getString("lang").equals(LocaleUtils.getPrefLangCode(context))){
                LocaleUtils.setPrefCountryCode(context, controller.getUserSetting().getString("lang"));
                LocaleUtils.setPrefLangCode(context, controller.getUserSetting().getString("lang"));
                LocaleUtils.updateConfiguration(controller, LocaleUtils.getPrefLangCode(context), LocaleUtils.getPrefCountryCode(context));
                controller.reload();
            } else {
                updateInformation();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Any failed request ends the same way: indicator and spinner off, and a generic error
     * message, with no retry.
     */
    @Override
    public void onErrorResponse() {
        controller.indicator(false);
        swipeRefreshLayout.setRefreshing(false);
        Toast.showMsg(context, context.getString(R.string.texnicalError));
    }
    
    @Override
    public void onResponse(JSONObject response, String URI) {
        controller.indicator(false);
        swipeRefreshLayout.setRefreshing(false);
        
        try {
            // Status 1 marks a failed request. Code 401 logs out through the controller, and any
            // other code shows the server's message; the return skips all endpoint handling. If
            // status is missing, the exception is printed and processing goes on to the endpoint
            // branches.
            if(response.getInt("status")==1){
            
                if(response.getInt("code") == 401){
                    controller.logout();
                } else {
                    Toast.showMsg(context, response.getString("message"));
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        // Rebuilds the list from the three region arrays in a fixed order; with sizes 3, 2 and 4
        // it holds 9 entries, and the America zones sit at indexes 3 and 4. A missing region stops
        // the copy, but the settings request still goes out.
        if(URI.equals(e_api_get_timezones)){
            timezones = new JSONArray();
            try {
                JSONObject result = response.getJSONObject("result");
                for (int i = 0; i < result.getJSONArray("Europe").length() ; i++) {
                    timezones.put(result.getJSONArray("Europe").get(i));
                }
                for (int i = 0; i < result.getJSONArray("America").length() ; i++) {
                    timezones.put(result.getJSONArray("America").get(i));
                }
                for (int i = 0; i < result.getJSONArray("Asia").length() ; i++) {
                    timezones.put(result.getJSONArray("Asia").get(i));
                }
                changeTimeZoneFragment.array = timezones;
                changeTimeZoneFragment.updateRecycle();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Requesting settings only after the list is in place lets setUserSettings match the
            // user's zone to a row.
            userSettingApi();
        }
        // After the settings are stored and drawn, every open edit window is closed, including the
        // nested confirm windows, so the user sees the refreshed values. updateInformation runs
        // here as well as inside setUserSettings, so on the no-reload path the fields are filled
        // twice.
        if(URI.equals(e_api_get_user_settings)){
            setUserSettings(response);
            updateInformation();
            if(!editingFieldFragment.isHidden()){
                editingFieldFragment.hide();
            }
            if(!changeLoginFragment.isHidden()){
                changeLoginFragment.confirmChangeLoginFragment.hide();
                changeLoginFragment.hide();
            }
            if(!changePassComFragment.isHidden()){
                changePassComFragment.confirmChangePassComFragment.hide();
                changePassComFragment.hide();
            }
            if(!changePassFragment.isHidden()){
                changePassFragment.hide();
            }
            if(!changeTimeZoneFragment.isHidden()){
                changeTimeZoneFragment.hide();
            }
            if(!changeLangFragment.isHidden()){
                changeLangFragment.hide();
            }
            if(!changePhoneFragment.isHidden()){
                changePhoneFragment.profileConfirmChangePhoneFragment.hide();
                changePhoneFragment.hide();
            }
        }
        // After an update succeeds, settings are fetched again so the screen shows what the server
        // stored.
        if(URI.equals(e_api_update_user_params)){
            userSettingApi();
        }
    }
    
    /**
     * Called by the editing window once its view exists. Confirm copies the typed text into the
     * profile field chosen by type, and sendInformation then reads it back from that field.
     */
    @Override
    public void editingInitialized() {
        editingFieldFragment.rootView.findViewById(R.id.ProfileEditingFieldConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editingFieldFragment.type.equals("name")){
                    ((TextView)rootView.findViewById(R.id.ProfileNameField)).setText(editingFieldFragment.editText.getText());
                } else if(editingFieldFragment.type.equals("mail")){
                    ((TextView)rootView.findViewById(R.id.ProfileMailField)).setText(editingFieldFragment.editText.getText());
                } else if(editingFieldFragment.type.equals("company")){
                    ((TextView)rootView.findViewById(R.id.ProfileCompanyField)).setText(editingFieldFragment.editText.getText());
                }
                sendInformation();
            }
        });
    }
    
    /**
     * Posts the name, company, time zone and email exactly as the text fields show them, plus
     * lang, so callers must update the field before calling. Phone is not among the parameters,
     * and no busy indicator is turned on. Without network it shows a message and sends nothing.
     */
    public void sendInformation(){
        if(!checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }
    
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", key_api);
        my_api.add_post_param("user_name", ((TextView)rootView.findViewById(R.id.ProfileNameField)).getText().toString());
        my_api.add_post_param("user_company", ((TextView)rootView.findViewById(R.id.ProfileCompanyField)).getText().toString());
        my_api.add_post_param("timezone", ((TextView)rootView.findViewById(R.id.ProfileTimeZoneField)).getText().toString());
        my_api.add_post_param("user_email", ((TextView)rootView.findViewById(R.id.ProfileMailField)).getText().toString());
        my_api.add_post_param("lang", lang);
        my_api.send(e_api_update_user_params, "str");
    }
    
    @Override
    public void loginUpdated() {
        // Login, pass and pass command changes are applied by their own windows; this fragment
        // only refreshes the settings afterwards.
        userSettingApi();
    }
    
    @Override
    public void passComUpdated() {
        userSettingApi();
    }
    
    @Override
    public void passUpdated() {
        userSettingApi();
    }
    
    /**
     * The field is set first because sendInformation posts the time zone from that text view.
     */
    @Override
    public void timeZoneUpdated(String name) {
        ((TextView)rootView.findViewById(R.id.ProfileTimeZoneField)).setText(name);
        sendInformation();
    }
    
    @Override
    public void langUpdated(String fullName, String shortName) {
        // Only the code is stored here; the label changes once the settings reply arrives, or the
        // app reloads if the language differs from the saved preference.
        lang = shortName;
        sendInformation();
    }
    
    @Override
    public void historyInitialized() {
        // Entry point for all network loading on this screen.
        init();
    }
    
    /**
     * Shows the new number at once, then refreshes settings; the phone is not posted by
     * sendInformation.
     */
    @Override
    public void phoneUpdated(String phone) {
        ((TextView)rootView.findViewById(R.id.ProfilePhoneField)).setText(phone);
        userSettingApi();
    }
}
