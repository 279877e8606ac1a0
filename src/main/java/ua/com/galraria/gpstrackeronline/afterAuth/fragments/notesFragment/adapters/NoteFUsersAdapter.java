/*
 * Lists users from a caller-supplied JSON array of arrays, showing element 2 of each inner array
 * as the row title and handing the whole inner array to a NoteUserOutput on tap. Highlighting
 * follows selectedRow, which a tap sets before the callback. adapterOutput must be assigned before
 * a tap.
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

public class NoteFUsersAdapter extends RecyclerView.Adapter<NoteFUsersAdapter.ViewHolder> {

    Context context;

    public JSONArray jsonArray;
    public NoteUserOutput adapterOutput;

    public int selectedRow = 0;

    public NoteFUsersAdapter(Context context, JSONArray jsonArray) {
        this.context = context;

        // Stores the caller's array itself, so later changes to it show up once rows are rebound.
        // The item count is read from it on each call.
        this.jsonArray = jsonArray;
    }

    @Override
    public NoteFUsersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.notification_car_list_line, parent, false);

        return new NoteFUsersAdapter.ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull NoteFUsersAdapter.ViewHolder holder, int position) {

        try {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedRow = position;

                    try {
                        // The callback gets the full inner array rather than the title, so the
                        // receiver can read elements other than index 2.
                        adapterOutput.userClicked(jsonArray.getJSONArray(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
            // Each inner array must have at least three elements. A shorter one, or an item that
            // is not an array, throws JSONException and leaves the title as the recycled holder
            // had it.
            holder.title.setText(jsonArray.getJSONArray(position).getString(2));

        } catch (JSONException e) {
            e.printStackTrace();
        }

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
