/*
 * Shows a popup window listing the three languages on offer and passes a tapped row to whatever
 * object was set as toProfileFragment. show rebuilds the list through updateRecycle before
 * revealing the fragment. On first use updateRecycle creates the adapter and registers this
 * fragment as its click protocol, so taps arrive in rowLangClicked. configSelectedLang reads the
 * adapter's current list, so it relies on updateRecycle having run first. This fragment only
 * reports the chosen display name and short code; it does not apply the language itself.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.windows;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.adapters.ProfileLangAdapters;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileLangClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.profile.protocols.ProfileLangUpdated;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class ProfileChangeLangFragment extends Fragment implements ProfileLangClicked {
    public View rootView;
    public JSONArray array;
    public ProfileLangAdapters listAdapter;
    public RecyclerView recyclerView;
    my_db my_db = new my_db();
    /**
     * This receiver must be set before any row is tapped, because rowLangClicked calls it
     * directly.
     */
    public ProfileLangUpdated toProfileFragment;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_profile_change_lang,container, false);
        my_db.init(rootView.getContext());
        configDesign();
        return rootView;
    }

    void configDesign(){
        recyclerView = rootView.findViewById(R.id.ProfileChangeLangRecycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        // listAdapter may still be null at this point; updateRecycle attaches the adapter when it
        // creates it.
        recyclerView.setAdapter(listAdapter);

        rootView.findViewById(R.id.ProfileChangeLangShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // close
        rootView.findViewById(R.id.ProfileChangeLangClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
    }

    /**
     * Builds the fixed list in display order ru, ua, en. Each entry holds a localized name read
     * from resources and the short code that is passed back on a tap.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void updateRecycle(){
        JSONObject mainObj;
        array = new JSONArray();
        mainObj = new JSONObject();
        try {
            mainObj.put("name",getString(R.string.russianLang));
            mainObj.put("shortName","ru");
            array.put(mainObj);
            mainObj = new JSONObject();
            mainObj.put("name",getString(R.string.ukraineLang));
            mainObj.put("shortName","ua");
            array.put(mainObj);
            mainObj = new JSONObject();
            mainObj.put("name",getString(R.string.englishLang));
            mainObj.put("shortName","en");
            array.put(mainObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter is created only once; later calls give the existing adapter the newly built
        // array instead of making a new adapter.
        if(listAdapter==null) {
            listAdapter = new ProfileLangAdapters(getContext(),array);
            listAdapter.protocol = this;
            recyclerView.setAdapter(listAdapter);
        }else {
            listAdapter.jsonArray= new JSONArray();
            listAdapter.notifyDataSetChanged();
            listAdapter.jsonArray = array;
        }
    }

    /**
     * Scans the adapter's list for the entry whose shortName equals shortLang, marks that index as
     * the adapter's selected row, and returns its localized name. For example, "en" returns the
     * English name and sets selectedRow to 2. With no match it returns an empty string and leaves
     * selectedRow unchanged.
     */
    public String configSelectedLang(String shortLang){
        String lang="";
        for(int i = 0;i<listAdapter.jsonArray.length();i++){
            try {
                if(listAdapter.jsonArray.getJSONObject(i).getString("shortName").equals(shortLang)){
                    lang = listAdapter.jsonArray.getJSONObject(i).getString("name");
                    listAdapter.selectedRow=i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return lang;
    }

    public void hide()
    {
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        ft.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    public void show()
    {
        // Rebuilding on every show reads the language names from resources again.
        updateRecycle();

        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction ft = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

        ft.show(this).commit();
    }

    @Override
    public void rowLangClicked(String value, String shortLang) {
        // Passes the row's display name and short code straight through; this fragment does not
        // hide itself here.
        toProfileFragment.langUpdated(value,shortLang);
    }
}
