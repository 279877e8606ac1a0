/*
 * Shows the user's notes a page at a time, with swipe-to-refresh, back and next buttons, a filter
 * window and a window for viewing or adding a note. onViewStateRestored resets the load flags and
 * the adapter, registers this fragment as my_api's listener and wires the views; configDesign then
 * re-adds the two windows after a short delay. Loading starts only when filterInitialized calls
 * init, which requests a notes page and the social user list. onResponse tells the two replies
 * apart by endpoint, while page, sn and user_id hold the paging and filter state that later
 * requests send.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment;

import static ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController.controller;
import static ua.com.galraria.gpstrackeronline.global.GlobalFunc.checkNetworkStatus;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.e_api_get_social_users;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.e_api_note_list;
import static ua.com.galraria.gpstrackeronline.global.GlobalVar.key_api;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters.NotesAdapterList;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NoteFilterOutput;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesFullNoteOutput;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.NotesListAdapterOutput;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows.FragmentFullNote;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows.FragmentNoteFilter;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class NotesFragment extends Fragment implements my_api.OnRequestString, NotesListAdapterOutput, NotesFullNoteOutput, NoteFilterOutput {

    public Context context;
    public my_api my_api = new my_api();
    public my_db my_db = new my_db();
    public View rootView;
    public NotesAdapterList listAdapter;
    public RecyclerView recyclerView;
    public SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Rows of the last note list reply, which updateRecycle hands to the adapter.
     */
    JSONArray jsonArray;

    /**
     * One-based page sent by getNotes. The paging buttons change it before each request and
     * confirmTapped resets it to 1, but replies never write back to it.
     */
    private Integer page = 1;
    /**
     * The filter's last confirmed tracker and user; a null user_id stands for the logged-in user.
     */
    private String sn = "-1";
    private String user_id;
    private String type = "";
    /**
     * Each flag is set by its own reply and cleared in onViewStateRestored. The indicator is
     * turned off only once both are true.
     */
    private boolean usersTaken = false;
    private boolean notesTaken = false;

    /**
     * Both windows are created once with this fragment and are re-added to NotesFrameLayout each
     * time the view is set up.
     */
    public FragmentFullNote fragmentFullNote = new FragmentFullNote();
    public FragmentNoteFilter noteFilter = new FragmentNoteFilter();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_notes,null);
        return rootView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Cleared so that the indicator waits for both replies of the load that follows.
        usersTaken = false;
        notesTaken = false;

        context = rootView.getContext();

        // Dropping the adapter makes the next notes reply build a fresh one on the recycler that
        // configDesign finds.
        listAdapter = null;
        my_db.init(context);
        my_api.init(context);
        // Replies to every send on this my_api arrive at onResponse or onErrorResponse.
        my_api.ListenerOnRequestString(this);

        configDesign();
    }

    /**
     * The first reply creates the adapter with the rows and attaches it to the recycler. Later
     * replies set an empty array, notify the adapter and then put the new rows in place.
     */
    void updateRecycle() {
        if(listAdapter==null){
            listAdapter = new NotesAdapterList(context,jsonArray,this);
            recyclerView.setAdapter(listAdapter);
            return;
        }
        listAdapter.jsonArray = new JSONArray();
        listAdapter.notifyDataSetChanged();
        listAdapter.jsonArray = jsonArray;
    }

    /**
     * Turns the indicator on. With no network it shows a message and, instead of loading,
     * schedules init again after 3000 ms while the screen is still open, and turns the indicator
     * off so that the screen can be left meanwhile.
     */
    void init()
    {
        controller.indicator(true);
        if( !checkNetworkStatus(controller) )
        {
            Toast.showMsg(controller, getString(R.string.notAccessToInternet));
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                public void run() {
                    if (isAdded()) init();
                }
            }, 3000);
            controller.indicator(false);
            return;
        }
        getNotes();
        getSocialUsers();
    }

    /**
     * Requests the users offered by the filter; onResponse uses the reply to fill the filter's
     * user list.
     */
    void getSocialUsers()
    {
        controller.indicator(true);

        my_api.add_post_param("key_api", key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));

        my_api.send(e_api_get_social_users, "str");
    }

    /**
     * Requests the current page with the filter's confirmed sn and user, at first "-1" and the
     * logged-in user. If user_id is missing from the settings, the JSONException is only logged
     * and the request is still sent.
     */
    void getNotes()
    {
        controller.indicator(true);

        my_api.add_post_param("key_api", key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("page", page.toString());
        my_api.add_post_param("sn", sn);

        try {
            my_api.add_post_param("user_id", user_id != null ? user_id : controller.getUserSetting().getString("user_id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        my_api.send(e_api_note_list, "str");
    }

    void configDesign()
    {

        recyclerView = rootView.findViewById(R.id.NotesRecycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setHasFixedSize(true);
        // listAdapter is null here on a fresh view, so the list stays empty until the first notes
        // reply.
        recyclerView.setAdapter(listAdapter);

        swipeRefreshLayout = rootView.findViewById(R.id.NotesSwipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reloads the current page with the last confirmed filter.
                getNotes();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(
                R.color.mainColor,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark
        );

        reloadFragments();

        rootView.findViewById(R.id.NotesMenuBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { controller.menu.show(); } });
        // configPage decides clickability from the server's page count. Back is clickable before
        // the first reply and can be tapped again before the next one, so it keeps page at 1.
        rootView.findViewById(R.id.NotesBackPageBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { if (page > 1) { page--; getNotes(); } } });
        // Next has no upper bound here; configPage makes it unclickable on the last page the
        // server reports.
        rootView.findViewById(R.id.NotesNextPageBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { page++; getNotes(); } });
        // For a new note, the full-note window is cleared before it is shown.
        rootView.findViewById(R.id.NotesAddButton).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { fragmentFullNote.resetView(); fragmentFullNote.show(); } });
        rootView.findViewById(R.id.filterBut).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { noteFilter.show(); } });

    }

    /**
     * Windows left in the fragment manager by an earlier view are found by looking for
     * fragmentFullNote and are removed, with noteFilter removed alongside it. commit only
     * schedules a transaction, so the same instances are added back 100 ms later.
     */
    public void reloadFragments()
    {
        for(int i = 0; i < controller.getSupportFragmentManager().getFragments().size(); i++)
        {
            if( controller.getSupportFragmentManager().getFragments().get(i) == fragmentFullNote )
            {
                controller.getSupportFragmentManager().beginTransaction().remove( fragmentFullNote ).commit();
                controller.getSupportFragmentManager().beginTransaction().remove( noteFilter ).commit();
            }
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
            public void run() {
                addFragments();
            }
        }, 100);
    }

    /**
     * output is set before each window is added, so the window callbacks reach this fragment. Each
     * window is added and then hidden, so both start invisible.
     */
    void addFragments()
    {
        noteFilter.output = this;
        controller.getSupportFragmentManager().beginTransaction().add(R.id.NotesFrameLayout, noteFilter).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(noteFilter).commit();

        fragmentFullNote.output = this;
        controller.getSupportFragmentManager().beginTransaction().add(R.id.NotesFrameLayout, fragmentFullNote).commit();
        controller.getSupportFragmentManager().beginTransaction().hide(fragmentFullNote).commit();
    }

    /**
     * Enables Back above page 1 and enables Next while the page is below the float quotient
     * totalRows / pageRows. It titles the page with that quotient rounded up. Example: 45 rows at
     * 20 per page gives 2.25, so page 2 has both buttons active and reads "page 2 of 3". With 0
     * rows the quotient is 0, Next is off and the page count is shown as 1.
     */
    private void configPage(Integer pageNumber, Integer totalRows, Integer pageRows)
    {

        ImageView NotesBackPageBut = rootView.findViewById(R.id.NotesBackPageBut);
        ImageView NotesNextPageBut = rootView.findViewById(R.id.NotesNextPageBut);
        TextView NotesPageTitle = rootView.findViewById(R.id.NotesPageTitle);

        Float maxPages = new Float(totalRows) / new Float(pageRows);

        // Back page but
        if( pageNumber > 1 ) { NotesBackPageBut.setClickable(true); NotesBackPageBut.setColorFilter(getResources().getColor(R.color.mainColor)); }
        else { NotesBackPageBut.setClickable(false); NotesBackPageBut.setColorFilter(Color.BLACK); }

        // Next page but
        if( new Float(pageNumber) < maxPages ) { NotesNextPageBut.setClickable(true); NotesNextPageBut.setColorFilter(getResources().getColor(R.color.mainColor)); }
        else { NotesNextPageBut.setClickable(false); NotesNextPageBut.setColorFilter(Color.BLACK); }

        // Page
        String pageCountStr = "" + (int)Math.ceil(maxPages.floatValue());
        // Zero rows would print "of 0", so at least one page is always shown.
        if( pageCountStr.equals("0") ) { pageCountStr = "1"; }

        NotesPageTitle.setText( getString(R.string.page) + " " + pageNumber + " " + getString(R.string.of) + " " + pageCountStr );

    }

    /**
     * TAG is the endpoint passed to send. Any reply stops the refresh spinner. A reply that comes
     * after the screen was left goes no further, as its views and windows are gone. A JSONException
     * ends only the current branch, and the indicator check below still runs.
     */
    @Override
    public void onResponse(JSONObject response, String TAG) {
        swipeRefreshLayout.setRefreshing(false);
        if( !isAdded() ) { return; }

        try {
            if(TAG.equals(e_api_note_list)){
                notesTaken = true;

                JSONObject result = response.getJSONObject("result");
                jsonArray = result.getJSONArray("rows");

                // This local page shadows the field and only drives the title and the buttons.
                Integer page = result.getJSONObject("params").getInt("page");
                Integer total_rows = result.getInt("total_rows");
                Integer limit_rows = result.getJSONObject("params").getInt("limit");
                configPage(page, total_rows, limit_rows);

                updateRecycle();

            }

            if(TAG.equals(e_api_get_social_users))
            {
                usersTaken = true;

                JSONObject result = response.getJSONObject("result");
                // Each key of result holds one user's array, and these arrays are appended after
                // the logged-in user.
                JSONArray keyNames = result.names();
                JSONArray viewJsonArray = new JSONArray();

                // The logged-in user goes first, as [user_id, user_name, user_login] taken from
                // the settings.
                JSONArray mainUser = new JSONArray();
                mainUser.put( controller.getUserSetting().getString("user_id") );
                mainUser.put( controller.getUserSetting().getString("user_name") );
                mainUser.put( controller.getUserSetting().getString("user_login") );

                viewJsonArray.put(mainUser);

                for (int i = 0; i < keyNames.length(); i++){
                    viewJsonArray.put( result.getJSONArray(keyNames.getString(i)) );
                }

                noteFilter.setUserArray(viewJsonArray);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: the notes reply alone sets notesTaken but leaves the indicator on until the
        // users reply also arrives. Once both flags are true, each later reply turns the indicator
        // off by itself.
        if( notesTaken == true && usersTaken == true ) {
            controller.indicator(false);
        }

    }

    /**
     * Errors turn the indicator off whatever the two flags say.
     */
    @Override
    public void onErrorResponse() {
        swipeRefreshLayout.setRefreshing(false);
        controller.indicator(false);
    }

    @Override
    public void noteClicked(JSONObject note) {
        // Opens the full-note window, filled with the tapped note.
        fragmentFullNote.updateView(note);
        fragmentFullNote.show();
    }

    @Override
    public void notesNeedUpdate() {
        // Reloads the list with the current page and the current filter.
        getNotes();
    }

    @Override
    public void filterInitialized() {
        // The first load starts here rather than in onViewStateRestored.
        init();
    }

    /**
     * Sends the filter's user_id and sn for the first page, as the new filter may have fewer
     * pages, and keeps them, so later paging, refresh or notesNeedUpdate through getNotes send
     * them too.
     */
    @Override
    public void confirmTapped(String user_id, String sn) {
        this.user_id = user_id;
        this.sn = sn;
        page = 1;
        controller.indicator(true);

        my_api.add_post_param("key_api", key_api);
        my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
        my_api.add_post_param("page", page.toString());
        my_api.add_post_param("sn", sn);
        my_api.add_post_param("user_id", user_id);

        my_api.send(e_api_note_list, "str");
    }

}
