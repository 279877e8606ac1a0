/*
 * Shows a hideable list of users for the notes filter and forwards a tapped user, as a JSONArray,
 * to its output. The owner fills the list through updateRecycle and reads and sets the adapter's
 * selectedRow; unlike the trackers list, a null output is tolerated while the view is created.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters.NoteFUsersAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.adapters.NoteUserOutput;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class FragmentNoteFilterUsers extends Fragment implements NoteUserOutput {

    public View rootView;
    RecyclerView recyclerView;

    /**
     * Used without a null check in userClicked, so it must be set before any row is tapped.
     */
    public NotesUserOutput output;

    my_db my_db = new my_db();
    NoteFUsersAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_note_filter_users, container, false);

        my_db.init(rootView.getContext());
        // Reset so a recreated view gets a fresh adapter bound to its new RecyclerView.
        adapter = null;

        configDesign();

        if (output != null) {
            output.userInitialized();
        }

        return rootView;
    }

    void configDesign() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);

        rootView.findViewById(R.id.closeBut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.shadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
    }

    /**
     * The first call creates the adapter, with this fragment as its click listener; later calls
     * replace the adapter's array and call notifyDataSetChanged to rebind rows. It needs the view
     * created, since recyclerView is set in configDesign.
     */
    public void updateRecycle(JSONArray filterArr) {
        if (adapter == null) {
            adapter = new NoteFUsersAdapter(getContext(), filterArr);
            adapter.adapterOutput = this;
            recyclerView.setAdapter(adapter);
        } else {
            adapter.jsonArray = new JSONArray();
            adapter.notifyDataSetChanged();
            adapter.jsonArray = filterArr;
        }
    }

    public void hide() {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * The keyboard is hidden through the host activity after the transaction is committed.
     */
    public void show() {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    @Override
    public void userClicked(JSONArray user) {
        // Passes the tapped user's array on unchanged.
        output.userClicked(user);
    }
}
