/*
 * Presents two localized labels, spending and income, as a selectable list and passes the tapped
 * label text to a NotesTypesCostsOutput. A tap sets selectedRow before the callback, and
 * highlighting reads selectedRow on each bind. adapterOutput must be set before the first tap.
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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesTypesCostsOutput;

public class NotesTypesCostsAdapter extends RecyclerView.Adapter<NotesTypesCostsAdapter.ViewHolder> {

    Context context;

    public JSONArray jsonArray;
    public NotesTypesCostsOutput adapterOutput;

    public int selectedRow = 0;

    public NotesTypesCostsAdapter(Context context) {
        this.context = context;

        // Index 0 is spending and index 1 is income. With selectedRow starting at 0, spending is
        // highlighted first.
        jsonArray = new JSONArray();
        jsonArray.put(context.getString(R.string.spending));
        jsonArray.put(context.getString(R.string.income));
    }


    /**
     * Uses the same notification_car_list_line layout as the other pickers, so its title and
     * background ids must exist in that layout.
     */
    @NonNull
    @Override
    public NotesTypesCostsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.notification_car_list_line, parent, false);

        return new NotesTypesCostsAdapter.ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull NotesTypesCostsAdapter.ViewHolder holder, int position) {

        try {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedRow = position;

                    try {
                        // The receiver gets the localized text, so the value it sees depends on
                        // the device language rather than a fixed code.
                        adapterOutput.typesCostsClicked(jsonArray.getString(position));
                    } catch (JSONException e) {
                    }
                }
            });
            // Both positions hold strings from the constructor, so this read succeeds unless
            // jsonArray, which is public, is replaced.
            holder.title.setText(jsonArray.getString(position));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The else branch resets colours because holders are recycled between rows.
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
        // Returns 2 unless jsonArray is replaced.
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
