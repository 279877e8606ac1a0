/*
 * Shows a dialog with a title, one text field and close and confirm buttons, and hands the typed
 * text to a callback supplied by the caller. showDialog dismisses every fragment tagged
 * "alertField", then creates a new instance, stores the callback, hint and title in fields and
 * shows it. onCreateDialog copies the hint and title into the inflated layout and wires the
 * buttons. Confirm passes the field's current text to AlertFieldInterface.alertConfirmTapped and
 * then dismisses, while close dismisses without calling back. Nothing is shown while
 * AfterAuthController.controller is null.
 */
package ua.com.galraria.gpstrackeronline.global;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;

public class AlertWithFields extends AppCompatDialogFragment {

    View rootView;
    String hintToField = "";
    String textToTitle = "";

    // 1) Create protocol
    public interface AlertFieldInterface {
        /**
         * Receives the field text exactly as typed, which may be empty, and runs before the dialog
         * is dismissed.
         */
        void alertConfirmTapped(String text);
    }
    // 2) Create protocol object
    AlertFieldInterface protocol;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        rootView = layoutInflater.inflate(R.layout.alert_with_filed, null);
        builder.setView(rootView);
        // Close dismisses the dialog without calling the callback, so the caller hears nothing
        // when the user cancels.
        rootView.findViewById(R.id.AlertFieldClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAlert();
            }
        });
        rootView.findViewById(R.id.AlertFieldConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at tap time. The callback is dereferenced here, so setProtocol
                // must have been called before the user can confirm.
                protocol.alertConfirmTapped(((EditText)rootView.findViewById(R.id.AlertFieldTextField)).getText().toString());
                hideAlert();
            }
        });
        ((EditText)rootView.findViewById(R.id.AlertFieldTextField)).setHint(hintToField);
        ((TextView)rootView.findViewById(R.id.AlertFieldTitle)).setText(textToTitle);
        return builder.create();
    }
        /**
         * Like setTitle, this must be called before show, because the value is copied into the
         * view only in onCreateDialog.
         */
        public void setHintToField(String text) {
            this.hintToField = text;
        }
        public void setTitle(String text) {
            this.textToTitle = text;
        }
        void hideAlert(){
        this.dismiss();
    }
        public void setProtocol(AlertFieldInterface protocol) {
        this.protocol = protocol;
    }
        public static void showDialog(String title, String hint,
                                      AlertWithFields.AlertFieldInterface output, Context context) {
        if (AfterAuthController.controller != null) {
            // Dismisses every existing fragment tagged "alertField", so that only the newest input
            // dialog remains.
            for (int i = 0; i < AfterAuthController.controller.getSupportFragmentManager().getFragments().size(); i++) {
                if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i).getTag() !=null) {
                    if (AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i).getTag().equals("alertField")) {
                        ((AlertWithFields) AfterAuthController.controller.getSupportFragmentManager().getFragments().get(i)).dismiss();
                    }
                }
            }
            AlertWithFields alert = new AlertWithFields();
            alert.setProtocol(output);
            alert.setHintToField(hint);
            alert.setTitle(title);
            // This tag has to match the one the loop above looks for.
            alert.show(AfterAuthController.controller.getSupportFragmentManager(), "alertField");
        }
    }

}
