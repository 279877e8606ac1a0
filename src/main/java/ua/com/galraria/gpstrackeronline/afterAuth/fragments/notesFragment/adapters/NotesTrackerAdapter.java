/*
 * Builds a tracker picker from the controller's settings: a leading "---" entry with sn "0",
 * followed by each tracker whose user_id equals the current user's. A tap sets selectedRow and
 * passes the tracker's display name, not its sn, to a NotesTrackersOutput. That output must be
 * assigned before the first tap.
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
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesTrackersOutput;

public class NotesTrackerAdapter extends RecyclerView.Adapter<NotesTrackerAdapter.ViewHolder> {

    Context context;

    public JSONArray jsonArray;
    public NotesTrackersOutput adapterOutput;

    public int selectedRow = 0;

    public NotesTrackerAdapter(Context context) {
        this.context = context;

        jsonArray = new JSONArray();
        // The placeholder sits at index 0, so selectedRow's default of 0 highlights it first. Its
        // sn "0" is the same value the notes list renders as "---".
        JSONObject object = new JSONObject();

        try {
            object.put("sn", "0");
            object.put("name","---");
            jsonArray.put(object);

            // Both settings are read once, here, and copied into new objects, so later changes to
            // them do not reach this list.
            JSONArray trackers_setting = AfterAuthController.controller.getTrackersSetting();
            JSONObject userSetting = AfterAuthController.controller.getUserSetting();

            for (int i = 0; i < trackers_setting.length(); i++) {

                // Trackers of other users are skipped. For example, with three trackers of which
                // two have a matching user_id, the list holds three entries including "---".
                if (trackers_setting.getJSONObject(i).getString("user_id")
                        .equals(userSetting.getString("user_id"))) {

                    JSONObject tracker = new JSONObject();
                    tracker.put("sn", trackers_setting.getJSONObject(i).getString("tracker_sn"));
                    tracker.put("name",trackers_setting.getJSONObject(i).getString("tracker_name"));
                    jsonArray.put(tracker);
                }
            }


        } catch (JSONException e) {
            // A JSONException mid-loop keeps the placeholder and any trackers added before it, and
            // drops the rest.
            e.printStackTrace();
        }
    }

    @Override
    public NotesTrackerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.notification_car_list_line, parent, false);

        return new NotesTrackerAdapter.ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull NotesTrackerAdapter.ViewHolder holder, int position) {

        try {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedRow = position;

                    try {
                        // Only the name is reported, so two trackers with the same name cannot be
                        // told apart by the receiver.
                        adapterOutput.trackerClicked(jsonArray.getJSONObject(position).getString("name"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            holder.title.setText(jsonArray.getJSONObject(position).getString("name"));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both branches set colours so a recycled holder never keeps an earlier highlight.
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
