/*
 * Lists timezone values from a JSON array of plain strings and highlights the row at index
 * selectedRow. The display adds a plus sign to positive values, while a tap reports the raw string
 * to the protocol callback, which the caller assigns after construction.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters;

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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersTimezoneRowClicked;

public class TrackersTimezoneAdapter extends RecyclerView.Adapter<TrackersTimezoneAdapter.ViewHolder> {

    Context context;
    public JSONArray jsonArray;
    /**
     * Defaults to 0, so the first value is highlighted until a row is tapped.
     */
    public int selectedRow = 0;
    /**
     * The constructor leaves this null, so it has to be set before any row is tapped.
     */
    public TrackersTimezoneRowClicked protocol;

    public TrackersTimezoneAdapter(Context context, JSONArray jsonArray) {
        this.context    = context;
        this.jsonArray  = jsonArray;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout background;

        public ViewHolder(View itemView) {
            super(itemView);

            title       = itemView.findViewById(R.id.NotificationCarListLineTitle);
            background  = itemView.findViewById(R.id.NotificationCarListLineBack);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.notification_car_list_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // Both branches reset the colours, since a recycled holder would otherwise carry an old
        // highlight.
        if (selectedRow == position) {
            holder.title.setTextColor(context.getColor(R.color.white));
            holder.background.setBackgroundColor(context.getColor(R.color.mainColor));
        } else {
            holder.title.setTextColor(context.getColor(R.color.black));
            holder.background.setBackgroundColor(context.getColor(R.color.white));
        }

        try {
            // Any value other than "0" that has no minus sign gets a plus sign: "3" shows as "+3",
            // while "-2" and "0" are shown as stored.
            String timezone = jsonArray.getString(position);
            if (!timezone.contains("-") && !timezone.equals("0")) {
                holder.title.setText("+" + timezone);
            } else {
                holder.title.setText(timezone);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    selectedRow = position;
                    // The callback gets the stored string, not the displayed one, so "3" is passed
                    // without its plus sign.
                    protocol.rowClicked(jsonArray.getString(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }

}
