package ua.com.galraria.gpstrackeronline.global;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts the added parameters as form fields to GlobalVar.domain + "?loc=" + endpoint. The reply's
 * JSON object comes back on the main thread as onResponse(json, endpoint); a failed request or a
 * body that is not a JSON object gives onErrorResponse().
 */
public class my_api {
    private static RequestQueue queue;
    private static Context queueContext;

    private OnRequestString listener;
    private Map<String, String> params = new HashMap<>();

    public interface OnRequestString {
        void onResponse(JSONObject response, String uri);

        void onErrorResponse();
    }

    public void init(Context context) {
        Context app = context.getApplicationContext();
        synchronized (my_api.class) {
            if (queue == null || queueContext != app) {
                if (queue != null) {
                    queue.stop();
                }
                queue = Volley.newRequestQueue(app);
                queueContext = app;
            }
        }
    }

    public void ListenerOnRequestString(OnRequestString listener) {
        this.listener = listener;
    }

    public void add_post_param(String key, String value) {
        if (value != null) {
            params.put(key, value);
        }
    }

    /**
     * Sends the parameters added since the last send and starts afresh. The type is always "str":
     * the reply is read as text.
     */
    public void send(final String endpoint, String type) {
        final Map<String, String> sent = params;
        params = new HashMap<>();
        final OnRequestString target = listener;
        StringRequest request = new StringRequest(Request.Method.POST, GlobalVar.domain + "?loc=" + endpoint,
                body -> {
                    JSONObject json;
                    try {
                        json = new JSONObject(body);
                    } catch (JSONException e) {
                        target.onErrorResponse();
                        return;
                    }
                    target.onResponse(json, endpoint);
                },
                error -> target.onErrorResponse()) {
            @Override
            protected Map<String, String> getParams() {
                return sent;
            }
        };
        // A form that changes something is sent once.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        request.setShouldCache(false);
        queue.add(request);
    }
}
