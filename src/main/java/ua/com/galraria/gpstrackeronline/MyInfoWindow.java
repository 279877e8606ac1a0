/*
 * Popup for the user's own MySelf marker. onOpen stores the marker, sets its info-shown flag and
 * fills the layout with provider, accuracy, coordinates, speed and address; onClose clears that
 * flag. The watch checkbox flips the marker's watched state. The renew button starts a GetAddress
 * reverse-geocode that writes its text back to the marker and to the address view. The getAddress
 * field holds the running task and is reset to null when it finishes or is cancelled, so only one
 * lookup runs at a time.
 */
package ua.com.galraria.gpstrackeronline;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.MapView;

public class MyInfoWindow extends InfoWindow {

	private Context context = AppContextProvider.getContext();
	private MySelf v;
	private GetAddress getAddress;

	public MyInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
	}

	@Override
	public void onClose() {
		// v is assigned only in onOpen, so this assumes the window was opened before it is closed.
		v.setInfoShow(false);
	}

	@Override
	public void onOpen(Object item) {
		v = (MySelf) item;
		v.setInfoShow(true);

		final TextView provider = (TextView) mView.findViewById(R.id.provider_d);
		final TextView accuracy = (TextView) mView.findViewById(R.id.accuracy_d);
		final TextView longitude = (TextView) mView.findViewById(R.id.longitude_d);
		final TextView latitude = (TextView) mView.findViewById(R.id.latitude_d);
		final TextView speed = (TextView) mView.findViewById(R.id.speed_d);
		final TextView address = (TextView) mView.findViewById(R.id.address_d);

		final ImageButton closeWindowButton = (ImageButton) mView.findViewById(R.id.closeMyWindow);
		final ImageButton renewAddressButton = (ImageButton) mView.findViewById(R.id.renewMyAddress);
		renewAddressButton.setVisibility(View.VISIBLE);
		renewAddressButton.setEnabled(true);
		closeWindowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				close();
			}
		});
		final CheckBox watch = (CheckBox) mView.findViewById(R.id.watchBox);
		watch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Here v is the field, the marker, because this listener's parameter is named
				// view.
				if (v.isWatched()) {
					v.setIsWatched(false);
				} else {
					v.setIsWatched(true);
				}
			}
		});

		String providerD = v.getProvider();
		// Provider must be non-null, because a switch on a null String throws; "network" and "gps"
		// get localized labels and any other value is shown as is.
		switch (providerD) {
			case "network":
				provider.setText(context.getString(R.string.prov_net));
				break;
			case "gps":
				provider.setText(context.getString(R.string.prov_gps));
				break;
			default:
				provider.setText(providerD);
				break;
		}

		// Accuracy and speed are rounded to whole numbers, so 12.6 shows as "13"; coordinates keep
		// seven decimals.
		accuracy.setText(String.format("%.0f %s", v.getAccuracy(), context.getString(R.string.meters)));
		longitude.setText(String.format("%.7f", v.getPosition().getLongitude()));
		latitude.setText(String.format("%.7f", v.getPosition().getLatitude()));
		speed.setText(String.format("%.0f %s", v.getSpeed(), context.getString(R.string.vehicle_speed_m)));

		// Null address means not yet fetched (grey text), an empty string means the lookup failed
		// (red error), and anything else is shown in black; GetAddress.onPostExecute applies the
		// same three cases.
		if (v.getAddress() != null) {
			if (!v.getAddress().equals("")) {
				address.setTextColor(Color.BLACK);
				address.setText(v.getAddress());
			} else {
				address.setTextColor(Color.RED);
				address.setText(R.string.load_error);
			}
		} else {
			address.setTextColor(Color.LTGRAY);
			address.setText(R.string.getting_address);
		}

		renewAddressButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is hidden and disabled while loading and comes back only the next
				// time onOpen runs.
				renewAddressButton.setVisibility(View.INVISIBLE);
				renewAddressButton.setEnabled(false);
				address.setTextColor(Color.LTGRAY);
				address.setText(R.string.loading_data);

				// A lookup already running is not restarted. The parameter v shadows the field
				// here, hence MyInfoWindow.this.v.
				if (getAddress == null) {
					getAddress = new GetAddress(address);
					getAddress.executeOnExecutor(DNS.THREAD_POOL_EXECUTOR, MyInfoWindow.this.v);
				}
			}
		});

		if (v.isWatched()) {
			watch.setChecked(true);
		} else {
			watch.setChecked(false);
		}
	}

	/**
	 * Runs the inherited background geocode, then on completion stores the result on the marker
	 * and redraws the given view.
	 */
	private class GetAddress extends NominatimRequest {

		private TextView addressView;

		public GetAddress(TextView addressView) {
			this.addressView = addressView;
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			getAddress = null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Clearing the field first lets the renew button start a new lookup.
			getAddress = null;
			v.setAddress(result);
			if (v.getAddress() != null) {
				if (!v.getAddress().equals("")) {
					this.addressView.setTextColor(Color.BLACK);
					this.addressView.setText(v.getAddress());
				} else {
					this.addressView.setTextColor(Color.RED);
					this.addressView.setText(R.string.load_error);
				}
			} else {
				this.addressView.setTextColor(Color.LTGRAY);
				this.addressView.setText(R.string.getting_address);
			}
		}
	}
}
