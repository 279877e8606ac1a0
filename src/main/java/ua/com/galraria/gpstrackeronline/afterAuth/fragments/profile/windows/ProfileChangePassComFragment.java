/*
 * Shows a popup window for setting a new password through the e_api_change_command_pass endpoint,
 * followed by a nested confirmation fragment. configDesign re-attaches that confirmation fragment,
 * hidden, inside this view's frame layout. sendNewPass validates and posts the password, and
 * onResponse passes it to the confirmation fragment's user_pass and shows that fragment. show
 * clears the field and resets it to masked input every time, so a password typed earlier is not
 * left visible. The eye button toggles masking through actionWithPass.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class ProfileChangePassComFragment extends Fragment implements my_api.OnRequestString {
    public View rootView;
    my_api my_api = new my_api();
    my_db my_db = new my_db();
    /**
     * Kept for the life of this fragment and re-attached by configDesign each time the view is
     * created.
     */
    public ProfileConfirmChangePassComFragment confirmChangePassComFragment = new ProfileConfirmChangePassComFragment();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_change_pass_com, container, false);
        my_api.init(rootView.getContext());
        my_api.ListenerOnRequestString(this);
        my_db.init(rootView.getContext());
        configDesign();
        return rootView;
    }

    void configDesign() {
        // Removes any earlier registration of the confirmation fragment with the activity's
        // fragment manager, since adding a fragment that is already added throws an
        // IllegalStateException.
        for (int i = 0; i < AfterAuthController.controller.getSupportFragmentManager().getFragments().size(); i++) {
            if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i) == confirmChangePassComFragment) {
                AfterAuthController.controller.getSupportFragmentManager().beginTransaction().remove(confirmChangePassComFragment).commit();
            }
        }
        // Add and hide are committed separately, leaving the confirmation window attached but
        // invisible until onResponse calls its show.
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.ProfileChangePassComFrameLayout, confirmChangePassComFragment).commit();
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(confirmChangePassComFragment).commit();

        // close
        rootView.findViewById(R.id.ProfileChangePassComShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileChangePassComClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // confirm
        rootView.findViewById(R.id.ProfileChangePassComConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendNewPass();
            }
        });

        // actionWithPass
        rootView.findViewById(R.id.ProfileChangePassComFieldBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionWithPass();
            }
        });
    }

    /**
     * The toggle compares the exact input type: only TYPE_CLASS_TEXT |
     * TYPE_TEXT_VARIATION_PASSWORD counts as masked, and any other value, including a type with
     * extra flags, is switched to masked. After each change the cursor is moved to the end so
     * typing continues after the last character, and the icon is swapped to match the new state.
     */
    void actionWithPass() {
        EditText editText = rootView.findViewById(R.id.ProfileChangePassComField);
        ImageView imageView = rootView.findViewById(R.id.ProfileChangePassComFieldBut);
        if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setSelection(editText.length());
            imageView.setBackgroundResource(R.drawable.image_pass_showed);
        } else {
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setSelection(editText.length());
            imageView.setBackgroundResource(R.drawable.image_pass_hided);
        }
    }

    /**
     * The checks run in order: empty field, then fewer than 6 characters, then network. For
     * example, "12345" gets the minimum-6 message. Only after all three pass is the indicator
     * turned on and the password posted with the stored token and key_api.
     */
    void sendNewPass() {
        EditText ProfileChangePassComField = rootView.findViewById(R.id.ProfileChangePassComField);
        if (ProfileChangePassComField.getText().toString().equals("")) {
            Toast.showMsg(getContext(), getString(R.string.fillFields));
        } else if (ProfileChangePassComField.getText().toString().length() < 6) {
            Toast.showMsg(getContext(), getString(R.string.minimalSymbols) + " 6 " + getString(R.string.symbols));
        } else if (!GlobalFunc.checkNetworkStatus(getContext())) {
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
        } else {
            AfterAuthController.controller.indicator(true);
            my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
            my_api.add_post_param("key_api", GlobalVar.key_api);
            my_api.add_post_param("password", ProfileChangePassComField.getText().toString());
            my_api.send(GlobalVar.e_api_change_command_pass, "str");
        }
    }

    public void hide() {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Resetting the field, the masked input type and the hidden icon together keeps the icon in
     * step with the state that actionWithPass tests.
     */
    public void show() {
        GlobalFunc.hideKeyboard(getActivity());

        EditText editText = rootView.findViewById(R.id.ProfileChangePassComField);
        editText.setText("");
        ImageView imageView = rootView.findViewById(R.id.ProfileChangePassComFieldBut);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setSelection(editText.length());
        imageView.setBackgroundResource(R.drawable.image_pass_hided);

        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
    }

    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

    /**
     * A status of 1 shows the server message and stops; a reply whose status cannot be read shows
     * the generic error. Only a readable status other than 1 opens the confirmation step.
     */
    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        try {
            if (response.getInt("status") == 1) {
                Toast.showMsg(getContext(), response.getString("message"));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.showMsg(getContext(), getString(R.string.texnicalError));
            return;
        }

        // The password is taken from the field when the reply arrives and handed to the
        // confirmation fragment before its show is called.
        EditText ProfileChangePassComField = rootView.findViewById(R.id.ProfileChangePassComField);
        confirmChangePassComFragment.user_pass = ProfileChangePassComField.getText().toString();
        confirmChangePassComFragment.show();
    }
}
