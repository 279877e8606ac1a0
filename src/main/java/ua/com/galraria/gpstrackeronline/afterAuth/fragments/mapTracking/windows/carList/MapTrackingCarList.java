/*
 * Shows a searchable list of map points in a RecyclerView inside a fragment that fades in and out
 * on top of the map. The owner passes the full list to update(). configMarkers then filters it
 * into markersForSearch, and updateRecycle hands that list to the adapter. Each keystroke in the
 * search box runs the same filter-and-refresh pair. Row taps come back through the
 * CarListAdapterClicked callbacks and go on to showMarker.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.windows.carList;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.carListAdapter.CarListAdapter;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.CarListAdapterClicked;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.protocols.CarListShowMarker;
import ua.com.galraria.gpstrackeronline.afterAuth.mapPoint.GpsMapPoint;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;

public class MapTrackingCarList extends Fragment implements CarListAdapterClicked {

	public Context context;
	public RecyclerView recyclerView;
	public CarListAdapter listAdapter;
	private View rootView;
	/**
	 * Full, unfiltered list, replaced by reference on each update() call.
	 */
	private ArrayList<GpsMapPoint> markers = new ArrayList<>();
	public CarListShowMarker showMarker;
	/**
	 * Filtered subset; the same list object is cleared and refilled on every filter pass, and it
	 * is the object given to the adapter.
	 */
	public ArrayList<GpsMapPoint> markersForSearch = new ArrayList<>();
	private String searchText = "";

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		     // Inflated without a parent, so the root view's XML layout params are not applied.
		     rootView = inflater.inflate(R.layout.fragment_map_tracking_car_list,null);
		     context = rootView.getContext();
		     recyclerView = rootView.findViewById(R.id.mapTrackingCarListRecycle);
		     recyclerView.setLayoutManager(new LinearLayoutManager(context));
             recyclerView.setHasFixedSize(true);
		     // Still null until update() first runs; updateRecycle attaches the adapter later.
		     recyclerView.setAdapter(listAdapter);
		     rootView.findViewById(R.id.mapTrackingCarListShadow).setOnClickListener(new View.OnClickListener() {
		     	@Override
		     	public void onClick(View view) {
					hide();
		     	}
		     });

			EditText searchEditText = rootView.findViewById(R.id.mapTrackingCarListEditText);

			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					// Filters the full list again on every character change, so deleting text
					// restores the hidden rows.
					searchText = charSequence.toString();
					configMarkers();
					updateRecycle();
				}

				@Override
				public void afterTextChanged(Editable editable) {

				}
			});

		     rootView.findViewById(R.id.mapTrackingCarListClose).setOnClickListener(new View.OnClickListener() {
				 @Override
				 public void onClick(View view) {
					 hide();
				 }
			 });
		return rootView;
	}

	void configMarkers(){

		// A blank or whitespace-only query copies every marker; it does not filter to nothing.
		if(searchText.trim().equals("")){

			markersForSearch.clear();

			for (int i = 0; i < markers.size(); i++) {
				markersForSearch.add(markers.get(i));
			}

		} else {

			markersForSearch.clear();

			for (int i = 0; i < markers.size(); i++) {
				// Case-insensitive substring match on the first panel entry only, so each marker
				// needs at least one panel entry. Example: the query "AB" matches a panel value of
				// "Cabin".
				if (markers.get(i).panel.get(0).toLowerCase().contains(searchText.toLowerCase())) {
					markersForSearch.add(markers.get(i));
				}
			}
		}
	}

	void updateRecycle(){

		// On the first call this creates the adapter over markersForSearch and registers this
		// fragment to receive row clicks.
		if (listAdapter == null) {
			listAdapter = new CarListAdapter(context,markersForSearch);
			listAdapter.onClickSearch = this;
			recyclerView.setAdapter(listAdapter);
		}else{
			listAdapter.markers = new ArrayList<>();
			listAdapter.notifyDataSetChanged();
			listAdapter.markers = markersForSearch;
		}
	}

	/**
	 * Needs onCreateView to have run first, because updateRecycle uses recyclerView and context.
	 */
	public void update(ArrayList<GpsMapPoint> markers){
		this.markers = markers;
		configMarkers();
		updateRecycle();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void hide(){
		// Dismisses the soft keyboard, which the search box may have opened, before the fade-out.
		GlobalFunc.hideKeyboard(getActivity());
		FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
		transaction.hide(this).commit();
	}

	public void show(){
		GlobalFunc.hideKeyboard(getActivity());
		FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
		transaction.setCustomAnimations(android.R.animator.fade_in,android.R.animator.fade_out);
		transaction.show(this).commit();
	}

	@Override
	public void rowClicked(String sn) {
		// showMarker must be set by the owner before any row can be tapped.
		showMarker.markerSelected(sn);
	}

	@Override
    public void rowLongClicked(String sn) {
		showMarker.markerLongSelected(sn);
    }
}
