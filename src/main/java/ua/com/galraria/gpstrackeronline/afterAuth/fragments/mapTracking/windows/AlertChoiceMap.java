/*
 * Dialog that offers to open one point in Google Maps or Waze. Callers pass the coordinates with
 * setLatLot before the user taps a button; until then both stay 0.0. onCreateDialog inflates the
 * layout and gives each of its three buttons a click handler, one of which only closes the dialog.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDialogFragment;

import ua.com.galraria.gpstrackeronline.R;

public class AlertChoiceMap extends AppCompatDialogFragment {

    Double lat = 0.0;
    Double lon = 0.0;
    View rootView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.alert_choice_map, null);
        builder.setView(rootView);

        rootView.findViewById(R.id.AlertChoiceMapClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.AlertChoiceMapGoogle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The coordinates are appended in Double's string form, so 50.45 and 30.52 give
                // geo:0,0?q=50.45,30.52, which asks for a search at that point. setPackage limits
                // the intent to the Google Maps app.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + lat + "," + lon);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                startActivity(mapIntent);
            }
        });

        rootView.findViewById(R.id.AlertChoiceMapWaze).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // z=10 is the zoom passed in the Waze link. When no activity can handle the link,
                // startActivity throws ActivityNotFoundException and the catch opens the Waze
                // store listing instead.
                try {
                    String url = "https://waze.com/ul?ll=" + lat + "," + lon + "&z=10";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                    startActivity(intent);
                }
            }
        });
        return  builder.create();

    }

    public void setLatLot(Double latt, Double lonn){
        lat = latt;
        lon = lonn;
    }
}
