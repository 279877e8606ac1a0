/*
 * Shows a list of map types from a JSONArray whose entries hold "name" and "type" strings, and
 * reports the chosen type through a mapConfigTypeSelect listener. It reuses the car-list row
 * layout and its two views. Each row displays "name". A tap passes type and name to protocol and
 * then stores the row in selectedRow. Binding colours the stored row as selected and every other
 * row plainly.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.adapters;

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

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.mapConfigTypeSelect;

public class MapTrackingMapTypesListAdapter extends RecyclerView.Adapter<MapTrackingMapTypesListAdapter.ViewHolder> {

    Context context;
    public JSONArray jsonArray;
    public Integer selectedRow;
    public mapConfigTypeSelect protocol;

    public MapTrackingMapTypesListAdapter(Context context, JSONArray data) {
        this.context = context;
        // Row 0 counts as selected until the user taps another row.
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
                    // Both keys are read before the call, so a missing "type" or "name" throws
                    // JSONException. In that case there is no callback and selectedRow is
                    // unchanged. The callback runs before selectedRow is updated, so the listener
                    // still sees the previous selection value.
                    protocol.selectType(jsonArray.getJSONObject(position).getString("type"), jsonArray.getJSONObject(position).getString("name"));
                    selectedRow = position;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            holder.title.setText(jsonArray.getJSONObject(position).getString("name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Integer selectedRow is unboxed for this comparison, so equal values match even for large
        // indexes.
        if (selectedRow == position) {
            holder.background.setBackgroundColor(Color.parseColor("#fb8c00"));
            holder.title.setTextColor(Color.WHITE);
        } else {
            // The colours are reset explicitly because recycled holders keep whatever colours they
            // were last given.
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
