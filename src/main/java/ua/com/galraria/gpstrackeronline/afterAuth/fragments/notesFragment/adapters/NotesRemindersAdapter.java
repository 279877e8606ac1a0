/*
 * Offers four reminder modes as localized labels and reports the tapped row's index, not its
 * label, to a NotesRemindersOutput. Highlighting compares each bound position with selectedRow,
 * which a tap sets before the callback. adapterOutput must be assigned before the first tap.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters;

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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesRemindersOutput;

public class NotesRemindersAdapter extends RecyclerView.Adapter<NotesRemindersAdapter.ViewHolder> {

    Context context;

    public JSONArray jsonArray;
    public NotesRemindersOutput adapterOutput;

    /**
     * Starts at 0, so "disable" is highlighted until a tap changes it and that row is rebound.
     */
    public int selectedRow = 0;

    public NotesRemindersAdapter(Context context) {
        this.context = context;

        // Label order sets the index each mode reports: 0 disable, 1 onDate, 2 onDistance, 3
        // onDateAndDistance.
        jsonArray = new JSONArray();
        jsonArray.put(context.getString(R.string.disable));
        jsonArray.put(context.getString(R.string.onDate));
        jsonArray.put(context.getString(R.string.onDistance));
        jsonArray.put(context.getString(R.string.onDateAndDistance));
    }

    @Override
    public NotesRemindersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.notification_car_list_line, parent, false);

        return new NotesRemindersAdapter.ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull NotesRemindersAdapter.ViewHolder holder, int position) {

        try {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedRow = position;

                    // No JSON read happens in this listener, so unlike the other lists the
                    // callback needs no JSONException handling.
                    adapterOutput.remindClicked(position);
                }
            });

            // With the four strings from the constructor this read succeeds for positions 0 to 3.
            // The catch only matters if jsonArray, which is public, is replaced.
            holder.title.setText(jsonArray.getString(position));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Colours are set in both branches so recycled holders drop an earlier highlight.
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
