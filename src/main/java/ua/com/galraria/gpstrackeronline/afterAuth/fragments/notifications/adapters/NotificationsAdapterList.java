/*
 * Shows one row per notification object in a JSONArray, filling date, tracker name, type and
 * message from its "date", "tracker_name", "type" and "message" keys. The type key goes through
 * typeName, which turns the six known keys into localized strings and leaves any other key as it
 * came. Strings come from the context's resources, so they follow whatever language was applied to
 * them before the rows were bound.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;

/**
 * One page of notifications: each row's date, tracker, type and message.
 */
public class NotificationsAdapterList extends RecyclerView.Adapter<NotificationsAdapterList.ViewHolder> {

    Context context;
    public JSONArray jsonArray;

    public NotificationsAdapterList(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView date;
        TextView name;
        TextView type;
        TextView message;

        public ViewHolder(View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.NotificationLineDate);
            name = itemView.findViewById(R.id.NotificationLineName);
            type = itemView.findViewById(R.id.NotificationLineType);
            message = itemView.findViewById(R.id.NotificationLineMessage);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.notifications_info_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // The object is fetched once and its fields set in order. A missing key throws and
            // stops the rest: a row without "type" gets its date and name, while type and message
            // keep the recycled row's earlier text.
            JSONObject row = jsonArray.getJSONObject(position);
            holder.date.setText(row.getString("date"));
            holder.name.setText(row.getString("tracker_name"));
            holder.type.setText(typeName(row.getString("type")));
            holder.message.setText(row.getString("message"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The names that the type filter shows for the same keys; an unknown key is shown as it is.
     */
    String typeName(String type) {
        // For example "cmd" shows R.string.command and "polygon" R.string.zone, while an unlisted
        // "speed" is shown as "speed". Matching is exact and case-sensitive, so "CMD" also falls
        // through unchanged.
        switch (type) {
            case "overspeed":
                return context.getString(R.string.overspeed);
            case "note":
                return context.getString(R.string.note);
            case "cmd":
                return context.getString(R.string.command);
            case "polygon":
                return context.getString(R.string.zone);
            case "alert":
                return context.getString(R.string.emergency);
            case "engine":
                return context.getString(R.string.engine);
            default:
                return type;
        }
    }

    @Override
    public int getItemCount() {
        // The count follows jsonArray.length(); an empty page shows no rows.
        return jsonArray.length();
    }
}
