/*
 * Fills a grid from a JSONArray of icon names. Each cell shows the name and loads the image at
 * GlobalVar.domain + "media/map_icons/" + name + ".png" through the app's single Picasso instance.
 * The cell whose index equals selectedIcon gets the main color, every other cell white. A click
 * stores its index in selectedIcon and passes the name to protocol.iconClicked.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersIconRowClicked;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.PicassoCache;

/**
 * Grid of the map icons, each an icon name. The chosen cell is highlighted; its index is what the
 * tracker requests send.
 */
public class TrackersIconAdapter extends RecyclerView.Adapter<TrackersIconAdapter.ViewHolder> {

    Context context;
    public JSONArray jsonArray;
    /**
     * An index into jsonArray; 0 highlights the first cell before any click, and a value outside
     * the array highlights none.
     */
    public int selectedIcon = 0;
    /**
     * Not set by the constructor; it must be assigned before any cell is clicked.
     */
    public TrackersIconRowClicked protocol;

    public TrackersIconAdapter(Context context, JSONArray jsonArray) {
        this.context = context;
        this.jsonArray = jsonArray;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout background;
        ImageView image;
        TextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            background = itemView.findViewById(R.id.TrackersIconLineBack);
            image = itemView.findViewById(R.id.TrackersIconLineImage);
            title = itemView.findViewById(R.id.TrackersIconLineTitle);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.trackers_icon_line, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Both branches set a color because holders are recycled; without the white branch a
        // reused cell would keep an earlier highlight.
        if (selectedIcon == position) {
            holder.background.setBackgroundColor(context.getColor(R.color.mainColor));
        } else {
            holder.background.setBackgroundColor(context.getColor(R.color.white));
        }

        try {
            final String name = jsonArray.getString(position);
            holder.title.setText(name);
            // With name "car" this loads domain + "media/map_icons/car.png"; the path is joined
            // with no separator, so domain has to end in a slash.
            PicassoCache.getPicassoInstance(context).load(GlobalVar.domain + "media/map_icons/" + name + ".png")
                    .into(holder.image);

            holder.background.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the field changes here; nothing in this adapter notifies the
                    // RecyclerView, so the highlight moves once rows are bound again.
                    selectedIcon = position;
                    protocol.iconClicked(name);
                }
            });
        } catch (JSONException e) {
            // When the name cannot be read, no listener is set on this bind, so a recycled cell
            // keeps the listener from its earlier position.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return jsonArray.length();
    }
}
