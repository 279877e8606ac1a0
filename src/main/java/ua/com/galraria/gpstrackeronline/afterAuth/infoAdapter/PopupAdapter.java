/*
 * Shows the info window's pairs from a JSONArray, one row per object, putting its "title" and its
 * "value" into two text views. The array is read again on each bind and count, so changes show
 * only after the RecyclerView is notified.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.infoAdapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import ua.com.galraria.gpstrackeronline.R;

/**
 * The info window's rows, each a {"title", "value"} pair.
 */
public class PopupAdapter extends RecyclerView.Adapter<PopupAdapter.ViewHolder> {

    Context context;
    public JSONArray jsonArray;

    public PopupAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView value;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.PopupLineTitle);
            value = itemView.findViewById(R.id.PopupLineValue);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.popup_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        try {
            // The object is fetched once per field. A missing "title" throws before the value is
            // set, so both views keep the recycled row's text; a missing "value" leaves a fresh
            // title beside an old value.
            holder.title.setText(jsonArray.getJSONObject(position).getString("title"));
            holder.value.setText(jsonArray.getJSONObject(position).getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // An empty array gives no rows.
        return jsonArray.length();
    }
}
