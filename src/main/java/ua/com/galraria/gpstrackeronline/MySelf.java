/*
 * Map marker for the device's own position, anchored at its centre. It holds the speed, provider,
 * accuracy, address and the info-shown and watched flags that MyInfoWindow reads and sets. Setting
 * it watched first unwatches any watched Vehicle in DNS.vehicles.
 */
package ua.com.galraria.gpstrackeronline;

import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.views.MapView;

public class MySelf extends Marker {

	private float speed;
	private boolean infoShow = false;
	private boolean isWatched = false;
	private String provider;
	private float accuracy;
	private String address;

	public MySelf(MapView mapView) {
		super(mapView);
		setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER);
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public float getSpeed() {
		return speed;
	}

	public void setSpeed(float speed) {
		// Stores 3.6 times the argument, so 10 becomes 36; getSpeed returns the scaled value.
		this.speed = speed * 3.6f;
	}

	public boolean isInfoShow() {
		return infoShow;
	}

	public void setInfoShow(boolean infoShow) {
		this.infoShow = infoShow;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(float accuracy) {
		this.accuracy = accuracy;
	}

	public boolean isWatched() {
		return isWatched;
	}

	public void setIsWatched(boolean isWatched) {
		// Only a true value clears the other watches; each vehicle that loses its watch and has
		// its info window open is reopened through MapActivity.
		if (isWatched && DNS.vehicles != null) {
			for (Vehicle v : DNS.vehicles) {
				if (v.isWatched()) {
					v.setIsWatched(false);

					if (v.isInfoShow()) {
						MapActivity.reopenInfoWindow(v);
					}
				}
			}
		}

		this.isWatched = isWatched;
	}
}
