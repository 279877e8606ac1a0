/*
 * Background task that reverse-geocodes the first marker's position into a multi-line address
 * string. It returns an empty string when the lookup throws IOException; subclasses such as
 * GetAddress display the result.
 */
package ua.com.galraria.gpstrackeronline;

import android.content.res.Resources;
import android.location.Address;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.List;

import org.osmdroid.bonuspack.overlays.Marker;

public class NominatimRequest extends AsyncTask<Marker, Void, String> {

	Nominatim geocoderNominatim = new Nominatim(AppContextProvider.getContext(),
												Resources.getSystem().getConfiguration().locale);

	@Override
	protected String doInBackground(Marker... params) {
		String address = "";
		try {
			List<Address> addressList = geocoderNominatim.getFromLocation(
					params[0].getPosition().getLatitude(),
					params[0].getPosition().getLongitude(),
					0);
			for (Address addressEntry : addressList) {
				if (addressEntry.getAddressLine(2) != null) {
					address += addressEntry.getAddressLine(2);
				}
				if (addressEntry.getAddressLine(0) != null) {
					String[] tmp = addressEntry.getAddressLine(0).split(" ");

					address += ",\n";
					address += tmp[tmp.length - 1] + "\n";
					for (int i = 0; i < tmp.length - 1; i++) {
						address += tmp[i] + " ";
					}
					address = address.trim();
				}
			}
		} catch (IOException e) {
			return "";
		}
		return address;
	}
}
