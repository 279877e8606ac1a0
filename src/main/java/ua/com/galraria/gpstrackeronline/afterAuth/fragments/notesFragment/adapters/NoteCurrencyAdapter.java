/*
 * Shows a fixed list of four currency codes as selectable rows and reports the tapped code to
 * adapterOutput. Each row's highlight comes from comparing its bound position with selectedRow,
 * which a tap sets before the callback runs. adapterOutput must be assigned before any row is
 * tapped.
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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesCurrencyOutput;

public class NoteCurrencyAdapter extends RecyclerView.Adapter<NoteCurrencyAdapter.ViewHolder> {

    Context context;

    public JSONArray jsonArray;
    public NotesCurrencyOutput adapterOutput;

    /**
     * Index of the highlighted row. It starts at 0, so the first code is shown as selected before
     * any tap.
     */
    public int selectedRow = 0;

    public NoteCurrencyAdapter(Context context) {
        this.context = context;

        // Row order here fixes both the display order and the string each position reports; for
        // example, position 1 reports "USD".
        jsonArray = new JSONArray();
        jsonArray.put("UAH");
        jsonArray.put("USD");
        jsonArray.put("EUR");
        jsonArray.put("RUB");
    }

    @Override
    public NoteCurrencyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.notification_car_list_line, parent, false);

        return new NoteCurrencyAdapter.ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull NoteCurrencyAdapter.ViewHolder holder, int position) {

        try {
            // The listener captures this bind's position, so a tap reports the row as it was when
            // last bound. selectedRow only changes the colouring done on a later bind of each row.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selectedRow = position;

                    try {
                        adapterOutput.currencyClicked(jsonArray.getString(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });

            holder.title.setText(jsonArray.getString(position));


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Highlight and plain colours are both set because holders are recycled and would
        // otherwise keep the previous row's colours.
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
