/*
 * Shows a dialog-style window in which the signed-in user changes their password. configDesign
 * wires the shadow, close, confirm and eye buttons once the view is inflated. show resets all
 * three fields to empty and masked before fading the fragment in, and hide fades it out and closes
 * the keyboard. sendNewPass checks the input locally, then posts the old and new passwords with
 * the stored token to the change-password endpoint. The reply arrives in onResponse, which saves
 * the token the server returns and notifies the profile screen through toProfileFragment.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfilePassUpdated;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileChangePassFragment extends Fragment implements my_api.OnRequestString {

    public View rootView;

    my_api my_api = new my_api();
    my_db my_db = new my_db();

    /**
     * Callback to the profile screen, called after a successful change. It is used without a null
     * check, so the owner must assign it before a reply can arrive.
     */
    public ProfilePassUpdated toProfileFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_profile_change_pass, container, false);
        // my_api and my_db are initialised before configDesign binds the buttons, so sendNewPass
        // can always read the token from my_db and send through my_api.
        my_api.init(rootView.getContext());

        // Registers this fragment as the listener of its own my_api instance, so replies to
        // sendNewPass come back to onResponse or onErrorResponse here.
        this.my_api.ListenerOnRequestString(this);

        my_db.init(rootView.getContext());

        this.configDesign();

        return rootView;
    }

    void configDesign(){
        EditText OldPassword = rootView.findViewById(R.id.ProfileChangeOldPassField);
        EditText NewPassword = rootView.findViewById(R.id.ProfileChangeNewPassField);
        EditText ConfirmPassword = rootView.findViewById(R.id.ProfileChangeConfPassField);

        // All three fields start masked to match the "hidden" icons set below.
        OldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        NewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        ((ImageView)rootView.findViewById(R.id.ProfileChangeNewPassBut)).setBackgroundResource(
                R.drawable.image_pass_hided
        );
        ((ImageView)rootView.findViewById(R.id.ProfileChangeConfPassBut)).setBackgroundResource(
                R.drawable.image_pass_hided
        );
        ((ImageView)rootView.findViewById(R.id.ProfileChangeOldPassBut)).setBackgroundResource(
                R.drawable.image_pass_hided
        );

        // Tapping the dimmed background and tapping the close button both dismiss the window
        // without sending anything.
        rootView.findViewById(R.id.ProfileChangePassShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileChangePassClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileChangePassConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendNewPass();
            }
        });

        rootView.findViewById(R.id.ProfileChangeOldPassBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionWithPass("old");
            }
        });
        rootView.findViewById(R.id.ProfileChangeNewPassBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionWithPass("new");
            }
        });
        rootView.findViewById(R.id.ProfileChangeConfPassBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionWithPass("conf");
            }
        });
    }

    /**
     * Toggles one field between masked and plain text and swaps its eye icon to match.
     * Any type other than "old" or "new" selects the confirmation field.
     */
    void actionWithPass(String type){
        EditText PassField;
        ImageView PassButton;
        if(type.equals("old")){
            PassField = rootView.findViewById(R.id.ProfileChangeOldPassField);
            PassButton = rootView.findViewById(R.id.ProfileChangeOldPassBut);
        }else if(type.equals("new")){
            PassField = rootView.findViewById(R.id.ProfileChangeNewPassField);
            PassButton = rootView.findViewById(R.id.ProfileChangeNewPassBut);
        }else{
            PassField = rootView.findViewById(R.id.ProfileChangeConfPassField);
            PassButton = rootView.findViewById(R.id.ProfileChangeConfPassBut);
        }

        // The comparison is exact, so a field counts as masked only when its input type is exactly
        // text plus the password variation. Any other value, including plain TYPE_CLASS_TEXT,
        // takes the else branch and becomes masked.
        if (PassField.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
            PassField.setInputType(InputType.TYPE_CLASS_TEXT);
            // Changing the input type can move the caret, so it is put back at the end of the
            // existing text.
            PassField.setSelection(PassField.length());
            PassButton.setBackgroundResource(
                    R.drawable.image_pass_showed
            );
        } else {
            PassField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            PassField.setSelection(PassField.length());
            PassButton.setBackgroundResource(
                    R.drawable.image_pass_hided
            );
        }
    }

    /**
     * The checks run in a fixed order, and the first one that fails shows its message and stops:
     * an empty field, then new and confirmation differing, then a new password under six
     * characters, then no network. The request is sent only when all of them pass.
     */
    void sendNewPass(){
        EditText OldPassword = rootView.findViewById(R.id.ProfileChangeOldPassField);
        EditText NewPassword = rootView.findViewById(R.id.ProfileChangeNewPassField);
        EditText ConfirmPassword = rootView.findViewById(R.id.ProfileChangeConfPassField);

        if(
                OldPassword.getText().toString().equals("") ||
                        NewPassword.getText().toString().equals("") ||
                        ConfirmPassword.getText().toString().equals("")
        ){
            Toast.showMsg(getContext(), getString(R.string.fillFields));
            return;
        }

        if(!NewPassword.getText().toString().equals(ConfirmPassword.getText().toString())){
            Toast.showMsg(getContext(), getString(R.string.passNotEqual));
            return;
        }

        // Length is counted in Java chars. For example, "abc12" typed in both new fields passes
        // the equality check but stops here because 5 < 6, while "abc123" passes.
        if(NewPassword.getText().toString().length() < 6){
            Toast.showMsg(getContext(), getString(R.string.minimalSymbols) + " 6 " + getString(R.string.symbols));
            return;
        }

        if(!GlobalFunc.checkNetworkStatus(getContext())){
            Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
            return;
        }

        // The loading indicator is turned off in onResponse or onErrorResponse.
        AfterAuthController.controller.indicator(true);
        // All three field values are sent as typed, without trimming. pass2 repeats pass1, since
        // the two were checked equal above.
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("old_pass", OldPassword.getText().toString());
        my_api.add_post_param("pass1", NewPassword.getText().toString());
        my_api.add_post_param("pass2", ConfirmPassword.getText().toString());
        my_api.send(GlobalVar.e_api_change_pass,"str");
    }

    /**
     * Only hides the fragment and leaves the typed text in place; show clears it the next time the
     * window opens.
     */
    public void hide() {
        FragmentTransaction t = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        t.hide(this).commit();

        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show() {
        EditText OldPassword = rootView.findViewById(R.id.ProfileChangeOldPassField);
        EditText NewPassword = rootView.findViewById(R.id.ProfileChangeNewPassField);
        EditText ConfirmPassword = rootView.findViewById(R.id.ProfileChangeConfPassField);

        // Forcing every field to plain text first makes the three actionWithPass calls below
        // predictable. Each call sees a non-password type, takes the else branch, masks the field
        // and sets the hidden icon, whatever state the user left it in.
        ConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        NewPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        OldPassword.setInputType(InputType.TYPE_CLASS_TEXT);
        actionWithPass("conf");
        actionWithPass("new");
        actionWithPass("old");

        OldPassword.setText("");
        NewPassword.setText("");
        ConfirmPassword.setText("");

        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction t = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        t.show(this).commit();
    }

    /**
     * Runs when the request itself fails. The indicator switched on in sendNewPass is turned off
     * here so the screen does not stay in the loading state.
     */
    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        // The indicator goes off before parsing, so every path below, including the early returns,
        // leaves it off.
        AfterAuthController.controller.indicator(false);

        // Если status 1 (API отработал с ошибкой)
        try {
            // Only status 1 counts as an error, and any other value goes on to the success path.
            // If status cannot be read, a technical error is shown and the success path is not
            // taken.
            if(response.getInt("status") == 1){
                Toast.showMsg(getContext(), response.getString("message"));
                return; // возврат из метода при ошибке API
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.showMsg(getContext(), getString(R.string.texnicalError));
            return;
        }

        // The returned token replaces the stored one for later requests. If result or token is
        // absent, the exception is only printed, and the success message and callback still
        // follow.
        try {
            my_db.set(MyDbKeys.token, response.getJSONObject("result").getString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toast.showMsg(getContext(), getString(R.string.passChanged));
        // This window does not hide itself here; the profile screen gets the notification and
        // decides what happens next.
        toProfileFragment.passUpdated();
    }

};
