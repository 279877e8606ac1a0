/*
 * Shows the user's balance and offers four actions: topping up the balance, writing to the help
 * desk, viewing payment history and logging out after a confirmation. Setup runs in
 * onViewStateRestored rather than onCreateView. There it builds the exit dialog, re-adds the two
 * child windows hidden in one container, and wires the buttons. The top-up button posts the token,
 * the API key and the balance with its minus sign removed to the payment-link endpoint, and
 * onResponse opens the returned link with ACTION_VIEW. show rewrites the balance text from the
 * controller's user settings every time the screen appears.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.youAreBlocked;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.historyPayments.TrackingHistoryPaymentsFragment;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.sendHelp.TrackingSendHelpFragment;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class MapTrackingYouAreBlocked extends Fragment implements my_api.OnRequestString {
    my_api my_api = new my_api();
    my_db my_db = new my_db();

    /**
     * The child windows are kept as fields, so the same instances are found and removed in
     * configDesign before they are added again.
     */
    public TrackingHistoryPaymentsFragment historyPaymentsFragment = new TrackingHistoryPaymentsFragment();
    public TrackingSendHelpFragment sendHelpFragment = new TrackingSendHelpFragment();
    public View rootView;
    /**
     * The dialog is built in allertExit and reused for every click of the change-user button.
     */
    public AlertDialog exitDialog;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map_tracking_you_are_blocked, container, false);
        my_api.init(rootView.getContext());
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());




        return rootView;
    }



    /**
     * This callback runs after onCreateView each time the view is created, so rootView exists when
     * configDesign wires its buttons.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        configDesign();
        super.onViewStateRestored(savedInstanceState);
    }

    void configDesign() {
        // The dialog is built first so that it already exists when the change-user button is
        // clicked.
        allertExit();

        // If the view is recreated, any earlier copies of the same child instances are removed so
        // they can be added to the new container.
        for (int i = 0; i < getChildFragmentManager().getFragments().size(); i++) {
            if (getChildFragmentManager().getFragments().get(i) == historyPaymentsFragment) {
                getChildFragmentManager().beginTransaction().remove(historyPaymentsFragment).commit();
            }

            if (getChildFragmentManager().getFragments().get(i) == sendHelpFragment) {
                getChildFragmentManager().beginTransaction().remove(sendHelpFragment).commit();
            }

        }

        // Both windows start hidden; the help-desk and history buttons only call show on them.
        getChildFragmentManager().beginTransaction().add(R.id.frameLayout,historyPaymentsFragment).commit();
        getChildFragmentManager().beginTransaction().hide(historyPaymentsFragment).commit();
        getChildFragmentManager().beginTransaction().add(R.id.frameLayout,sendHelpFragment).commit();
        getChildFragmentManager().beginTransaction().hide(sendHelpFragment).commit();

        rootView.findViewById(R.id.TrackingBlockAddBalBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBalLink();
            }
        });

        rootView.findViewById(R.id.ChangeUserBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.show();
                // The buttons are recoloured after show, because an AlertDialog creates its
                // buttons only when it is first shown.
                exitDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                exitDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });

        rootView.findViewById(R.id.HelpDeskBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendHelpFragment.show();
            }
        });

        rootView.findViewById(R.id.HistoryPaymentsBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                historyPaymentsFragment.show();
            }
        });
    }

    /**
     * The dialog is cancelable, so the back key closes it without logging out.
     */
    void allertExit(){
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(getString(R.string.araYouSure));
        adb.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // dismiss() keeps the dialog object, so the same one is reused on the next click.
                exitDialog.dismiss();
                // Logout runs only after the dialog is dismissed, so it is not left showing.
                GlobalFunc.logout(getContext());
            }
        });

        adb.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
            }
        });
        adb.setCancelable(true);
        exitDialog = adb.create();
    }

    void getBalLink(){
        // The keyboard is hidden and the network is checked before the indicator starts, so an
        // early return never leaves the indicator on.
        GlobalFunc.hideKeyboard(getActivity());
        if (!GlobalFunc.checkNetworkStatus(getContext())) {
            Toast.showMsg(getContext(),getString(R.string.notAccessToInternet));
            return;
        }

        AfterAuthController.controller.indicator(true);

        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", GlobalVar.key_api);

        try {
            // Every "-" is stripped from the balance, so "-150.00" is posted as "150.00". If
            // user_balance is missing, the error is printed and the request is sent without an
            // amount.
            my_api.add_post_param("amount", AfterAuthController.controller.getUserSetting().getString("user_balance").replace("-",""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply arrives in onResponse, which turns the indicator off.
        my_api.send(GlobalVar.e_api_get_liqpay_link, "str");


    }

    public void hide() {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    public void show() {
        try {
            TextView balance = rootView.findViewById(R.id.TrackingBlockBalText);
            // The text is the balance label, a colon, the raw user_balance value and the currency
            // string, read fresh from the controller on each show.
            balance.setText(getString(R.string.balance) + ": " + AfterAuthController.controller.getUserSetting().getString("user_balance") + " " + getString(R.string.uah));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);

        try {
            // A status of 1 is a failure: code 401 logs out through the controller, any other code
            // shows the server message, and no link is opened.
            if (response.getInt("status") == 1) {
                if (response.getInt("code") == 401) {
                    AfterAuthController.controller.logout();
                } else {
                    Toast.showMsg(getContext(),response.getString("message"));
                }
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            // The link is taken from result.link and handed to whichever app handles ACTION_VIEW
            // for that URI.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(response.getJSONObject("result").getString("link"))));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // A transport failure shows a generic error and turns the indicator off, since onResponse
        // will not run.
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }
}
