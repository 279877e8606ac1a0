/*
 * Binds tracker JSON objects to list rows, showing each tracker_name and highlighting the row at
 * selectedRow with its own background and text colors. A tap records the row in selectedRow and
 * hands that row's object to adapterOutput; the highlight changes only when the owner next rebinds
 * the list.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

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

import ua.com.galraria.gpstrackeronline.R;

public class NoteFTrackerAdapter extends RecyclerView.Adapter<NoteFTrackerAdapter.ViewHolder> {

    Context context;
    public JSONArray jsonArray;
    /**
     * Index of the highlighted row, set by taps and by the owning filter fragments.
     */
    public int selectedRow = 0;

    public NoteTrackerOutput adapterOutput;

    public NoteFTrackerAdapter(Context context, JSONArray array) {
        this.context = context;
        jsonArray = array;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;

        v = LayoutInflater.from(context).inflate(R.layout.notification_car_list_line, parent, false);

        return new NoteFTrackerAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        try {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // position is captured at bind time, so the listener reports the row as it was
                    // when bound.
                    selectedRow = position;
                    try {
                        adapterOutput.trackerClicked(jsonArray.getJSONObject(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // A row without tracker_name throws; the exception is logged and the row keeps
            // whatever title its holder had, but it is still colored below.
            holder.title.setText(jsonArray.getJSONObject(position).getString("tracker_name"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both branches set colors because a recycled holder would otherwise keep another row's
        // highlight.
        if (selectedRow == position) {
            holder.background.setBackgroundColor(Color.parseColor("#fb8c00"));
            holder.title.setTextColor(Color.parseColor("#ffffff"));
        } else {
            holder.background.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.title.setTextColor(Color.parseColor("#000000"));
        }

    }

    @Override
    public int getItemCount() {
        // Reads the current jsonArray, which the owning fragment may replace.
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
