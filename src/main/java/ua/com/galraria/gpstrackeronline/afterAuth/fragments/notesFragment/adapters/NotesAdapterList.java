/*
 * Binds note records, each a JSON object, into rows showing date, subject, tracker name and
 * reminder details, and forwards the tapped note object to the NotesListAdapterOutput given at
 * construction. The remind code picks which reminder blocks are visible. The sn field is resolved
 * to a tracker name through the controller's tracker settings. The bracketed date_less text turns
 * red when date_remind is not after date, and any JSONException stops the bind where it occurs.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesListAdapterOutput;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;

public class NotesAdapterList extends RecyclerView.Adapter<NotesAdapterList.ViewHolder>{

    Context context;

    NotesListAdapterOutput adapterOutput;

    public JSONArray jsonArray;

    /**
     * output receives every tap; if it is null, any tap throws NullPointerException.
     */
    public NotesAdapterList(Context context, JSONArray jsonArray, NotesListAdapterOutput output) {
        this.context = context;

        this.adapterOutput = output;
        this.jsonArray = jsonArray;
    }

    @Override
    public NotesAdapterList.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.notes_info_line, parent, false);

        return new NotesAdapterList.ViewHolder(root);
    }

    @Override
    public void onBindViewHolder(@NonNull NotesAdapterList.ViewHolder holder, int position) {
        try {
            // Logs the raw note on every bind, so scrolling writes each visible record to the log.
            Log.d(GlobalVar.TAG, jsonArray.get(position).toString());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    try {
                        adapterOutput.noteClicked(jsonArray.getJSONObject(position));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Codes "0" to "3" map to: neither block, date only, distance only, and both. Any
            // other value leaves both blocks at whatever visibility the recycled row had.
            if(jsonArray.getJSONObject(position).getString("remind").equals("0")) {
                holder.itemView.findViewById(R.id.NotesLineDateRemind).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.NotesLineKmRemind).setVisibility(View.GONE);
            } else if (jsonArray.getJSONObject(position).getString("remind").equals("1")) {
                holder.itemView.findViewById(R.id.NotesLineDateRemind).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.NotesLineKmRemind).setVisibility(View.GONE);
            } else if (jsonArray.getJSONObject(position).getString("remind").equals("2")) {
                holder.itemView.findViewById(R.id.NotesLineDateRemind).setVisibility(View.GONE);
                holder.itemView.findViewById(R.id.NotesLineKmRemind).setVisibility(View.VISIBLE);
            } else if (jsonArray.getJSONObject(position).getString("remind").equals("3")) {
                holder.itemView.findViewById(R.id.NotesLineDateRemind).setVisibility(View.VISIBLE);
                holder.itemView.findViewById(R.id.NotesLineKmRemind).setVisibility(View.VISIBLE);
            }

            ((TextView)holder.itemView.findViewById(R.id.NotesLineDate))
                    .setText(jsonArray.getJSONObject(position).getString("date"));
            ((TextView)holder.itemView.findViewById(R.id.NotesLineTopic))
                    .setText(jsonArray.getJSONObject(position).getString("subject"));
            ((TextView)holder.itemView.findViewById(R.id.NotesLineDateRemindBlack))
                    .setText(jsonArray.getJSONObject(position).getString("date_remind"));
            ((TextView)holder.itemView.findViewById(R.id.NotesLineDateRemindOrange))
                    .setText("("+jsonArray.getJSONObject(position).getString("date_less")+")");
            ((TextView)holder.itemView.findViewById(R.id.NotesLineKmRemindBlack))
                    .setText(jsonArray.getJSONObject(position).getString("distance_remind"));
            ((TextView)holder.itemView.findViewById(R.id.NotesLineKmRemindOrange))
                    .setText("("+jsonArray.getJSONObject(position).getString("distance_less")+")");

            // sn "0" marks a note with no tracker and shows "---"; any other sn is resolved
            // against the tracker settings below.
            if (jsonArray.getJSONObject(position).getString("sn").equals("0")) {
                ((TextView)holder.itemView.findViewById(R.id.NotesLineTracker))
                        .setText("---");
            } else {

                // Linear search by tracker_sn. With no match the tracker text stays empty, and with
                // several matches the last one wins.
                ((TextView)holder.itemView.findViewById(R.id.NotesLineTracker)).setText("");
                // Fetched from the shared controller on every bind, so the names shown reflect its
                // settings at bind time.
                JSONArray tsArray = AfterAuthController.controller.getTrackersSetting();
                for (int i = 0; i < tsArray.length(); i++) {
                    if (tsArray.getJSONObject(i).getString("tracker_sn")
                            .equals(jsonArray.getJSONObject(position).getString("sn"))) {
                        ((TextView)holder.itemView.findViewById(R.id.NotesLineTracker))
                                .setText(tsArray.getJSONObject(i).getString("tracker_name"));
                    }
                }

            }

            // "-" in date_remind means no date reminder, which leaves the bracketed date_less text
            // in the main colour.
            if (!jsonArray.getJSONObject(position).getString("date_remind").equals("-")) {

                // Dashes are stripped and the remaining digits compared as one integer; for
                // example, "12-34" becomes 1234. This orders values correctly only when both
                // strings share the same fixed-width, most-significant-first layout.
                String remindWithoutLine = jsonArray.getJSONObject(position).getString("date_remind").replace("-","");
                String dateWithoutLine = jsonArray.getJSONObject(position).getString("date").replace("-","");

                // A remainder with non-digit characters, or more digits than fit in an int, throws
                // NumberFormatException, which the JSONException handler below does not catch.
                Integer intRemindWithoutLine = new Integer(remindWithoutLine);
                Integer intDateWithoutLine = new Integer(dateWithoutLine);

                // Red marks a reminder value equal to or before the note's own date: 1234 against
                // 1234 is red, while 1235 against 1234 gets the main colour.
                if (intRemindWithoutLine <= intDateWithoutLine) {
                    ((TextView)holder.itemView.findViewById(R.id.NotesLineDateRemindOrange))
                            .setTextColor(ContextCompat.getColor(context, R.color.red));
                } else {
                    ((TextView)holder.itemView.findViewById(R.id.NotesLineDateRemindOrange))
                            .setTextColor(ContextCompat.getColor(context, R.color.mainColor));
                }
            } else {
                ((TextView)holder.itemView.findViewById(R.id.NotesLineDateRemindOrange))
                        .setTextColor(ContextCompat.getColor(context, R.color.mainColor));
            }


        } catch (JSONException e) {
            // On failure the row stays partly bound, and later fields show values from the row
            // this holder last displayed.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // The size follows jsonArray at each call, so replacing its contents changes the count.
        return jsonArray.length();
    }

    /**
     * Holds no view references, so onBindViewHolder looks up each child by id on every bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);

        }
    }

}
