/*
 * A menu overlay whose entries highlight themselves and open screens through the shared
 * controller. onCreateView inflates the layout, wires each entry and highlights Tracking.
 * selectedLine recolors all six entries and then fades the menu out, so each entry tap both marks
 * its entry and closes the menu before navigating. show refreshes the balance text from the
 * controller's user settings before fading the menu in. Tapping the balance field opens a web page
 * whose address carries the stored token. hide and show both commit transactions on the
 * controller's fragment manager.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.menuFragment;

import static ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController.controller;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.domain;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.e_api_user_auth_token;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class MenuFragment extends Fragment {

    /**
     * Stays null until onCreateView runs. selectedLine returns early while it is null, but
     * configBal reads it without a check, so show needs the view to have been created first.
     */
    private View rootView;
    /**
     * Taken from the inflated view; my_db is initialised with it, and selectedLine uses it for the
     * icon tint colors.
     */
    public Context context;
    /**
     * Initialised in onCreateView and read for the stored token when the balance field is tapped.
     */
    public my_db my_db = new my_db();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_menu,null);
        context = rootView.getContext();
        my_db.init(context);

        // A clickable root consumes taps on empty parts of the menu, so they do not reach the
        // views beneath it.
        rootView.setClickable(true);

        // Tapping the shade outside the entries closes the menu without changing which entry is
        // highlighted.
        rootView.findViewById(R.id.MenuShadow).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { hide(); } });
        // Each entry button highlights itself through selectedLine, which also hides the menu, and
        // then asks the controller to open its screen.
        rootView.findViewById(R.id.MenuTrackingBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { selectedLine(LineSelected.Tracking); toMapTracking(); } });
        // Opens a browser at domain + "?loc=" + e_api_user_auth_token + the stored token, joined
        // as plain strings. No entry is highlighted and the menu stays open.
        rootView.findViewById(R.id.menuBalanceField).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( domain + "?loc=" + e_api_user_auth_token + my_db.getString(MyDbKeys.token) ) ); startActivity( browse ); } });
        // History passes an empty string to controller.toMapHistory through toMapHistory below.
        rootView.findViewById(R.id.MenuHistoryBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { selectedLine(LineSelected.History); toMapHistory(); } });
        rootView.findViewById(R.id.MenuProfileBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { selectedLine(LineSelected.Profile); controller.toProfile(); } });
        rootView.findViewById(R.id.MenuNoteBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { selectedLine(LineSelected.Notes); controller.toNotes(); } });
        rootView.findViewById(R.id.MenuTrackersBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { selectedLine(LineSelected.Trackers); controller.toTrackers(); } });

        rootView.findViewById(R.id.MenuNotificationBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { selectedLine(LineSelected.Notification); toNotification(); } });

        // Marks Tracking as current on creation. Because selectedLine ends in hide, this also
        // leaves the menu hidden until show is called.
        selectedLine(LineSelected.Tracking);

        return rootView;

    }

    /**
     * Delegates to the controller, as toMapTracking and toMapHistory below also do.
     */
    private void toNotification() {
        controller.toNotification();
    }

    void toMapTracking() { controller.toMapTracking(); }
    void toMapHistory() { controller.toMapHistory(""); }

    /**
     * Fades the menu out through the controller's fragment manager. The view and its highlight are
     * kept, so show brings the menu back unchanged apart from the balance.
     */
    public void hide()
    {
        FragmentTransaction transaction1 = controller.getSupportFragmentManager().beginTransaction();
        transaction1.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction1.hide(this).commit();
    }

    /**
     * Refreshes the balance text before the fade-in, so the menu opens with the current figure.
     */
    public void show()
    {
        configBal();
        FragmentTransaction transaction1 = controller.getSupportFragmentManager().beginTransaction();
        transaction1.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction1.show(this).commit();
    }

    /**
     * Reads user_balance from the controller's user settings and shows it followed by the currency
     * string, in green unless it starts with a minus sign. A missing key only logs the
     * JSONException and the balance is shown as 0. Example: "-12.50" shows in red as "-12.50 "
     * plus the uah string, while "40" or a missing value shows in green.
     */
    public void configBal()
    {
        TextView menuBalanceField = rootView.findViewById(R.id.menuBalanceField);

        String user_balance = "";
        try {
            user_balance = controller.getUserSetting().getString("user_balance");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // An empty string would make charAt(0) throw, so it is replaced by "0" first.
        if( user_balance.equals("") ) { user_balance = "0"; }
        // Only the first character decides the color, so any text that does not start with '-'
        // counts as non-negative.
        if( user_balance.charAt(0) != '-' ) {
            menuBalanceField.setTextColor( Color.parseColor("#008805") );
        } else {
            menuBalanceField.setTextColor( Color.parseColor("#eb5757") );
        }
        menuBalanceField.setText( user_balance + " " + getString(R.string.uah) );

    }

    /**
     * Visits all six LineSelected entries. The one passed in gets white text and icon on a
     * mainColor background, and every other entry gets black on white, so exactly one entry is
     * highlighted after any call. Before the view exists, it returns without hiding the menu.
     */
    public void selectedLine(LineSelected lineValue)
    {
        if( rootView == null ) { return; }
        // Example: selectedLine(History) takes the else branch here and in four other blocks, and
        // only the History block paints the highlight.
        if( lineValue.equals(LineSelected.Tracking) )
        {
            ((TextView) rootView.findViewById(R.id.MenuTrackingText)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) rootView.findViewById(R.id.MenuTrackingImage)).setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            // The background is set on the button view that receives the click, and the text and
            // icon are tinted separately.
            rootView.findViewById(R.id.MenuTrackingBut).setBackgroundColor(getResources().getColor(R.color.mainColor));
        } else {
            ((TextView) rootView.findViewById(R.id.MenuTrackingText)).setTextColor(getResources().getColor(R.color.black));
            ((ImageView) rootView.findViewById(R.id.MenuTrackingImage)).setColorFilter(ContextCompat.getColor(context, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuTrackingBut).setBackgroundColor(getResources().getColor(R.color.white));
        }
        if( lineValue.equals(LineSelected.Trackers) )
        {
            ((TextView) rootView.findViewById(R.id.MenuTrackersText)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) rootView.findViewById(R.id.MenuTrackersImage)).setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuTrackersBut).setBackgroundColor(getResources().getColor(R.color.mainColor));
        } else {
            ((TextView) rootView.findViewById(R.id.MenuTrackersText)).setTextColor(getResources().getColor(R.color.black));
            ((ImageView) rootView.findViewById(R.id.MenuTrackersImage)).setColorFilter(ContextCompat.getColor(context, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuTrackersBut).setBackgroundColor(getResources().getColor(R.color.white));
        }
        if( lineValue.equals(LineSelected.History) )
        {
            ((TextView) rootView.findViewById(R.id.MenuHistoryText)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) rootView.findViewById(R.id.MenuHistoryImage)).setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuHistoryBut).setBackgroundColor(getResources().getColor(R.color.mainColor));
        } else {
            ((TextView) rootView.findViewById(R.id.MenuHistoryText)).setTextColor(getResources().getColor(R.color.black));
            ((ImageView) rootView.findViewById(R.id.MenuHistoryImage)).setColorFilter(ContextCompat.getColor(context, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuHistoryBut).setBackgroundColor(getResources().getColor(R.color.white));
        }
        if( lineValue.equals(LineSelected.Profile) )
        {
            ((TextView) rootView.findViewById(R.id.MenuProfileText)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) rootView.findViewById(R.id.MenuProfileImage)).setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuProfileBut).setBackgroundColor(getResources().getColor(R.color.mainColor));
        } else {
            ((TextView) rootView.findViewById(R.id.MenuProfileText)).setTextColor(getResources().getColor(R.color.black));
            ((ImageView) rootView.findViewById(R.id.MenuProfileImage)).setColorFilter(ContextCompat.getColor(context, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuProfileBut).setBackgroundColor(getResources().getColor(R.color.white));
        }
        if( lineValue.equals(LineSelected.Notification) )
        {
            ((TextView) rootView.findViewById(R.id.MenuNotificationText)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) rootView.findViewById(R.id.MenuNotificationImage)).setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuNotificationBut).setBackgroundColor(getResources().getColor(R.color.mainColor));
        } else {
            ((TextView) rootView.findViewById(R.id.MenuNotificationText)).setTextColor(getResources().getColor(R.color.black));
            ((ImageView) rootView.findViewById(R.id.MenuNotificationImage)).setColorFilter(ContextCompat.getColor(context, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuNotificationBut).setBackgroundColor(getResources().getColor(R.color.white));
        }
        if( lineValue.equals(LineSelected.Notes) )
        {
            ((TextView) rootView.findViewById(R.id.MenuNoteText)).setTextColor(getResources().getColor(R.color.white));
            ((ImageView) rootView.findViewById(R.id.MenuNoteImage)).setColorFilter(ContextCompat.getColor(context, R.color.white), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuNoteBut).setBackgroundColor(getResources().getColor(R.color.mainColor));
        } else {
            ((TextView) rootView.findViewById(R.id.MenuNoteText)).setTextColor(getResources().getColor(R.color.black));
            ((ImageView) rootView.findViewById(R.id.MenuNoteImage)).setColorFilter(ContextCompat.getColor(context, R.color.black), android.graphics.PorterDuff.Mode.SRC_IN);
            rootView.findViewById(R.id.MenuNoteBut).setBackgroundColor(getResources().getColor(R.color.white));
        }
        // Every selection closes the menu, including the initial Tracking selection made in
        // onCreateView.
        hide();
    }

}
