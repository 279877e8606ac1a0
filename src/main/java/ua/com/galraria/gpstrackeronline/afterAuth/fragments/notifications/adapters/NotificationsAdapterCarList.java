/*
 * Shows trackers from a JSONArray as a single-choice list, with the row at selectedRow
 * highlighted. A tap stores the tapped position in selectedRow and passes that row's tracker_name
 * and tracker_sn to protocol.rowCarClicked. configSelectedRow moves the highlight to the row with
 * a given serial, and the new highlight appears only when rows are bound again.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsCarListClicked;

public class NotificationsAdapterCarList extends RecyclerView.Adapter<NotificationsAdapterCarList.ViewHolder> {
    public JSONArray jsonArray;
    Context context;
    /**
     * Index of the highlighted row; it starts at 0, so the first row is highlighted until
     * something else is chosen.
     */
    public Integer selectedRow;
    /**
     * A row tap calls this, so it must be set before the list can be tapped.
     */
    public NotificationsCarListClicked protocol;

    public NotificationsAdapterCarList(Context context, JSONArray jsonArray) {
        this.context = context;
        selectedRow = 0;
        this.jsonArray = jsonArray;
    }


    /**
     * Scans every row, so with duplicate serials the last match wins: for serials A, B, A and "A",
     * selectedRow becomes 2. If nothing matches, the previous selection stays.
     */
    public void configSelectedRow(String selTrackerSn) {
        for(int i = 0; i < jsonArray.length(); i++ ) {
            try {
                if (jsonArray.getJSONObject(i).getString("tracker_sn").equals(selTrackerSn)) {
                    selectedRow = i;
                }
            } catch (JSONException e) {
                // A row without tracker_sn is skipped, and the scan goes on.
                e.printStackTrace();
            }
        }
    }

    @Override
    public NotificationsAdapterCarList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.notification_car_list_line, parent, false);
        NotificationsAdapterCarList.ViewHolder viewHolder = new NotificationsAdapterCarList.ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(NotificationsAdapterCarList.ViewHolder holder, final int position) {
        // The listener captures the position at bind time and reads the row from jsonArray only
        // when tapped.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    JSONObject item = jsonArray.getJSONObject(position);
                    // selectedRow is set before the callback, so the callback already sees the new
                    // selection.
                    selectedRow = position;
                    protocol.rowCarClicked(item.getString("tracker_name"), item.getString("tracker_sn"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        try{
            JSONObject item = jsonArray.getJSONObject(position);
            holder.title.setText(item.getString("tracker_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // selectedRow unboxes to int here, so this compares values, not references.
        if (selectedRow == position) {
            holder.background.setBackgroundColor(Color.parseColor("#fb8c00"));
            holder.title.setTextColor(Color.WHITE);
        } else {
            holder.background.setBackgroundColor(Color.WHITE);
            holder.title.setTextColor(Color.BLACK);
        }
    }


    @Override
    public int getItemCount() {
        // The row count comes straight from jsonArray, so the array must be set before the list is
        // shown.
        return jsonArray.length();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout background;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.NotificationCarListLineTitle);
            background = (LinearLayout) itemView.findViewById(R.id.NotificationCarListLineBack);
        }
    }
}
