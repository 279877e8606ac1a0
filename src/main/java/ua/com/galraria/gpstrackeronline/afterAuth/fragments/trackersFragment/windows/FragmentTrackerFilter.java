/*
 * Holds a text filter with close and confirm actions, keeps the last confirmed text in oldSearch,
 * and reports to a TrackersFilterOutput. Once the restored view state is applied,
 * output.filterInitialized is called. Confirming hides the window, stores the text and then calls
 * output.filterConfirmed. show puts the last confirmed text back into the field before revealing
 * the fragment, so text typed and then closed without confirming is discarded.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import static android.R.animator.fade_in;
import static android.R.animator.fade_out;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.adapters.TrackersFilterOutput;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;

public class FragmentTrackerFilter extends Fragment {
    public View rootView;
    /**
     * Starts empty, so until a search is confirmed, show resets the field to empty.
     */
    public String oldSearch = "";
    public EditText editText;

    /**
     * Must be set before the view is created, since onViewStateRestored calls it on every view
     * creation.
     */
    public TrackersFilterOutput output;

    public FragmentTrackerFilter() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_tracker_filter, container, false);
        configDesign();
        // Looked up after configDesign; the click handlers read it only when tapped, and by then
        // it is set.
        editText = rootView.findViewById(R.id.TrackersFilterEditText);
        return rootView;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so editText already exists when the output reacts.
        output.filterInitialized();
        super.onViewStateRestored(savedInstanceState);
    }

    void configDesign(){
        rootView.findViewById(R.id.TrackersFilterShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rootView.findViewById(R.id.TrackersFilterClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        rootView.findViewById(R.id.TrackersFilterConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // oldSearch is written before filterConfirmed, so the output can read the new text
                // from this fragment; for example, typing "bus" and confirming leaves oldSearch as
                // "bus" at the time of the callback.
                hide();
                oldSearch = editText.getText().toString();
                output.filterConfirmed();
            }
        });
    }

    public void hide(){
        // Unlike the other windows, the keyboard is dismissed before the hide transaction starts.
        GlobalFunc.hideKeyboard(getActivity());
        FragmentTransaction fragmentTransaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(fade_in,fade_out);
        fragmentTransaction.hide(this).commit();
    }

    public void show(){
        // Example: after confirming "bus", the user types "bus 7" and taps the shadow; the next
        // show resets the field to "bus".
        if (!oldSearch.equals(editText.getText().toString())){
            editText.setText(oldSearch);
        }
        GlobalFunc.hideKeyboard(getActivity());
        // After the reset the two already match, so this only keeps oldSearch in step with the
        // field.
        oldSearch = editText.getText().toString();
        FragmentTransaction fragmentTransaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(fade_in,fade_out);
        fragmentTransaction.show(this).commit();
    }
}
