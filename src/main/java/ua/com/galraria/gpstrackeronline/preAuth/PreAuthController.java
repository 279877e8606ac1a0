/*
 * Hosts every screen shown before login and switches between them inside one container. One
 * instance of each screen fragment is created with the activity and reused, and `current` holds
 * the one on display. Each `to…` method sets `current` and then calls `showCurrentFragment`. The
 * static `controller` field is how fragments reach the navigation methods and the loading
 * indicator. At start, a non-empty preference file opens the re-login screen, and an empty one
 * opens the login screen; Back either steps to the previous screen or, on a root screen, needs a
 * second press within two seconds to exit.
 */
package ua.com.galraria.gpstrackeronline.preAuth;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Map;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.preAuth.fragments.auth.AuthFragment;
import ua.com.galraria.gpstrackeronline.preAuth.fragments.confirmRegister.ConfirmRegisterFragment;
import ua.com.galraria.gpstrackeronline.preAuth.fragments.confirmResorePass.ConfirmRestorePassFragment;
import ua.com.galraria.gpstrackeronline.preAuth.fragments.endRegistration.EndRegistrationFragment;
import ua.com.galraria.gpstrackeronline.preAuth.fragments.reLoginOldVersion.ReLoginOldFragment;
import ua.com.galraria.gpstrackeronline.preAuth.fragments.register.RegisterFragment;
import ua.com.galraria.gpstrackeronline.preAuth.fragments.restorePass.RestorePassFragment;

import wpmask.WPmask;

public class PreAuthController extends AppCompatActivity {
    /**
     * Set in onCreate, so it points at the most recently created instance of this activity;
     * fragments call navigation and `indicator` through it.
     */
    public static PreAuthController controller;

    /**
     * onBackPressed compares this with the fields below using equals, so it must always be set to
     * one of those instances and never to a new fragment.
     */
    Fragment current;
    /**
     * These are created once per activity and reused, so values set on them, such as `user_login`
     * or `user_phone`, stay in place while other screens are shown.
     */
    AuthFragment authFragment = new AuthFragment();
    RegisterFragment registerFragment = new RegisterFragment();
    RestorePassFragment restorePassFragment = new RestorePassFragment();
    ConfirmRestorePassFragment confirmRestorePassFragment = new ConfirmRestorePassFragment();
    ConfirmRegisterFragment confirmRegisterFragment = new ConfirmRegisterFragment();
    EndRegistrationFragment endRegistrationFragment = new EndRegistrationFragment();
    ReLoginOldFragment reLoginOldFragment = new ReLoginOldFragment();

