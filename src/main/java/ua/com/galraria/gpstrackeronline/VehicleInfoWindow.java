/*
 * Fills a reused info window layout with a vehicle's details each time it opens, and keeps the
 * vehicle's infoShow flag in step with opening and closing. onOpen binds the window to the vehicle
 * in v, wires the close, watch and renew-address controls, and shows name, fuel, status, time,
 * satellites, device and address. The address lookup runs as a GetAddress task that saves v when
 * it is created and compares against it when it finishes, since the window may show another
 * vehicle by then.
 */
package ua.com.galraria.gpstrackeronline;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class VehicleInfoWindow extends InfoWindow {
    /**
     * Vehicle now shown. onOpen replaces it, and the click handlers and GetAddress read it.
     */
    private Vehicle v;
    /**
     * Running address lookup or null. The task clears it itself.
     */
    private GetAddress getAddress;
    private Context context = AppContextProvider.getContext();

    public VehicleInfoWindow(int layoutResId, MapView mapView) {
        super(layoutResId, mapView);
    }

    /**
     * Only clears the flag; v keeps pointing at the last vehicle shown.
     */
    @Override
    public void onClose() {
        v.setInfoShown(false);
    }

    /**
     * Rebinds every view and listener on each open, because one window instance serves all
     * vehicles. The renew button is shown and enabled again here after an earlier click hid it.
     */
    @Override
    public void onOpen(Object item) {
        v = (Vehicle) item;
        v.setInfoShown(true);
        final TextView vehicleName = (TextView) mView
                .findViewById(R.id.name_d);
        final TextView vehicleStatus = (TextView) mView
                .findViewById(R.id.status_d);
        final TextView vehicleFuelD = (TextView) mView.findViewById(R.id.fuel_d);
        final TextView vehicleStatusTime = (TextView) mView
                .findViewById(R.id.status_time_d);
        final TextView vehicleSatellites = (TextView) mView
                .findViewById(R.id.sats_d);
        final TextView vehicleDevice = (TextView) mView
                .findViewById(R.id.dev_d);
        final TextView vehicleAddress = (TextView) mView
                .findViewById(R.id.address_d);
        final ImageButton renewAddressButton = (ImageButton) mView
                .findViewById(R.id.renewAddress);
        renewAddressButton.setVisibility(View.VISIBLE);
        renewAddressButton.setEnabled(true);
        ImageButton closeWindowButton = (ImageButton) mView
                .findViewById(R.id.closeWindow);
        closeWindowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        CheckBox watch = (CheckBox) mView.findViewById(R.id.watchBox);
        // Unwatching restores the status icon with the same choice as initMarker: green for move,
        // gray for Offline, blue otherwise. Watching pans to the vehicle and sets the yellow icon.
        // Both redraw the map and the list.
        watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (v.isWatched()) {
                    v.setIsWatched(false);
                    switch (v.status) {
                        case "move":
                            //noinspection deprecation
                            v.setIcon(context.getResources().getDrawable(R.drawable.car_green));
                            break;
                        case "Offline":
                            //noinspection deprecation
                            v.setIcon(context.getResources().getDrawable(R.drawable.car_gray));
                            break;
                        default:
                            //noinspection deprecation
                            v.setIcon(context.getResources().getDrawable(R.drawable.car_blue));
                            break;
                    }
                    MapActivity.invalidateMapAndList();

                } else {
                    v.setIsWatched(true);
                    MapActivity.map.getController().animateTo(v.getPosition());
                    //noinspection deprecation
                    v.setIcon(context.getResources().getDrawable(R.drawable.car_yellow));
                    MapActivity.invalidateMapAndList();
                }
            }
        });
        vehicleName.setText(v.getName());
        // Fuel text appears only for GT06N, matching where initMarker sets it. Other devices show
        // a gray not-available text.
        if (v.getDevice().equals("GT06N")) {
            vehicleFuelD.setTextColor(Color.GREEN);
            vehicleFuelD.setText(v.getFuel());
        } else {
            vehicleFuelD.setTextColor(Color.LTGRAY);
            vehicleFuelD.setText(context.getString(R.string.not_available));
        }
        // Only "park" shows as parked. Every status other than park and move, Offline included,
        // shows as offline, with the colors initMarker uses.
        switch (v.getStatus()) {
            case "park":
                vehicleStatus.setTextColor(Color.BLUE);
                vehicleStatus.setText(context.getString(R.string.vehicle_status_park));
                break;
            case "move":
                vehicleStatus.setTextColor(Color.RED);
                vehicleStatus.setText(context.getString(R.string.vehicle_status_move));
                break;
            default:
                vehicleStatus.setTextColor(Color.GRAY);
                vehicleStatus.setText(context.getString(R.string.vehicle_status_offline));
                break;
        }
        vehicleStatusTime.setText(v.getTimeString());
        vehicleSatellites.setText(String.valueOf(v.getSatellites()));
        vehicleDevice.setText(v.getDevice());
        // The address has three states: null means not fetched yet, an empty string means the
        // lookup failed, and anything else is the address.
        if (v.getAddress() != null) {
            if (!v.getAddress().equals("")) {
                vehicleAddress.setTextColor(Color.BLACK);
                vehicleAddress.setText(v.getAddress());
            } else {
                vehicleAddress.setTextColor(Color.RED);
                vehicleAddress.setText(R.string.load_error);
            }
        } else {
            vehicleAddress.setTextColor(Color.LTGRAY);
            vehicleAddress.setText(R.string.getting_address);
        }
        // Hides and disables the button after a click, so it stays unusable until the window opens
        // again.
        renewAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                renewAddressButton.setVisibility(View.INVISIBLE);
                renewAddressButton.setEnabled(false);
                vehicleAddress.setTextColor(Color.LTGRAY);
                vehicleAddress.setText(R.string.loading_data);
                if (getAddress == null) {
                    getAddress = new GetAddress(vehicleAddress);
                    getAddress.executeOnExecutor(DNS.THREAD_POOL_EXECUTOR, new Marker[]{v});
                }
            }
        });
        // Sets the checkbox from the vehicle's flag, since the view is reused from the last
        // vehicle shown.
        if (v.isWatched()) {
            watch.setChecked(true);
        } else {
            watch.setChecked(false);
        }
    }

    /**
     * Looks up the address for the marker and stores it on the vehicle captured at creation,
     * showing it in the TextView captured then while the window still shows that vehicle.
     */
    private class GetAddress extends NominatimRequest {
        private TextView addressView;
        private Vehicle vehicle;

        public GetAddress(TextView addressView) {
            this.addressView = addressView;
            this.vehicle = v;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getAddress = null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            getAddress = null;
        }

        /**
         * Stores the result on the saved vehicle even when the window has moved on, so it shows
         * the next time that vehicle's window opens.
         */
        @Override
        protected void onPostExecute(String result) {
            vehicle.setAddress(result);
            if (vehicle != v) {
                return;
            }
            if (v.getAddress() != null) {
                if (!v.getAddress().equals("")) {
                    addressView.setTextColor(Color.BLACK);
                    addressView.setText(v.getAddress());
                } else {
                    addressView.setTextColor(Color.RED);
                    addressView.setText(R.string.load_error);
                }
            } else {
                addressView.setTextColor(Color.LTGRAY);
                addressView.setText(R.string.getting_address);
            }
        }

    }
}
