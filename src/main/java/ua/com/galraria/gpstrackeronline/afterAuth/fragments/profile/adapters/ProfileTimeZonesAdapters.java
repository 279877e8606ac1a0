/*
 * Shows a selectable list of time zone names from a JSON array of plain strings, and highlights
 * one row. Tapping stores the position in selectedRow and hands that row's string to the protocol
 * listener, which must be assigned before any tap. Each bind draws the highlight by comparing its
 * position with selectedRow.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileTimeZoneClicked;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;

public class ProfileTimeZonesAdapters extends RecyclerView.Adapter<ProfileTimeZonesAdapters.ViewHolder> {

    Context context;
    public JSONArray jsonArray;
    public ProfileTimeZoneClicked protocol;
    /**
     * Index of the highlighted entry. It is 0 after construction, so the first zone stays
     * highlighted until a tap changes it.
     */
    public Integer selectedRow;

    public ProfileTimeZonesAdapters(Context contt, JSONArray arr) {
        context = contt;
        selectedRow = 0;
        jsonArray = arr;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title;
        LinearLayout background;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.NotificationCarListLineTitle);
            background = v.findViewById(R.id.NotificationCarListLineBack);
        }
    }

    @Override
    public ProfileTimeZonesAdapters.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewCvLine;

        viewCvLine = LayoutInflater.from(context).inflate(R.layout.notification_car_list_line, viewGroup, false);
        ProfileTimeZonesAdapters.ViewHolder vh = new ProfileTimeZonesAdapters.ViewHolder(viewCvLine);
        return vh;
    }

    @Override
    public void onBindViewHolder(ProfileTimeZonesAdapters.ViewHolder viewHolder, final int position) {
        // The position is saved before the listener runs, so the listener already sees the updated
        // selectedRow. The highlight itself changes only when rows are bound again.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ProfileTimeZonesAdapters.this.selectedRow = position;
                    ProfileTimeZonesAdapters.this.protocol.rowTimeZoneClicked(ProfileTimeZonesAdapters.this.jsonArray.getString(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // If the element cannot be read as a string, the title is left unchanged and the error is
        // only logged.
        try {
            viewHolder.title.setText(jsonArray.getString(position));
        } catch (JSONException e) {
            Log.e(GlobalVar.TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }

        // Both branches set colours because recycled views may still carry the previous row's
        // highlight. Only the row equal to selectedRow gets the highlight background and white
        // text.
        if (selectedRow == position){
            viewHolder.background.setBackgroundColor(Color.parseColor("#fb8c00"));
            viewHolder.title.setTextColor(Color.WHITE);
        }
        else {
            viewHolder.background.setBackgroundColor(Color.WHITE);
            viewHolder.title.setTextColor(Color.BLACK);
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }
}
