/*
 * Shows the user's payment history one page at a time in a list, with back and next buttons.
 * onCreateView builds the list, the shared row dialog and the buttons. init then requests the
 * current page, retrying every two seconds while offline. Each reply stores its rows in array,
 * sets the buttons and page title from the server's page, total_rows and limit, and refreshes the
 * adapter. The first reply also calls toProfileFragment.historyInitialized. The adapter calls
 * rowClicked when a row is tapped, and rowClicked fills and shows the one dialog with that
 * payment's details.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileHistoryInitialized;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileHistoryRowClicked;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileHistoryPaymentsFragment extends Fragment implements my_api.OnRequestString, ProfileHistoryRowClicked{
    my_db my_db = new my_db();
    my_api my_api = new my_api();

    public View rootView;
    /**
     * One-based page number, changed by the back and next buttons and sent as text in each
     * request.
     */
    Integer page = 1;
    /**
     * Makes historyInitialized fire only once per view. configDesign sets it back to true whenever
     * the view is rebuilt.
     */
    Boolean firstStart = true;

    public JSONArray array;
    public RecyclerView recyclerView;
    public ProfileHistoryAdapters listAdapter;
    public AlertDialog dialogHistoryRow;
 public ProfileHistoryInitialized toProfileFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_profile_history_payments, container, false);
        my_db.init(rootView.getContext());
        my_api.init(getContext());
        // Reset so the first reply after a new view creates a fresh adapter for this view's
        // RecyclerView.
        listAdapter = null;
        my_api.ListenerOnRequestString(this);
        configDesign();
        init();

        return rootView;
    }

    void configDesign(){
        recyclerView = (RecyclerView) rootView.findViewById(R.id.ProfileHistoryRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        // listAdapter is null at this point, so the list starts empty until the first reply
        // arrives.
        recyclerView.setAdapter(listAdapter);
        firstStart = true;

        // Creates the dialog before any row can be tapped, since rowClicked reuses it.
        allertHistoryRow();

        rootView.findViewById(R.id.ProfileHistoryShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rootView.findViewById(R.id.ProfileHistoryClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rootView.findViewById(R.id.ProfileHistoryBackPageBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing stops page from going below 1 here. The lower bound depends on
                // configPage making this button unclickable on page 1.
                page -= 1;
                historyApi();
            }
        });
        rootView.findViewById(R.id.ProfileHistoryNextPageBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The upper bound likewise comes from configPage disabling this button on the last
                // page.
                page += 1;
                historyApi();
            }
        });
    }

    @Override
    public void onDestroy() {
        Log.e(GlobalVar.TAG,"DeSTROY");

        super.onDestroy();
    }

    void init(){
        // When offline, this retries every 2 seconds on the main looper until the network is
        // available or the window is gone, with a toast on each failed attempt.
        if (!GlobalFunc.checkNetworkStatus(AfterAuthController.controller)){
            Toast.showMsg(AfterAuthController.controller, getString(R.string.notAccessToInternet));
            // Retry until the network is available
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Stops the retry loop once the fragment is no longer attached.
                    if (isAdded()) {
                        init();
                    }
                }
            }, 2000);

            return;
        }

        historyApi();
    }

    /**
     * A single dialog is reused for every row. Its only button hides it, so it can be shown again.
     */
    void allertHistoryRow(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(getString(R.string.done),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialogHistoryRow.hide();
            }
        });

        dialogHistoryRow = builder.create();
    }

    /**
     * Sends the current page value. Unlike init, this does not check the network first.
     */
    void historyApi(){
        AfterAuthController.controller.indicator(true);

        my_api.add_post_param("key_api", GlobalVar.key_api);
        my_api.add_post_param("page",page.toString());
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));

        my_api.send(GlobalVar.e_api_user_payments_history,"str");
    }

    /**
     * The first call builds the adapter over array, makes this fragment its row-click handler and
     * attaches it. Later calls keep the same adapter: they set an empty array, notify the change,
     * then assign the new array.
     */
    public void updateRecycle(){
        if (listAdapter == null){
            listAdapter = new ProfileHistoryAdapters(getContext(),array);
            listAdapter.protocol = this;
            recyclerView.setAdapter(listAdapter);
            return;
        }

        listAdapter.jsonArray = new JSONArray();
        listAdapter.notifyDataSetChanged();
        listAdapter.jsonArray = array;
    }

    public void hide(){
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        ft.hide(this).commit();

        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show(){
        GlobalFunc.hideKeyboard(getActivity());

        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
        ft.show(this).commit();
    }

    /**
     * pages is total_rows divided by limit as a float. For example, with 25 rows and a limit of
     * 10, pages is 2.5. On page 1, back is disabled and black while next is enabled, since 1 <
     * 2.5. On page 3, next is disabled, since 3 < 2.5 is false. The title reads "3 of 3" because
     * ceil(2.5) is 3.
     */
    private void configPage(Integer page, Integer total_rows, Integer limit){
        ImageView ProfileHistoryBackPageBut = (ImageView) rootView.findViewById(R.id.ProfileHistoryBackPageBut);
        ImageView ProfileHistoryNextPageBut = (ImageView) rootView.findViewById(R.id.ProfileHistoryNextPageBut);
        TextView ProfileHistoryPageTitle = (TextView) rootView.findViewById(R.id.ProfileHistoryPageTitle);

        Float fCount = new Float(total_rows);
        Float fLimit = new Float(limit);
        Float pages = fCount / fLimit;

        if (page > 1){
            ProfileHistoryBackPageBut.setClickable(true);
            ProfileHistoryBackPageBut.setColorFilter(getResources().getColor(R.color.mainColor));
        }
        else {
            ProfileHistoryBackPageBut.setClickable(false);
            ProfileHistoryBackPageBut.setColorFilter(Color.BLACK);
        }

        if (new Float(page) < pages){
            ProfileHistoryNextPageBut.setClickable(true);
            ProfileHistoryNextPageBut.setColorFilter(getResources().getColor(R.color.mainColor));
        }
        else {
            ProfileHistoryNextPageBut.setClickable(false);
            ProfileHistoryNextPageBut.setColorFilter(Color.BLACK);
        }

        // With 0 rows, pages is 0.0 and ceil gives "0". That is shown as 1, so the title reads "1
        // of 1".
        String stringPages = ""+(int)Math.ceil(pages);
        if (stringPages.equals("0")){
            stringPages = "1";
        }

        ProfileHistoryPageTitle.setText(getString(R.string.page)+" "+page+" "+getString(R.string.of)+" "+stringPages);
    }


    /**
     * Status 1 is an error reply. Code 401 is only logged, and other codes show the server's
     * message. If status can't be read, the exception is printed and the reply is parsed as a
     * result.
     */
    @Override
    public void onResponse(JSONObject response, String URI) {
        AfterAuthController.controller.indicator(false);

        try {
            if (response.getInt("status") == 1){
                if (response.getInt("code") == 401)
                    Log.e(GlobalVar.TAG,response.toString());
                else
                    Toast.showMsg(getContext(), response.getString("message"));

                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            // array is replaced before configPage and updateRecycle, both of which read the new
            // page's data.
            array = response.getJSONObject("result").getJSONArray("rows");
            configPage(response.getJSONObject("result").getJSONObject("params").getInt("page"),
                    response.getJSONObject("result").getInt("total_rows"),
                    response.getJSONObject("result").getJSONObject("params").getInt("limit"));

            updateRecycle();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Runs after the first reply that isn't status 1, whether or not the parsing above
        // succeeded.
        if (firstStart){
            firstStart = false;
            toProfileFragment.historyInitialized();
        }

        // Each new page with rows starts at its first row.
        if (array.length() != 0)
            recyclerView.scrollToPosition(0);
    }

    /**
     * A status of "pay" or "success" is shown as done, and any other value as not done. Money
     * fields are divided by 100 with integer division, so fractions are dropped. For example, an
     * amount of 12345 shows as 123. The date shows only the text before its first space.
     */
    @Override
    public void rowClicked(JSONObject json) {
        try {
            String status = "";
            if (json.getString("status").equals("pay") || json.getString("status").equals("success"))
                status = getString(R.string.OKdone);
            else
                status = getString(R.string.NOTDone);

            dialogHistoryRow.setTitle(json.getString("description"));

            dialogHistoryRow.setMessage(
                    getString(R.string.status)+": "+status +
                            System.getProperty("line.separator") +
                            getString(R.string.balanceBefAfter)+": "+(json.getInt("balance_before")/100)+"/"+(json.getInt("balance_after")/100)+" "+getString(R.string.uah) +
                            System.getProperty("line.separator") +
                            getString(R.string.date)+": "+json.getString("date").split(" ")[0] +
                            System.getProperty("line.separator") +
                            getString(R.string.sum)+": "+json.getInt("amount")/100 + " "+getString(R.string.uah));
            dialogHistoryRow.show();

            // The message view and the button are looked up after show(), once the dialog's
            // content has been created. The message is then set to wrap across five lines.
            TextView textView = (TextView) dialogHistoryRow.findViewById(android.R.id.message);
            textView.setElegantTextHeight(true);
            textView.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            textView.setLines(5);
            textView.setSingleLine(false);

            dialogHistoryRow.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the indicator after a failed request. page keeps any change a button made before the
     * request.
     */
    @Override
    public void onErrorResponse() {
        Toast.showMsg(getContext(), getString(R.string.texnicalError));
        AfterAuthController.controller.indicator(false);
    }
}
