/*
 * Background HTTP POST: the first argument is the URL and the rest form a form-encoded body. Three
 * arguments send login and hashed password; five also send sn and com_pass; six send sn, sdatet
 * and edatet. Any other count sends an empty body. The body of a 2xx reply is returned, read
 * through DNS.readStream; any other status or any exception yields an empty string.
 */
package ua.com.galraria.gpstrackeronline;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class PostRequest extends AsyncTask<String, String, String> {

	private String respStr = "";

	@Override
	protected String doInBackground(String... params) {
		HttpURLConnection con = null;
		String errorResult = "";

		try {
			String conUrl = params[0];
			String urlParameters = "";

			if (params.length == 3) {
				urlParameters =
						"login=" + URLEncoder.encode(params[1], "UTF-8") + "&pass=" + DNS.md5(params[2]);
			} else if (params.length == 5) {
				urlParameters =
						"login=" + URLEncoder.encode(params[1], "UTF-8") + "&pass=" + DNS.md5(params[2]) +
						"&sn=" + URLEncoder.encode(params[3], "UTF-8") +
						"&com_pass=" + URLEncoder.encode(params[4], "UTF-8");
			} else if (params.length == 6) {
				urlParameters =
						"login=" + URLEncoder.encode(params[1], "UTF-8") + "&pass=" + DNS.md5(params[2]) +
						"&sn=" + URLEncoder.encode(params[3], "UTF-8") +
						"&sdatet=" + URLEncoder.encode(params[4], "UTF-8") +
						"&edatet=" + URLEncoder.encode(params[5], "UTF-8");
			}

			URL url = new URL(conUrl);
			con = (HttpURLConnection) url.openConnection();
			// Connect wait is capped at 3 s and reads at 15 s; a timeout throws and lands in the
			// catch, which returns "".
			con.setConnectTimeout(3000);
			con.setReadTimeout(15000);
			con.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			int responseCode = con.getResponseCode();

			// Non-2xx codes leave respStr at its initial empty value.
			if ((responseCode >= 200) && (responseCode < 300)) {
				respStr = DNS.readStream(con.getInputStream());
			}
		} catch (Exception e) {
			return errorResult;
		} finally {
			// Runs on both the success and the exception path, so the connection is always
			// released.
			if (con != null) {
				con.disconnect();
			}
		}

		return respStr;
	}
}
