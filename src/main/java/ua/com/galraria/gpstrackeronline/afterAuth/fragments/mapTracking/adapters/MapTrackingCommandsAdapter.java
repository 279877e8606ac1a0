/*
 * Lists the commands in a JSONArray, one row per object, showing its "name" in a row inflated from
 * the notification_car_list_line layout. A tap on a row's background reads that object's "id" and
 * "name" and hands them to protocol.commandChoice. The array is read again on every bind, count
 * and click, so replacing or changing jsonArray shows only after the RecyclerView is told of it.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.SendCommandRowClicked;

/**
 * The commands a tracker takes, each an {"id", "name"} row. A tap passes both to protocol.
 */
public class MapTrackingCommandsAdapter extends RecyclerView.Adapter<MapTrackingCommandsAdapter.ViewHolder> {

    Context context;
    public JSONArray jsonArray;
    /**
     * Not set by the constructor; it must be assigned before any row is clicked.
     */
    public SendCommandRowClicked protocol;

    public MapTrackingCommandsAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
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

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.notification_car_list_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        try {
            // An element that is not an object or lacks "name" throws here; the exception is only
            // printed, so a recycled row keeps the title it showed before.
            holder.title.setText(jsonArray.getJSONObject(position).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener is set again on every bind, so a recycled row reports the position it now
        // holds and not the one it was built for.
        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both values are read at click time, so they reflect what sits at this index
                    // then. With an array changed after binding, a tap at position 2 sends the new
                    // element 2.
                    protocol.commandChoice(jsonArray.getJSONObject(position).getString("id"),
                            jsonArray.getJSONObject(position).getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // An empty array gives no rows.
        return jsonArray.length();
    }
}