    /**
     * True only during the 2000 ms window that follows the first Back press on a root screen.
     */
    boolean doubleBackToExit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hide status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.pre_auth_design);
        // Hide Action bar
        getSupportActionBar().hide();

        // Must be assigned before toRelogin or toAuthFragment runs, because showCurrentFragment
        // begins its transaction through `controller`.
        controller = this;

        /**
         * Check if user was authorized
         */
        SharedPreferences pref= getApplicationContext().getSharedPreferences("psTrackerPrefs", Context.MODE_MULTI_PROCESS);
        // Any entry in the file counts as an earlier login, whatever its key or value.
        Map<String, ?> prefs = pref.getAll();
        if (!prefs.isEmpty()) {
            // Go To ReLogin
            toRelogin();
        }else{
            // Показываем первую вкладку экрана
            toAuthFragment();
        }
    }

    @Override
    public void onBackPressed() {
        // A second press inside the window closes the activity and then ends the whole process.
        if(doubleBackToExit){
            finish();
            System.exit(0);
        }else{
            // The login, end-of-registration and re-login screens are roots that need a double
            // press to exit. The other screens step back one level: register goes to login,
            // restore goes to login, confirm-restore goes to restore, and confirm-register goes to
            // register.
            if(current.equals(authFragment)) {
                timerDoubleBackToExit();
            }else if(current.equals(registerFragment)) {
                /**
                 * Проверку на открытый контекстМенюСтран
                 */
                if(((WPmask) registerFragment.rootView.findViewById(R.id.RegisterWPMASK)).countriesDialog.isShowing()){
                    // Закрываем диалог со списком стран при нажатие НАЗАД
                    ((WPmask) registerFragment.rootView.findViewById(R.id.RegisterWPMASK)).countriesDialog.dismiss();
                }else{
                    // Only reached when the country list dialog is already closed, because an open
                    // dialog takes the Back press for itself.
                    toAuthFragment();
                }
            }else if(current.equals(restorePassFragment)) {
                toAuthFragment();
            }else if(current.equals(confirmRestorePassFragment)) {
                toRestorePassFragment();
            }else if(current.equals(confirmRegisterFragment)) {
                toRegisterFragment();
            }else if(current.equals(endRegistrationFragment)) {
                timerDoubleBackToExit();
            }else if(current.equals(reLoginOldFragment)) {
                timerDoubleBackToExit();
            }

        }
    }

    /**
     * Sets the flag and posts a reset on the main looper. A press after 2000 ms therefore shows
     * the toast again instead of exiting.
     */
    void timerDoubleBackToExit(){
        Toast.makeText(this, getResources().getString(R.string.doubleClickToExit), Toast.LENGTH_SHORT).show();
        doubleBackToExit = true;
        new Handler(Looper.getMainLooper())
                .postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doubleBackToExit = false;
                    }
                }, 2000);
    }

    /**
     * ИНДИКАТОР ЗАГРУЗКИ
     * @param status [BOOLEAN] TRUE = Show Indicator And Disable All View! | FALSE = Hide Indicator And Enable All View
     */
    public void indicator(Boolean status){
        // The target alpha is 1 when `status` is true, which shows the indicator and disables the
        // fragment container. When `status` is false, the target is 0 and the container is enabled
        // again.
        Float alphaValue;
        if(status){
            GlobalFunc.enableDisableView(findViewById(R.id.PreAuthFragmentCont), false);

            alphaValue = 1f;
        }else{
            GlobalFunc.enableDisableView(findViewById(R.id.PreAuthFragmentCont), true);

            alphaValue = 0f;
        }

        // The animation starts from the indicator's current alpha, so a call made mid-fade carries
        // on from where it is instead of jumping to 0 or 1.
        ValueAnimator alphaAnim = ValueAnimator.ofFloat(findViewById(R.id.PreAuthIndicatorCont).getAlpha(), alphaValue);
        alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                findViewById(R.id.PreAuthIndicatorCont).setAlpha((Float) animation.getAnimatedValue());

            }
        });
        alphaAnim.start();
    }

    /**
     * Removes every fragment the manager holds, each in its own transaction, and then puts
     * `current` into the container with a fade. commit() schedules each removal instead of running
     * it at once, so the list does not shrink while the loop walks it.
     */
    private void showCurrentFragment(){
        // reset fragments
        for(int i = 0; i < getSupportFragmentManager().getFragments().size(); i++){
            getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().getFragments().get(i)).commit();
        }

        FragmentTransaction ft = controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.replace(R.id.PreAuthFragmentCont, current).commit();
    }

    /**
     * This activity is not finished here, so it stays below AfterAuthController in the task.
     */
    public void toAfterAuthController(){
        startActivity(new Intent(PreAuthController.this, AfterAuthController.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void toRelogin(){
        current = reLoginOldFragment;
        showCurrentFragment();
    }

    public void toAuthFragment(){
        current = authFragment;
        showCurrentFragment();
    }

    public void toRegisterFragment(){
        current = registerFragment;
        showCurrentFragment();
    }

    public void toRestorePassFragment(){
        current = restorePassFragment;
        showCurrentFragment();
    }

    /**
     * The login is stored on the fragment before the transaction is committed, so it is already
     * set when that screen is shown.
     */
    public void toConfirmRestorePassFragment(String user_login){
        current = confirmRestorePassFragment;
        confirmRestorePassFragment.user_login = user_login;

        showCurrentFragment();
    }

    /**
     * The phone is stored on the fragment before the commit, in the same way as
     * toConfirmRestorePassFragment.
     */
    public void toConfirmRegisterFragment(String user_phone){
        current = confirmRegisterFragment;
        confirmRegisterFragment.user_phone = user_phone;

        showCurrentFragment();
    }

    public void toEndRegisterFragment(){
        current = endRegistrationFragment;
        showCurrentFragment();
    }
}
