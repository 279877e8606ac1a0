/*
 * Filter panel where the user picks a tracker, a notification type and a date range. configDesign
 * hosts the car and type list fragments as hidden overlays in its frame layout and registers
 * itself as their init callback. When each list's view exists, it calls back here, and this panel
 * becomes that list adapter's click protocol and fills the matching label. The type list callback
 * also fills the date label and then signals filterInitialized. Row clicks and picker changes
 * write only the edited fields, and show() reverts those to the conf* values.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.calen.WPRange;
import com.calen.WPRangePicker;

import org.json.JSONException;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsCarInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsCarListClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsFilterInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsTypeInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsTypeListClicked;

/**
 * Filter panel for notifications. sn, type, sDate and eDate hold the choice being edited, and the
 * conf* fields hold the applied one, which show() restores into the widgets and the edited fields.
 */
public class NotificationsFilter extends Fragment implements NotificationsCarListClicked, NotificationsCarInitialized, NotificationsTypeInitialized, NotificationsTypeListClicked, WPRangePicker.WpOnRangeChanged {

    /**
     * Defaults "-1" and "all" match row 0 of the car and type lists. The dates start empty until
     * configDesign reads the picker.
     */
    public String sn, confSn, type, confType, sDate, eDate, confSDate, confEDate;
    /**
     * Created once in the constructor, so the same instances persist if this panel's view is
     * rebuilt; configDesign therefore removes them before adding them again.
     */
    public NotificationCarList carList;
    public NotificationTypeList typeList;
    public View rootView;
    public WPRange wpRange;
    /**
     * Called with no null check at the end of typeListInitialized, so it must be set before the
     * type list view is created.
     */
    public NotificationsFilterInitialized filterInitialized;

    public NotificationsFilter() {
        sn = "-1";
        type = "all";
        sDate = "";
        eDate = "";
        confSn = "-1";
        confType = "all";
        confSDate = "";
        confEDate = "";
        carList = new NotificationCarList();
        typeList = new NotificationTypeList();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notifications_filter, container, false);
        configDesign();
        return rootView;
    }

    void configDesign(){
        // Removes the two lists if the manager already holds them, for example when this view is
        // recreated; adding an already-added fragment throws IllegalStateException. Committed
        // transactions run in commit order, so these removals happen before the adds below.
        for (int i = 0; i< AfterAuthController.controller.getSupportFragmentManager().getFragments().size(); i++){
            if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i) == carList){
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(carList).commit();
            }
            if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i) == typeList){
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(typeList).commit();
            }
        }

        // Each list is added, given its callback, then hidden. Because commit is asynchronous, the
        // callback is in place before the list's onCreateView runs, and the list stays invisible
        // until its row is tapped.
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.NotificationFilterFrameLayout, carList).commit();
        carList.carInit = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(carList).commit();

        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.NotificationFilterFrameLayout, typeList).commit();
        typeList.typeInitialized = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(typeList).commit();

        wpRange = rootView.findViewById(R.id.NotificationFilterDateTextView);
        wpRange.setOnDateChanged(this);

        // Edited and applied dates both start from the picker's initial range, so the first show()
        // finds no difference to restore.
        sDate = wpRange.getStartDate();
        eDate = wpRange.getEndDate();
        confSDate = wpRange.getStartDate();
        confEDate = wpRange.getEndDate();


        rootView.findViewById(R.id.NotificationFilterShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.NotificationFilterClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // Opens the car overlay; a pick returns through rowCarClicked.
        rootView.findViewById(R.id.NotificationFilterCar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                carList.show();
            }
        });

        // Opens the type overlay; a pick returns through rowTypeClicked.
        rootView.findViewById(R.id.NotificationFilterType).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeList.show();
            }
        });
    }

    /**
     * Hiding keeps the edited values as they are; show() later reverts them to the applied ones.
     */
    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
    }

    /**
     * Reverts unapplied edits before showing. For example, if confSn is "-1" and the user picked
     * sn "123" and closed, sn returns to "-1" and the car row is reselected and its label reset.
     * Dates are only pushed into the picker when they differ.
     */
    public void show(){
        if (!confEDate.equals(wpRange.getEndDate())){
            wpRange.setEndDate(confEDate);
            eDate = confEDate;
        }
        if (!confSDate.equals(wpRange.getStartDate())){
            wpRange.setStartDate(confSDate);
            sDate = confSDate;
        }
        if (!confSn.equals(sn)){
            sn = confSn;
            // Needs the car list's view to exist already, since listAdapter is created in its
            // onCreateView.
            carList.listAdapter.configSelectedRow(confSn);
            carList.updateRecycle();
            TextView txt = rootView.findViewById(R.id.NotificationFilterCarTextView);
            try {
                // The label comes from the adapter's selectedRow after configSelectedRow has moved
                // it to confSn.
                txt.setText(carList.listAdapter.jsonArray.getJSONObject(carList.listAdapter.selectedRow).getString("tracker_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Same revert for the type. Here the label is read before the rows are rebuilt, which
        // relies on updateRecycle leaving selectedRow unchanged.
        if (!confType.equals(type)){
            type = confType;
            typeList.listAdapter.configSelectedRow(confType);
            TextView txt = rootView.findViewById(R.id.NotificationFilterTypeTextView);
            try {
                txt.setText(typeList.listAdapter.jsonArray.getJSONObject(typeList.listAdapter.selectedRow).getString("type_name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            typeList.updateRecycle();
        }

        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    /**
     * Stores the pending sn and label only; the conf* values stay as they are. The list is then
     * hidden and its rows rebuilt.
     */
    @Override
    public void rowCarClicked(String carName, String carSn) {
        sn = carSn;
        ((TextView)rootView.findViewById(R.id.NotificationFilterCarTextView)).setText(carName);
        carList.hide();
        carList.updateRecycle();
    }

    /**
     * The parameter shadows the field, hence this.type.
     */
    @Override
    public void rowTypeClicked(String typeName, String type) {
        this.type = type;
        ((TextView)rootView.findViewById(R.id.NotificationFilterTypeTextView)).setText(typeName);
        typeList.hide();
        typeList.updateRecycle();
    }

    /**
     * Routes the car adapter's row clicks here and shows the name of whichever row the adapter
     * starts selected.
     */
    @Override
    public void carListInitialized() {
        carList.listAdapter.protocol = this;
        TextView txt = rootView.findViewById(R.id.NotificationFilterCarTextView);
        try {
            txt.setText(carList.listAdapter.jsonArray.getJSONObject(carList.listAdapter.selectedRow).getString("tracker_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires type clicks, fills the type and date labels, and only then signals filterInitialized,
     * so the listener sees a fully populated panel.
     */
    @Override
    public void typeListInitialized() {
        typeList.listAdapter.protocol = this;
        TextView txt = rootView.findViewById(R.id.NotificationFilterTypeTextView);
        try {
            txt.setText(typeList.listAdapter.jsonArray.getJSONObject(typeList.listAdapter.selectedRow).getString("type_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        txt = rootView.findViewById(R.id.NotificationFilterDateTextView);
        txt.setText(wpRange.getLocalizeDate());
        filterInitialized.filterInitialized();
    }

    /**
     * Picker changes update only the edited dates; confSDate and confEDate are not touched here.
     */
    @Override
    public void datesChanged(WPRangePicker rangePicker, String startDate, String endDate, String fullDate) {
        sDate = startDate;
        eDate = endDate;
    }
}
