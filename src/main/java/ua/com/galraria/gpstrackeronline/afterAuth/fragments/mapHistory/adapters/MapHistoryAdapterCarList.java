/*
 * Shows a list of trackers from a JSONArray in a RecyclerView, highlights one row and reports taps
 * through a MapHistoryCarClicked listener. Each entry must hold "tracker_name", "tracker_sn" and
 * "tracker_model_type" strings. Binding fills the row title from "tracker_name" and sets the
 * colours from selectedRow. A tap records the row as selectedRow and passes the three strings to
 * protocol. protocol is called with no null check, so it must be set before the first tap.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapHistory.protocols.MapHistoryCarClicked;

public class MapHistoryAdapterCarList extends RecyclerView.Adapter<MapHistoryAdapterCarList.ViewHolder> {

    Context context;
    public JSONArray jsonArray;
    public Integer selectedRow;
    public MapHistoryCarClicked protocol;

    public MapHistoryAdapterCarList(Context context, JSONArray data) {
        this.context = context;
        // Starts at 0, so the first row is highlighted before any tap.
        this.selectedRow = 0;
        this.jsonArray = data;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.notification_car_list_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // If the entry or a key is missing, getJSONObject or getString throws first,
                    // so selectedRow stays unchanged and no callback is made.
                    JSONObject obj = jsonArray.getJSONObject(position);
                    selectedRow = position;
                    protocol.carClicked(obj.getString("tracker_name"), obj.getString("tracker_sn"), obj.getString("tracker_model_type"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            JSONObject obj = jsonArray.getJSONObject(position);
            holder.title.setText(obj.getString("tracker_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // selectedRow is an Integer, but comparing it with the int position unboxes it, so this
        // compares values, not references.
        if (selectedRow == position) {
            // The selected row gets a coloured background with white text. Every other row is
            // reset to white with black text, because recycled holders may still carry the
            // highlight from an earlier row.
            holder.background.setBackgroundColor(Color.parseColor("#fb8c00"));
            holder.title.setTextColor(Color.WHITE);
        } else {
            holder.background.setBackgroundColor(Color.WHITE);
            holder.title.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        LinearLayout background;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.NotificationCarListLineTitle);
            background = itemView.findViewById(R.id.NotificationCarListLineBack);
        }
    }

}
