/*
 * Binds a list of Vehicle objects to rows of a list view, one row per vehicle. getView reuses or
 * inflates the vehicle_list layout, then fills in the vehicle name, a status label in the
 * vehicle's own colour, and a second line showing time or speed. It also highlights the chosen
 * vehicle's background and shows an icon for the watch or command state. getItem, getItemId and
 * getView all index the same list that was handed to ArrayAdapter, so positions agree everywhere.
 */
package ua.com.galraria.gpstrackeronline;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class VehicleListAdapter extends ArrayAdapter<Vehicle> {
    private List<Vehicle> veh;
    private Context context;

    public VehicleListAdapter(Context context, List<Vehicle> vehList) {
        // The list goes to the superclass as well, so the row count ArrayAdapter reports matches
        // the positions looked up in veh below.
        super(context, R.layout.vehicle_list, vehList);
        this.context = context;
        this.veh = vehList;
    }

    @Override
    public Vehicle getItem(int position) {
        // Reads straight from the held list rather than through the superclass.
        return veh.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the vehicle's hashCode, so it stays stable only as long as that hashCode
        // does.
        return veh.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView vehName;
        TextView vehStat;
        TextView vehStatInfo;
        LinearLayout vehListLayout;
        ImageView cmdStatus;
        LayoutInflater inf = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row keeps whatever text, colours and icon it had before, which is why every
        // field below is set again on each call.
        if (convertView == null)
            convertView = inf.inflate(R.layout.vehicle_list, parent, false);
        cmdStatus = (ImageView) convertView.findViewById(R.id.cmdStatus);
        vehName = (TextView) convertView.findViewById(R.id.vehName);
        vehStat = (TextView) convertView.findViewById(R.id.vehStat);
        vehStatInfo = (TextView) convertView.findViewById(R.id.vehStatInfo);
        vehListLayout = (LinearLayout) convertView.findViewById(R.id.vehListItem);
        // The status label takes the vehicle's colour whatever the status, while the info line is
        // always dark grey.
        vehStat.setTextColor(veh.get(position).getColor());
        vehStatInfo.setTextColor(Color.DKGRAY);
        vehName.setText(veh.get(position).getName());
        // Устанавливаем статус ТС и кол-во времени.
        if (veh.get(position).getStatus().equals("park")) {
            vehStat.setText(context.getString(R.string.vehicle_status_park));
            vehStatInfo.setText(veh.get(position).getTimeString());
        } else if (veh.get(position).getStatus().equals("move")) {
            vehStat.setText(context.getString(R.string.vehicle_status_move));
            // For a speed of 45 the line reads "45" followed by the unit string, joined by a
            // space.
            vehStatInfo.setText(String.format("%s %s", veh.get(position).getSpeed(), context.getString(R.string.vehicle_speed_m)));
        } else {
            // Any status other than "park" or "move" falls here and is shown as offline, with the
            // time string.
            vehStat.setText(context.getString(R.string.vehicle_status_offline));
            vehStatInfo.setText(veh.get(position).getTimeString());
        }
        // Выделяем цветом выбранное ТС
        if (veh.get(position).isChosen())
            vehListLayout.setBackgroundColor(Color.parseColor("#DCEDC8"));
        else
            vehListLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Если API >= 21, тогда получаем иконку с замещением темы
        if (Build.VERSION.SDK_INT >= 21) {
            // A watched vehicle shows the eye icon, and its command status is not consulted.
            if (veh.get(position).isWatched()) {
                cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.eye, null));
                cmdStatus.setVisibility(View.VISIBLE);
            } else
                switch (veh.get(position).cmdStatus) {
                    // The command status codes -1, 1 and 2 select the fail, ok and count icons,
                    // while 0 hides the icon but keeps its space in the layout.
                    case -1:
                        cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.fail, null));
                        cmdStatus.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        cmdStatus.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ok, null));
                        cmdStatus.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.count, null));
                        cmdStatus.setVisibility(View.VISIBLE);
                        break;
                }
        } else {
            // Same logic as the branch above, using the one-argument getDrawable that is available
            // before API 21.
            if (veh.get(position).isWatched()) {
                cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.eye));
                cmdStatus.setVisibility(View.VISIBLE);
            } else
                switch (veh.get(position).cmdStatus) {
                    case -1:
                        cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.fail));
                        cmdStatus.setVisibility(View.VISIBLE);
                        break;
                    case 0:
                        cmdStatus.setVisibility(View.INVISIBLE);
                        break;
                    case 1:
                        cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.ok));
                        cmdStatus.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        cmdStatus.setImageDrawable(context.getResources().getDrawable(R.drawable.count));
                        cmdStatus.setVisibility(View.VISIBLE);
                        break;
                }
        }
        // The same row view that was filled in is returned, whether it was recycled or newly
        // inflated.
        return convertView;
    }
}
