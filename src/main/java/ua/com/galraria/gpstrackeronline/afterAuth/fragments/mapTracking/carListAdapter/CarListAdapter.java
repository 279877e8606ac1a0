/*
 * Lists tracked vehicles from GpsMapPoint markers, showing a title and a coloured status per row.
 * It forwards taps and long presses, with the marker's serial, to a CarListAdapterClicked
 * listener. Each marker's panel list gives the row text: index 0 is the title, index 2 the status
 * and index 3 the status colour string. markers is read live at bind and click time, so replacing
 * its contents changes what later clicks report.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.carListAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.CarListAdapterClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.mapPoint.GpsMapPoint;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.ViewHolder> {

    Context context;
    my_db my_db = new my_db();
    public ArrayList<GpsMapPoint> markers;
    public CarListAdapterClicked onClickSearch;

    public CarListAdapter(Context context, ArrayList<GpsMapPoint> markers) {
        this.context = context;
        // Initialised with the adapter's context when the adapter is created.
        my_db.init(context);
        this.markers = markers;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.car_list_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is captured at bind time, but the marker is looked up at click
                // time, so the serial sent is whatever sits at that index now.
                onClickSearch.rowClicked(markers.get(position).sn);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onClickSearch.rowLongClicked(markers.get(position).sn);
                // Returning true consumes the long press, so a plain click is not also delivered
                // for the same touch.
                return true;
            }
        });
        holder.title.setText(markers.get(position).panel.get(0));
        // An empty status shows the localized no-data text in gray and skips index 3. A non-empty
        // status needs a panel with at least four entries, and index 3 must be a colour string
        // that Color.parseColor accepts, such as "#00ff00". Otherwise it throws
        // IllegalArgumentException.
        if (markers.get(position).panel.get(2).equals("")) {
            holder.status.setText(context.getString(R.string.noData));
            holder.status.setTextColor(Color.GRAY);
        } else {
            holder.status.setText(markers.get(position).panel.get(2));
            holder.status.setTextColor(Color.parseColor(markers.get(position).panel.get(3)));
        }

    }

    @Override
    public int getItemCount() {
        return markers.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView title, status;

        public ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.carListTitle);
            status = itemView.findViewById(R.id.carListStatus);
        }
    }

}
