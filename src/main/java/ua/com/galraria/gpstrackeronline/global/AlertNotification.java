/*
 * Shows a one-button message dialog on the screen held in AfterAuthController.controller, or a
 * toast as a lighter option. Callers use the static showDialog or showToast rather than building
 * instances. showDialog first dismisses every fragment tagged "alert", then creates a new
 * instance, stores the title and body in its fields and shows it; onCreateDialog later copies
 * those fields into the inflated layout. Both static methods do nothing while controller is null.
 */
package ua.com.galraria.gpstrackeronline.global;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;

public class AlertNotification extends AppCompatDialogFragment {

    /**
     * Set only in onCreateDialog, so it is null until the dialog has been created.
     */
    View rootView;
    /**
     * Defaults to empty so that a dialog shown without setBody displays a blank body rather than
     * failing.
     */
    String textToBody = "";
    String textToTitle = "";

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the AlertDialog supplies the container for the view.
        rootView = layoutInflater.inflate(R.layout.alert_notification, null);
        builder.setView(rootView);
        // The confirm button only dismisses the dialog; the caller gets no callback.
        rootView.findViewById(R.id.AlertNotificationConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAlert();
            }
        });
        TextView body = rootView.findViewById(R.id.AlertNotificationBody);
        body.setText(textToBody);
        TextView title = rootView.findViewById(R.id.AlertNotificationTitle);
        title.setText(textToTitle);

        return builder.create();
    }

    /**
     * Must be called before show, because the text is read only once, when onCreateDialog builds
     * the view.
     */
    public void setBody(String text) {
        this.textToBody = text;
    }

    public void setTitle(String text) {
        this.textToTitle = text;
    }
    void hideAlert(){
        this.dismiss();
    }

    public static void showDialog(String title, String body) {
        if (AfterAuthController.controller != null) {
            // Dismisses every existing fragment tagged "alert", so a new message replaces any
            // earlier one instead of stacking on top of it.
            for (int i = 0; i < AfterAuthController.controller.getSupportFragmentManager().getFragments().size(); i++) {
                if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i).getTag() !=null){
                    if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i).getTag().equals("alert")){
                        ((AlertNotification) AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i)).dismiss();
                    }
                }
            }
            AlertNotification alert = new AlertNotification();
            alert.setBody(body);
            alert.setTitle(title);
            // The tag must stay equal to the one the loop above searches for, or old dialogs would
            // no longer be replaced.
            alert.show(AfterAuthController.controller.getSupportFragmentManager(), "alert");
            Log.e(GlobalVar.TAG, AfterAuthController.controller.getSupportFragmentManager().getFragments().toString());
        }

    }

    public static void showToast(String title, String body) {
        // Posting to the main looper lets callers on any thread use this method, and the
        // controller is checked when the runnable executes rather than when it is posted.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (AfterAuthController.controller != null) {
                    Toast.showMsg(AfterAuthController.controller, title + "\n" + body);
                }
            }
        });
    }


}
