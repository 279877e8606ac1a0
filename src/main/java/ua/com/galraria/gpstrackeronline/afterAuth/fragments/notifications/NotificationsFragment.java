/*
 * Shows the user's notifications as a paged list loaded from the server, narrowed by values picked
 * in a filter window that sits hidden over the list. onCreateView sets up storage and the request
 * helper, then configDesign wires the views and adds the filter. Loading starts only when the
 * filter calls filterInitialized, which wires the filter's confirm button and calls init.
 * getNotification posts the shared page number and the filter's confirmed values, and onResponse
 * uses the reply to set the page buttons and title and to fill the list. The back and next buttons
 * move page, and confirming the filter resets it to 1.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.adapters.NotificationsAdapterList;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.protocols.NotificationsFilterInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notifications.windows.NotificationsFilter;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class NotificationsFragment extends Fragment implements my_api.OnRequestString, NotificationsFilterInitialized {
    public Context context;
    public View rootView;
    public RecyclerView recyclerView;
    public NotificationsAdapterList listAdapter;
    public my_api my_api = new my_api();
    public my_db my_db = new my_db();
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Rows of the latest reply, which updateRecycle passes to the adapter.
     */
    JSONArray jsonArray;


    /**
     * Page sent with every request, starting at 1.
     */
    private Integer page = 1;
    private Integer sn = -1;
    private String type = "";


    /**
     * Only its conf* values are sent; the plain type, sn, sDate and eDate values are copied into
     * them only when the user confirms.
     */
    public NotificationsFilter filter = new NotificationsFilter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notifications, null);
        context = rootView.getContext();
        my_db.init(context);
        my_api.init(context);
        // Registers this fragment for replies, so that onResponse and onErrorResponse receive the
        // results of my_api.send.
        my_api.ListenerOnRequestString(this);
        configDesign();
        return rootView;
    }

    /**
     * On the first reply this creates the adapter over jsonArray and attaches it; later replies
     * reuse that adapter and replace its array.
     */
    void updateRecycle() {
        if (listAdapter == null) {
            listAdapter = new NotificationsAdapterList(context, jsonArray);
            recyclerView.setAdapter(listAdapter);
        } else {
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = jsonArray;
        }
    }

    /**
     * Turns on the indicator and loads the current page. Without a network it shows a message and
     * calls itself again after 3 seconds, while the screen is still open, instead of loading; the
     * indicator is turned off meanwhile so that the screen can be left.
     */
    void init() {
        AfterAuthController.controller.indicator(true);
        //проверим доступ в интернет
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)) {
            Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            // One retry fires after 3000 ms; onTick does nothing, so the 1000 ms interval has no
            // effect.
            new CountDownTimer(3000, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    if (isAdded()) init();
                }
            }.start();
            AfterAuthController.controller.indicator(false);
            return;
        }
        getNotification();
    }

    /**
     * Sends the list request for the current page with the filter's applied sn, type and date
     * values. The reply arrives in onResponse.
     */
    void getNotification() {
        AfterAuthController.controller.indicator(true);
        // key_api and the stored token go out with every request, and the page and filter values
        // are read fresh on each call.
        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("page", page.toString());
        my_api.add_post_param("sn", filter.confSn);
        my_api.add_post_param("type", filter.confType);
        my_api.add_post_param("sdate", filter.confSDate);
        my_api.add_post_param("edate", filter.confEDate);

        my_api.send(GlobalVar.e_api_msg_list, "str");
    }

    void configDesign() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.NotificationRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // listAdapter is still null at this point; the first reply creates it in updateRecycle.
        recyclerView.setAdapter(listAdapter);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.NotificationSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads the same page with the same confirmed filter; onResponse
                // or onErrorResponse stops the spinner.
                getNotification();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(R.color.mainColor, android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark, android.R.color.holo_blue_dark);


        // Fragment transactions run later than commit, so the callback set on the next line is in
        // place before the filter builds its views.
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().add(R.id.NotificationFrameLayout, filter).commit();
        filter.filterInitialized = this;
        AfterAuthController.controller.getSupportFragmentManager().beginTransaction().hide(filter).commit();

        rootView.findViewById(R.id.NotificationMenuBut).setOnClickListener(new View.OnClickListener() {public void onClick(View view) {AfterAuthController.controller.menu.show();}});
        rootView.findViewById(R.id.NotificationFilterBut).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                filter.show();
            }
        });

        rootView.findViewById(R.id.NotificationBackPageBut).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The page stays at 1 or above: the button is clickable before the first reply and
                // can be tapped again before the next one comes.
                if (page > 1) {
                    page--;
                    getNotification();
                }
            }
        });

        rootView.findViewById(R.id.NotificationNextPageBut).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // There is no upper bound here; configPage makes this button unclickable once the
                // last page is shown.
                page++;
                getNotification();
            }
        });
    }

    /**
     * Page numbers start at 1. Example: totalRows 45 and limit 20 give lastPage 2.25; on page 2
     * next stays active because 2 < 2.25, on page 3 it is disabled, and the title reads "of 3".
     */
    private void configPage(Integer page, Integer totalRows, Integer limit) {
        ImageView backBut = (ImageView) rootView.findViewById(R.id.NotificationBackPageBut);
        ImageView nextBut = (ImageView) rootView.findViewById(R.id.NotificationNextPageBut);
        TextView title = (TextView) rootView.findViewById(R.id.NotificationPageTitle);

        // Float division lets a partly filled last page count as a page once it is rounded up
        // below.
        Float lastPage = new Float(totalRows) / new Float(limit);

        if (page > 1) {
            backBut.setClickable(true);
            backBut.setColorFilter(getResources().getColor(R.color.mainColor));
        } else {
            backBut.setClickable(false);
            backBut.setColorFilter(Color.BLACK);
        }
        if (new Float(page) < lastPage) {
            nextBut.setClickable(true);
            nextBut.setColorFilter(getResources().getColor(R.color.mainColor));
        } else {
            nextBut.setClickable(false);
            nextBut.setColorFilter(Color.BLACK);
        }
        String myLastPage = (int) Math.ceil(lastPage) + "";
        // With no rows, lastPage is 0, so the title shows "of 1" instead of "of 0".
        if (myLastPage.equals("0")) {
            myLastPage = "1";
        }
        title.setText(getString(R.string.page) + " " + page + " " + getString(R.string.of) + " " + myLastPage);
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);
        swipeRefreshLayout.setRefreshing(false);
        // A reply that comes after the screen was left goes no further: its views are gone.
        if (!isAdded()) {
            return;
        }
        try {
            // The reply must hold result.rows, result.total_rows and result.params.page/limit; a
            // missing key throws JSONException, which is only logged, so the list and page
            // controls keep their old state.
            JSONObject result = response.getJSONObject("result");
            jsonArray = result.getJSONArray("rows");

            // An empty result still updates the page controls and the list, which then shows
            // nothing.
            if (jsonArray.length() == 0) {
                Toast.showMsg(getContext(), getString(R.string.noDataWithThisParam));
            }

            // Настройка страниц
            configPage(result.getJSONObject("params").getInt("page"), result.getInt("total_rows"), result.getJSONObject("params").getInt("limit"));
            // The page controls above use the page the server echoes in params, not the local
            // field, and they are set before the rows are shown.
            updateRecycle();

            if (jsonArray.length() > 0) {
                // Scrolling back to the top only when there are rows avoids scrolling an empty
                // list.
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed request stops the indicator and the refresh spinner, as a reply does.
     */
    @Override
    public void onErrorResponse() {
        AfterAuthController.controller.indicator(false);
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void filterInitialized() {
        // Runs once the filter's rootView exists, so its confirm button can be found here.
        filter.rootView.findViewById(R.id.NotificationFilterConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copying the pending choices into the conf* fields makes them the values that
                // getNotification sends.
                filter.confType = filter.type;
                filter.confSn = filter.sn;
                filter.confSDate = filter.sDate;
                filter.confEDate = filter.eDate;
                filter.hide();
                // A new filter can leave fewer pages, so loading starts again from page 1.
                page = 1;
                getNotification();
            }
        });

        // The first load waits until here, so its request already carries the filter's conf*
        // values.
        init();
    }
}
