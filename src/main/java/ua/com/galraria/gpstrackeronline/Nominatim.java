/*
 * Reverse geocoder that points the bonuspack Nominatim geocoder at a fixed service and asks
 * reverse.php for a JSON result in the locale's language. Gson parses the response, the inherited
 * buildAndroidAddress turns it into an Address, and the method returns it as a one-element list.
 * An empty response or malformed JSON is turned into an IOException.
 */
package ua.com.galraria.gpstrackeronline;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.osmdroid.bonuspack.location.GeocoderNominatim;
import org.osmdroid.bonuspack.utils.BonusPackHelper;

public class Nominatim extends GeocoderNominatim {
	public static final String SERVICE_URL = "http://tracker-service.example/nominatim/";

	public Nominatim(Context context, Locale locale) {
		super(context, locale, null);
		mLocale = locale;
		setOptions(false);
		setService(SERVICE_URL);
	}

	@Override
	public List<Address> getFromLocation(double latitude, double longitude, int maxResults)
			throws IOException {
		//TODO: handle maxResults
		String url = mServiceUrl + "reverse.php?format=json"
				+ "&accept-language=" + mLocale.getLanguage()
				+ "&lat=" + latitude + "&lon=" + longitude;

		Log.d(BonusPackHelper.LOG_TAG, "GeocoderNominatim::getFromLocation:" + url);
		// The URL carries no limit, so maxResults has no effect and a success always yields
		// exactly one Address.
		String result = BonusPackHelper.requestStringFromUrl(url);
		// A null body becomes an IOException, which NominatimRequest turns into an empty address
		// string.
		if (result == null)
			throw new IOException();
		try {
			JsonParser parser = new JsonParser();
			JsonElement json = parser.parse(result);
			JsonObject jResult = json.getAsJsonObject();
			Address gAddress = buildAndroidAddress(jResult);
			ArrayList<Address> list = new ArrayList<>(1);
			list.add(gAddress);

			return list;
		} catch (JsonSyntaxException e) {
			// Syntax errors are rethrown as a plain IOException, so callers handle them like a
			// network failure.
			throw new IOException();
		}
	}
}
