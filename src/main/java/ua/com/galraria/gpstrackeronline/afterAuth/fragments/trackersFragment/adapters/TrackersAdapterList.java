/*
 * Binds a JSON array of tracker records to the rows of a RecyclerView list, one row per array
 * element. Each bind reads the record's name, model, phone, fee and status keys into the row's
 * views. The status comes from a nested data_location panel array when the record has one, and
 * otherwise from the disable_lvl flag. Taps on a row or on its help button go to the
 * TrackersCarRowClicked callback given to the constructor, with the whole record or its serial
 * number.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersCarRowClicked;

public class TrackersAdapterList extends RecyclerView.Adapter<TrackersAdapterList.ViewHolder> {

    /**
     * Used to inflate rows, read strings and colours, and reach the clipboard service.
     */
    Context context;
    /**
     * This field is public and is read directly by getItemCount and onBindViewHolder, so a
     * replaced or changed array shows only after the adapter is notified.
     */
    public JSONArray jsonArray;
    private TrackersCarRowClicked protocol;

    public TrackersAdapterList(Context context, JSONArray jsonArray, TrackersCarRowClicked protocol) {
        this.context        = context;
        this.protocol       = protocol;
        this.jsonArray      = jsonArray;
    }

    /**
     * Holds the six views of one trackers_info_line row, so binding does not search the layout
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, status, tarif, number, model;
        LinearLayout helpBut;

        public ViewHolder(View itemView) {
            super(itemView);

            name        = itemView.findViewById(R.id.TrackerLineName);
            status      = itemView.findViewById(R.id.TrackerLineStatus);
            tarif       = itemView.findViewById(R.id.TrackerLineFee);
            number      = itemView.findViewById(R.id.TrackerLineNumber);
            model       = itemView.findViewById(R.id.TrackerLineModel);
            helpBut     = itemView.findViewById(R.id.TrackerLineHelpBut);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.trackers_info_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        try {
            // Listeners are attached before any other key is read, so they are in place even when
            // a later key is missing and the catch below ends the bind early.
            final JSONObject row = jsonArray.getJSONObject(position);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    protocol.carClicked(row);
                }
            });

            holder.helpBut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        protocol.helpClicked(row.getString("tracker_sn"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.name.setText(row.getString("tracker_name"));
            holder.model.setText(row.getString("tracker_model"));
            // An empty phone clears the view so that a recycled row does not keep another
            // tracker's number; a value such as "123" is shown as "+123".
            if (!row.getString("tracker_phone").equals("")) {
                holder.number.setText("+" + row.getString("tracker_phone"));
            } else {
                holder.number.setText("");
            }
            holder.number.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Copies the text as shown, so the copied number includes the added plus sign.
                    // Returning false leaves the long press unconsumed.
                    ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(holder.number.getText());
                    Toast.makeText(context, context.getString(R.string.numberCopied), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
            // The fee is the raw pay_rate text followed by the uah string resource, e.g. "150" and
            // then that resource's text.
            holder.tarif.setText(row.getString("pay_rate") + context.getString(R.string.uah));
            holder.name.setText(row.getString("tracker_name"));

            // The key is found by searching the serialized record and is then read as an object.
            // Panel element 1 gives the status text, and element 3 gives a colour string for
            // Color.parseColor.
            if (row.toString().contains("data_location")) {
                holder.status.setText(row.getJSONObject("data_location").getJSONArray("panel").get(1)+"");
                holder.status.setTextColor(Color.parseColor(row.getJSONObject("data_location").getJSONArray("panel").get(3)+""));
            } else {
                // Without location data the status is always red: a disable_lvl of "1" picks
                // blockByDept, and any other value picks blockByUser.
                holder.status.setTextColor(ContextCompat.getColor(context, R.color.red));
                if (row.getString("disable_lvl").equals("1")) {
                    holder.status.setText(context.getText(R.string.blockByDept));
                } else {
                    holder.status.setText(context.getText(R.string.blockByUser));
                }
            }

            // The help button is only shown when the tracker reports no data
            if (row.toString().contains("data_location") && (row.getJSONObject("data_location").getJSONArray("panel").get(1).equals("Нет данных") ||
                    row.getJSONObject("data_location").getJSONArray("panel").get(1).equals("No data") ||
                    row.getJSONObject("data_location").getJSONArray("panel").get(1).equals("Немає даних"))) {
                holder.helpBut.setVisibility(View.VISIBLE);
            } else {
                holder.helpBut.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            // A missing or mistyped key stops the bind here, so views not yet set keep what the
            // recycled holder showed before.
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

}
