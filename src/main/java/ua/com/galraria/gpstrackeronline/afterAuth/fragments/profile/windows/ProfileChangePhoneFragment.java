/*
 * Shows the window for entering a new phone number and starts a two-step change. Inflating the
 * view also installs the ProfileConfirmChangePhoneFragment inside this layout, hidden, so it can
 * be revealed later. sendNewPhone validates the number with the WPmask widget and posts it with
 * the stored token. When the server accepts it, onResponse hands the number to the confirmation
 * fragment and shows that fragment.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

import wpmask.WPmask;

public class ProfileChangePhoneFragment extends Fragment implements my_api.OnRequestString {

    my_api my_api = new my_api();

    public View rootView;
    my_db my_db = new my_db();

    /**
     * There is one confirmation window per instance of this fragment. It is created with the
     * field, so each later onCreateView reuses and re-adds this same object.
     */
    public ProfileConfirmChangePhoneFragment profileConfirmChangePhoneFragment = new ProfileConfirmChangePhoneFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_profile_change_phone, container, false);
        my_db.init(rootView.getContext());

        this.configDesign();
        my_api.init(rootView.getContext());
        this.my_api.ListenerOnRequestString(this);

        return rootView;
    }

    /**
     * The loop removes this exact confirmation instance if the activity's fragment manager already
     * holds it, so the add below does not attach the same object twice when the view is recreated.
     * Commits are scheduled rather than run at once, and they run in commit order, so the removal
     * is applied before the add and the hide.
     */
    void configDesign(){
        int i = 0;
        while(i < AfterAuthController.controller.getSupportFragmentManager().getFragments().size()){
            if(AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i) == profileConfirmChangePhoneFragment){
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction()
                        .remove(profileConfirmChangePhoneFragment).commit();
            }
            i++;
        }

        // The add and the hide are separate transactions. The confirmation fragment starts out
        // added but invisible until onResponse calls its show.
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction()
                .add(R.id.ProfileChangeNumberFrameLayout, profileConfirmChangePhoneFragment).commit();
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction()
                .hide(profileConfirmChangePhoneFragment).commit();

        // Настройка внешнего вида и функционала WPmask
        GlobalFunc.configWPMASK((WPmask) rootView.findViewById(R.id.ProfileChangeNumberWPmask));

        rootView.findViewById(R.id.ProfileChangeNumberShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileChangeNumberClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileChangeNumberConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNewPhone();
            }
        });
    }

    public void hide() {
        FragmentTransaction t = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        t.hide(this).commit();

        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Clears the number shown in the mask before fading in, so each opening starts with an empty
     * field.
     */
    public void show() {
        ((WPmask)rootView.findViewById(R.id.ProfileChangeNumberWPmask)).PhoneNumberView.setText("");

        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction t = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        t.show(this).commit();
    }

    /**
     * Stops at the first failed check: first a number the mask reports as invalid, then no
     * network. The value posted is the mask's getNumber result, not the displayed text.
     */
    void sendNewPhone(){
        WPmask phoneMask = rootView.findViewById(R.id.ProfileChangeNumberWPmask);

        if(!phoneMask.isValid()){
            Toast.showMsg(getContext(), getString(R.string.writeCorrectNumber));
            return;
        }

        if(!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }

        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("user_phone", phoneMask.getNumber());
        my_api.send(GlobalVar.e_api_change_phone_number,"str");
    }

    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        // The indicator is switched off first, so the early returns below do not leave it on.
        AfterAuthController.controller.indicator(false);

        // Если status 1 (API отработал с ошибкой)
        try {
            if(response.getInt("status") == 1){
                Toast.showMsg(getContext(), response.getString("message"));
                return; // возврат из метода при ошибке API
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.showMsg(getContext(), getString(R.string.texnicalError));
            return;
        }

        // The number is read from the mask again when the reply arrives, and that value becomes
        // user_phone on the confirmation fragment. It is assigned before that fragment's show is
        // called.
        WPmask phoneMask = rootView.findViewById(R.id.ProfileChangeNumberWPmask);
        profileConfirmChangePhoneFragment.user_phone = phoneMask.getNumber();
        profileConfirmChangePhoneFragment.show();
    }

}
