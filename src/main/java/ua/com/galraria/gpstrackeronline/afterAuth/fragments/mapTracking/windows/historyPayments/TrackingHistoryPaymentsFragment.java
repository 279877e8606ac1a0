/*
 * Shows the user's payment history one server page at a time, with back and next buttons and a
 * detail dialog for each row. onViewStateRestored sets up storage, the API listener and the views,
 * then calls init. init waits for a network connection and then calls historyApi, which posts the
 * current page number. onResponse reads the rows and paging values from the reply. configPage sets
 * button state and the "page X of Y" label from the server's numbers, and updateRecycle shows the
 * rows. A tapped row fills and shows the single reused dialogHistoryRow.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.historyPayments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.adapters.ProfileHistoryAdapters;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileHistoryRowClicked;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class TrackingHistoryPaymentsFragment extends Fragment implements my_api.OnRequestString,ProfileHistoryRowClicked {
    /**
     * A single dialog, built once in allertHistoryRow, whose title and message are replaced on
     * each row tap.
     */
    public AlertDialog dialogHistoryRow;
    public RecyclerView recyclerView;
    public ProfileHistoryAdapters listAdapter;
    /**
     * Rows of the most recently received page.
     */
    public JSONArray array;
    my_db my_db = new my_db();
    my_api my_api = new my_api();
    /**
     * One-based page number sent to the server; the back and next buttons change it before
     * requesting.
     */
    Integer page = 1;
    public View rootView;
    /**
     * Bound to the main looper so that retries of init run on the UI thread; onDestroy clears it.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_history_payments,container,false);
        return rootView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Without the controller nothing is initialised, since historyApi and the indicator depend
        // on it.
        if(AfterAuthController.controller == null){
            return;
        }
        my_db.init(rootView.getContext());
        my_api.init(getContext());
        // Dropping the old adapter makes updateRecycle create a fresh one attached to the newly
        // inflated RecyclerView.
        listAdapter = null;
        my_api.ListenerOnRequestString(this);
        configDesign();
        init();
    }

    void configDesign(){
        recyclerView = rootView.findViewById(R.id.ProfileHistoryRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(listAdapter);
        allertHistoryRow();

        rootView.findViewById(R.id.ProfileHistoryShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.ProfileHistoryClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        // configPage disables this button on page 1 and the next button on the last page. This
        // keeps page inside the range once a response has arrived; until then both stay off.
        rootView.findViewById(R.id.ProfileHistoryBackPageBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page--;
                historyApi();
            }
        });

        rootView.findViewById(R.id.ProfileHistoryNextPageBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page++;
                historyApi();
            }
        });
        rootView.findViewById(R.id.ProfileHistoryBackPageBut).setClickable(false);
        rootView.findViewById(R.id.ProfileHistoryNextPageBut).setClickable(false);
    }

    @Override
    public void onDestroy() {
        Log.e(GlobalVar.TAG,"DeSTROY");
        // Cancels any pending network retry, so init is not called after the fragment is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Without a network connection this retries every 2 s, showing a toast each time, until a
     * connection is available or the fragment is destroyed.
     */
    void init(){
        // No connection: show a toast and try again in 2000 ms, without sending any request.
        if(!GlobalFunc.checkNetworkStatus(getContext())) {
            Toast.showMsg(getContext(),getString(R.string.notAccessToInternet));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            },2000);
            return;
        }
        historyApi();
    }

    void allertHistoryRow(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button only closes the dialog; it has no other effect.
                dialogHistoryRow.dismiss();
            }
        });
        dialogHistoryRow = builder.create();
    }

    void historyApi(){
        AfterAuthController.controller.indicator(true);
        my_api.add_post_param("key_api", GlobalVar.key_api);
        // The page is sent as a decimal string, for example "2".
        my_api.add_post_param("page",page.toString());
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.send(GlobalVar.e_api_user_payments_history,"str");
    }

    public void updateRecycle(){
        // The first response creates the adapter and registers this fragment for row taps; later
        // pages reuse it.
        if(listAdapter == null){
            listAdapter = new ProfileHistoryAdapters(getContext(),array);
            listAdapter.protocol = this;
            recyclerView.setAdapter(listAdapter);
        }else{
            listAdapter.jsonArray = new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = array;
        }
    }

    public void hide(){
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        transaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){
        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        transaction.show(this).commit();
    }

    private void configPage(Integer page, Integer count, Integer limit) {

        // When the fragment is detached there are no resources to read, so the controls are left
        // unchanged.
        if(getActivity() == null){
            return;
        }

        ImageView back = rootView.findViewById(R.id.ProfileHistoryBackPageBut);
        ImageView next = rootView.findViewById(R.id.ProfileHistoryNextPageBut);
        TextView pageId = rootView.findViewById(R.id.ProfileHistoryPageTitle);
        // Float division keeps any partial page. Example: 25 rows with limit 10 gives 2.5.
        Float pageCount = new Float(count) / new Float(limit);

        // Back is enabled from page 2 onward and tinted with the main color; on page 1 it is
        // disabled and black.
        if(page > 1){
            back.setClickable(true);
            back.setColorFilter(getActivity().getResources().getColor(R.color.mainColor));
        }else{
            back.setClickable(false);
            back.setColorFilter(Color.BLACK);
        }

        // With 2.5, next is enabled on pages 1 and 2, because 1 and 2 are below 2.5, and disabled
        // on page 3, the last one.
        if(new Float(page) < pageCount){
            next.setClickable(true);
            next.setColorFilter(getActivity().getResources().getColor(R.color.mainColor));
        }else{
            next.setClickable(false);
            next.setColorFilter(Color.BLACK);
        }

        // Rounding up gives the displayed total, for example ceil(2.5) = 3, so page 3 reads "of
        // 3".
        String countS = "" + (int)Math.ceil(pageCount);
        // Zero rows would give "of 0", so the label shows 1 instead, for example "page 1 of 1".
        if(countS.equals("0")){countS = "1";}
        pageId.setText(getActivity().getResources().getString(R.string.page) + " " + page + " " + getActivity().getResources().getString(R.string.of) + " " + countS);
    }

    @Override
    public void onResponse(JSONObject response, String URI) {
        // Guarded because the controller can be null, which is the same case onViewStateRestored
        // checks for.
        if (AfterAuthController.controller != null) AfterAuthController.controller.indicator(false);

        try {
            // Status 1 marks a failure. A 401 is only logged here; other failures show the
            // server's message and stop.
            if (response.getInt("status") == 1) {
                if (response.getInt("code") == 401) {
                    Log.e(GlobalVar.TAG,response.toString());
                } else {
                    Toast.showMsg(getContext(), response.getString("message"));
                }
                return;
            }
        } catch (JSONException e) {
            // If status or code cannot be read, processing continues and tries to read the result
            // anyway.
            e.printStackTrace();
        }

        try {
            array = response.getJSONObject("result").getJSONArray("rows");
            // The label and buttons use the page and limit echoed by the server, not the local
            // page field.
            configPage(response.getJSONObject("result").getJSONObject("params").getInt("page"),response.getJSONObject("result").getInt("total_rows"),response.getJSONObject("result").getJSONObject("params").getInt("limit"));
            updateRecycle();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Moves a non-empty new page back to its first row.
        if(array.length() != 0) recyclerView.scrollToPosition(0);
    }

    @Override
    public void rowClicked(JSONObject row) {
        try{
            String status;
            // Only "pay" and "success" count as done; any other status value is shown as not done.
            if(row.getString("status").equals("pay") || row.getString("status").equals("success")){
                status = getString(R.string.OKdone);
            }else{
                status = getString(R.string.NOTDone);
            }

            dialogHistoryRow.setTitle(row.getString("description"));
            // Balances and amount are divided by 100 as integers, so any remainder is dropped
            // (12345 becomes 123). The date shows only the text before its first space.
            dialogHistoryRow.setMessage(getString(R.string.status) + ": " + status + System.getProperty("line.separator") +  getString(R.string.balanceBefAfter) + ": " + row.getInt("balance_before")/100 + "" + "/" + row.getInt("balance_after")/100 + " " + getString(R.string.uah) + System.getProperty("line.separator") + getString(R.string.date) + ": " + row.getString("date").split(" ")[0] + System.getProperty("line.separator") + getString(R.string.sum) + ": " + row.getInt("amount")/100 + " " + getString(R.string.uah));
            dialogHistoryRow.show();
            // The message view exists only once the dialog is shown, so it is restyled after
            // show() to allow five wrapped lines.
            TextView textView = dialogHistoryRow.findViewById(android.R.id.message);
            textView.setElegantTextHeight(true);
            textView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            textView.setLines(5);
            textView.setSingleLine(false);
            dialogHistoryRow.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorResponse() {
        // Transport failure: a generic error toast, and the indicator is cleared if the controller
        // exists.
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        if (AfterAuthController.controller != null) AfterAuthController.controller.indicator(false);
    }


}
