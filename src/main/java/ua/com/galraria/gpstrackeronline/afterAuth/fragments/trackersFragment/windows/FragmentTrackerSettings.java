/*
 * Shows block or unblock controls for one item and forwards button taps to a
 * TrackersSettingOutput. The owner sets protocol, and the view is created with four tap targets.
 * update(status) then chooses which text and button are visible. Block and unblock taps only call
 * protocol.sendBlockApi or protocol.sendUnblockApi, and the visible controls change only when
 * update is called again. show and hide fade through AfterAuthController.controller's support
 * fragment manager and call GlobalFunc.hideKeyboard.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import static android.R.animator.fade_in;
import static android.R.animator.fade_out;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersSettingOutput;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentTrackerSettings extends Fragment {
    public View rootView;
    my_db my_db = new my_db();
    my_api my_api = new my_api();
    /**
     * Must be assigned before a block or unblock button is tapped; both handlers call it without a
     * null check.
     */
    public TrackersSettingOutput protocol;

    public FragmentTrackerSettings() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tracker_settings, container, false);
        // Initialised with the inflated view's context each time the view is created.
        my_db.init(rootView.getContext());
        configDesign();
        return rootView;
    }

    void configDesign(){
        rootView.findViewById(R.id.TrackersSettingShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rootView.findViewById(R.id.TrackersSettingClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // Neither hides the window nor swaps the buttons; the owner decides what is shown next by
        // calling update.
        rootView.findViewById(R.id.TrackersSettingBlockBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocol.sendBlockApi();
            }
        });
        rootView.findViewById(R.id.TrackersSettingUnblockBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                protocol.sendUnblockApi();
            }
        });
    }

    // Status 0 shows the block text and button, any other value the unblock ones
    public void update(Integer status){
        // The Integer is unboxed here, so a null status throws, and rootView must already exist.
        // Both branches set all four views, so each call fully decides the state; for example,
        // update(2) shows the unblock text and button and hides both block views.
        if (status == 0){
            ((TextView)rootView.findViewById(R.id.TrackersSettingUnText)).setVisibility(View.GONE);
            ((TextView)rootView.findViewById(R.id.TrackersSettingBlText)).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TrackersSettingBlockBut).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.TrackersSettingUnblockBut).setVisibility(View.GONE);
        } else {
            ((TextView)rootView.findViewById(R.id.TrackersSettingUnText)).setVisibility(View.VISIBLE);
            ((TextView)rootView.findViewById(R.id.TrackersSettingBlText)).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackersSettingBlockBut).setVisibility(View.GONE);
            rootView.findViewById(R.id.TrackersSettingUnblockBut).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hidden rather than removed, so the visibility chosen by update survives until the next show.
     */
    public void hide(){
        FragmentTransaction fragmentTransaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(fade_in,fade_out);
        fragmentTransaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Unlike the list windows, show refreshes nothing, so update must be called for the controls
     * to match the current status.
     */
    public void show(){
        FragmentTransaction fragmentTransaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(fade_in,fade_out);
        fragmentTransaction.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }
}
