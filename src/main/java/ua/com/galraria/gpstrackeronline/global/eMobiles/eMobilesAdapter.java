/*
 * Feeds the country list into a RecyclerView. Each row is built in code as a white horizontal
 * strip holding a flag image and a bold name text, and binding fills both from the eCountry at
 * that position. A tap on a row is forwarded as the row position to onItemClickListener, which the
 * owner must assign before rows are tapped; eMobilesCountriesTable assigns itself there.
 */
package ua.com.galraria.gpstrackeronline.global.eMobiles;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class eMobilesAdapter extends RecyclerView.Adapter<eMobilesAdapter.ViewHolder> {
    Context context;
    ArrayList<eCountry> arrayList;
    public OnItemClickListener onItemClickListener;

    //All countries on the list
    public eMobilesAdapter(Context context, ArrayList<eCountry>arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
         //setting elements
        //creating main view
        LinearLayout view = new LinearLayout(context);
        // Rows have a fixed height of 60 passed through pxFromDp. Both children use MATCH_PARENT
        // width and share the row through layout weights: 3 for the flag and 1 for the text.
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                eMobiles.pxFromDp(context, 60)));
        view.setOrientation(LinearLayout.HORIZONTAL);
        view.setBackgroundColor(Color.WHITE);

        //flag iamge
        ImageView im = new ImageView(context);
        im.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                eMobiles.pxFromDp(context, 30), 3));
        // The margin is added to the params after they are built. A 15 top margin plus a 30 height
        // places the flag in the middle of the 60-high row.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) im.getLayoutParams();
        lp.setMargins(0, eMobiles.pxFromDp(context, 15), 0, 0);
        im.setLayoutParams(lp);

        //adding in the view
        view.addView(im);

        //country name text
        TextView tx = new TextView(context);
        tx.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                eMobiles.pxFromDp(context, 60), 1));
        tx.setTextSize(eMobiles.pxFromDp(context, 6));
        tx.setGravity(Gravity.CENTER);
        tx.setTypeface(tx.getTypeface(), Typeface.BOLD);
        tx.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        tx.setTextColor(Color.BLACK);

        //adding in the view
        view.addView(tx);

        //return new holder with all elemennts
        return new ViewHolder(view, im, tx);
    }

    //Setting elements
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        //setting flag
        eMobiles.setImage(context, arrayList.get(position).imageStr, holder.imageView);

        //setting country name and code inside text
        String countryName = arrayList.get(position).name + " +" + arrayList.get(position).code;
        Spannable spanText = new SpannableString(countryName);
        // The span starts just after the space and ends at the end of the text, so only the
        // "+code" part is grey. For Poland, the name length 15 gives a span from 16 to 19, which
        // covers "+48".
        spanText.setSpan(
                new ForegroundColorSpan(Color.GRAY),
                arrayList.get(position).name.length() + 1,
                arrayList.get(position).name.length() + 1 + arrayList.get(position).code.length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.textView.setText(spanText, TextView.BufferType.SPANNABLE);

        //setting click listners
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the position captured when this row was bound.
                onItemClickListener.onClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return arrayList.size();
    }

    //holder to change some element in the view
    public class ViewHolder extends RecyclerView.ViewHolder {
        View view;
        ImageView imageView;
        TextView textView;
        public ViewHolder(View view, ImageView im, TextView tx) {
            super(view);
            this.view = view;
            this.imageView = im;
            this.textView = tx;
        }
    }

    //click listener
    public interface OnItemClickListener {
        void onClick(int pos);
    }
}
