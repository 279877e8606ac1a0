/*
 * Shows payment history records from a JSON array as rows with a date title and a signed, coloured
 * sum, plus a receipt button on some rows. Each bind reads its record directly from jsonArray. Row
 * taps go to the protocol listener, and the receipt link opens through the activity held in
 * AfterAuthController.controller. The protocol field has to be assigned before any row is tapped,
 * because the click handler calls it directly.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileHistoryRowClicked;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;

public class ProfileHistoryAdapters extends RecyclerView.Adapter<ProfileHistoryAdapters.ViewHolder> {

    Context context;
    /**
     * Each element is read as a JSON object with keys status, amount, balance_before,
     * balance_after, date, vchasno and vchasno_qr, and the array's length sets the row count.
     */
    public JSONArray jsonArray;
    public ProfileHistoryRowClicked protocol;

    public ProfileHistoryAdapters(Context contt, JSONArray arr) {
        context = contt;
        jsonArray = arr;
    }

    /**
     * Keeps the title and sum views of one inflated row, so binding does not look them up again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView date, sum;

        TextView title;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.ProfileHistoryLineTitle);
            sum = v.findViewById(R.id.ProfileHistoryLineSum);
        }
    }

    @Override
    public ProfileHistoryAdapters.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View viewCvLine;

        viewCvLine = LayoutInflater.from(context).inflate(R.layout.prifile_history_line, viewGroup, false);
        ProfileHistoryAdapters.ViewHolder vh = new ProfileHistoryAdapters.ViewHolder(viewCvLine);
        return vh;
    }

    @Override
    public void onBindViewHolder(ProfileHistoryAdapters.ViewHolder viewHolder, final int position) {

        // The listener passes the whole JSON object at the bound position to the protocol; a
        // JSONException here is only printed.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ProfileHistoryAdapters.this.protocol.rowClicked(jsonArray.getJSONObject(position));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // A missing key or a value of the wrong type throws out of this block, so the steps after
        // the failing read are skipped and only a log line is written.
        try {
            final JSONObject row = jsonArray.getJSONObject(position);

            // The receipt button shows only when vchasno is the string "1"; any other value hides
            // it and frees its space.
            if (row.getString("vchasno").equals("1")){
                viewHolder.itemView.findViewById(R.id.receiptBut).setVisibility(View.VISIBLE);
            }
            else
                viewHolder.itemView.findViewById(R.id.receiptBut).setVisibility(View.GONE);

            // The listener is attached whether or not the button is visible. The address is read
            // from vchasno_qr only on click and is handed to whatever activity handles ACTION_VIEW
            // for that URI.
            viewHolder.itemView.findViewById(R.id.receiptBut).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(row.getString("vchasno_qr")));
                        AfterAuthController.controller.startActivity(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Records whose status is neither pay nor success show with no sign, in light gray.
            // The amount is divided by 100 in integer arithmetic, so 12345 shows as 123 and the
            // remainder is dropped.
            if (!row.getString("status").equals("pay") && !row.getString("status").equals("success")){
                viewHolder.sum.setText("Сумма: " + jsonArray.getJSONObject(position).getInt("amount") / 100);
                viewHolder.sum.setTextColor(AfterAuthController.controller.getResources().getColor(R.color.lightGray));
            }
            else
                if (row.getInt("balance_after") > row.getInt("balance_before")){
                    // A completed record shows a plus in green only when balance_after is greater
                    // than balance_before; an equal or lower balance goes to the minus branch in
                    // red.
                    viewHolder.sum.setText("Сумма: +" + jsonArray.getJSONObject(position).getInt("amount") / 100);
                    viewHolder.sum.setTextColor(AfterAuthController.controller.getResources().getColor(R.color.green));
                }
                else{
                    viewHolder.sum.setText("Сумма: -" + jsonArray.getJSONObject(position).getInt("amount") / 100);
                    viewHolder.sum.setTextColor(AfterAuthController.controller.getResources().getColor(R.color.red));
                }

            // The title keeps only the text before the first space in date, so a value with a date
            // part and a time part shows just the first part.
            viewHolder.title.setText(jsonArray.getJSONObject(position).getString("date").split(" ")[0]);
        } catch (JSONException e) {
            Log.e(GlobalVar.TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }
}
