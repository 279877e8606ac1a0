/*
 * Shows a single-choice list of tracker models from a JSON array of objects with "name" and "type"
 * keys, and highlights the row at index selectedRow. Tapping a row records its index and passes
 * both values to the protocol callback, which the caller must assign after construction.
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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersModelRowClicked;

public class TrackersModelAdapter extends RecyclerView.Adapter<TrackersModelAdapter.ViewHolder> {
    Context context;
    public JSONArray jsonArray;
    /**
     * Index of the highlighted row; 0 marks the first model until a tap changes it.
     */
    public int selectedRow = 0;
    /**
     * This field is public and the constructor leaves it null, so it has to be set before the
     * first tap.
     */
    public TrackersModelRowClicked protocol;

    public TrackersModelAdapter(Context context, JSONArray jsonArray) {
        this.context    = context;
        this.jsonArray  = jsonArray;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        LinearLayout background;

        public ViewHolder(View itemView) {
            super(itemView);

            // Uses the notification_car_list_line layout, so its view ids are the same as in the
            // icon size and timezone adapters.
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

        // Colours are set in both branches because a recycled holder would otherwise keep the
        // highlight of a row it showed earlier.
        if (selectedRow == position) {
            holder.title.setTextColor(context.getColor(R.color.white));
            holder.background.setBackgroundColor(context.getColor(R.color.mainColor));
        } else {
            holder.title.setTextColor(context.getColor(R.color.black));
            holder.background.setBackgroundColor(context.getColor(R.color.white));
        }

        try {
            String name = jsonArray.getJSONObject(position).getString("name");
            holder.title.setText(name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        holder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Both keys are read before the callback runs. If "type" is missing, the
                    // JSONException skips the callback, but selectedRow has already changed.
                    selectedRow = position;
                    String name = jsonArray.getJSONObject(position).getString("name");
                    String type = jsonArray.getJSONObject(position).getString("type");
                    protocol.modelClicked(name, type);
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
