/*
 * Handles the registration step where the user types a confirmation code for their phone number.
 * Tapping confirm checks the network and that the code is filled in, then posts key_api,
 * user_phone and the code through my_api. The reply arrives in onResponse or onErrorResponse
 * because onCreateView registers this fragment as the listener. On status 0 it stores the returned
 * token and the phone as the login in my_db, then moves on to the end-of-registration screen; any
 * other status shows the server's message.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.confirmRegister;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.MyDbKeys;
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

public class ConfirmRegisterFragment extends Fragment implements my_api.OnRequestString {
	
	private View rootView;
    public  my_api my_api = new my_api();
    public  my_db my_db = new my_db();
    /**
     * Set in onCreateView and used by onErrorResponse in place of getContext(), so callbacks rely
     * on onCreateView having run first.
     */
    public  Context context;
	/**
	 * Posted with the code and saved as user_login on success; it is an empty string unless
	 * assigned from outside, and an empty value is posted unchanged.
	 */
	public String user_phone = "";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	rootView = inflater.inflate(R.layout.fragment_confirm_register, null);
        
        context = rootView.getContext();
        my_db.init(context);
        my_api.init(context);
        // Passes this fragment to my_api as its OnRequestString listener, which is how onResponse
        // and onErrorResponse below get called.
        my_api.ListenerOnRequestString(this);
        
        
        // configure design and events actions
        configDesign();
        
        return rootView;
        
    }
	// ------------------------------------------
	void clearFields(){
		// field
		EditText confirmCodeEditText = rootView.findViewById(R.id.ConfirmRegisterCodeField);
		confirmCodeEditText.setText("");
	}
	// ------------------------------------------
	void configDesign(){
		// button to confirm registration
		rootView.findViewById(R.id.ConfirmRegisterConfirmBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tapToConfirm();				
			}
		});
		rootView.findViewById(R.id.ConfirmRegisterBackBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Navigation happens first; the code is cleared afterwards so that a later return
				// to this screen starts blank.
				PreAuthController.controller.toRegisterFragment();
				clearFields();				
			}
		});
	}
	
	void tapToConfirm(){
		EditText confirmCodeEditText = rootView.findViewById(R.id.ConfirmRegisterCodeField);
		
		// Checks run in order and show at most one toast, so a missing network wins over an empty
		// code. Only an exactly empty string counts as unfilled, so a code made of spaces is still
		// sent.
		if(!GlobalFunc.checkNetworkStatus(PreAuthController.controller)) Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
		else if(confirmCodeEditText.getText().toString().equals("")) Toast.showMsg(getContext(), getString(R.string.fillFields));
		else sendConfirmRegisterApi();
	}
	// ------------------------------------------
	void sendConfirmRegisterApi(){
		
		EditText confirmCodeEditText = rootView.findViewById(R.id.ConfirmRegisterCodeField);
        // request
        my_api.add_post_param("key_api", GlobalVar.key_api);
		my_api.add_post_param("user_phone", user_phone);
		my_api.add_post_param("confirm_code", confirmCodeEditText.getText().toString());
        
        // post request
        PreAuthController.controller.indicator(true);
        // The indicator is turned on here and off first in onResponse, or in onErrorResponse.
        my_api.send(GlobalVar.e_api_register_confirm, "str");
        
	}
	
	@Override
	public void onResponse(JSONObject r, String URI) {
		
		// off indicator
        PreAuthController.controller.indicator(false);
		try {
			// Status 0 is the only success. If result or token is absent, getJSONObject or
			// getString throws before anything is saved; the exception is only printed and the
			// screen stays as it was, with the indicator already off above.
			if(r.getInt("status") == 0){
				
				// code is confirmed: save session data
        		my_db.set(MyDbKeys.token, r.getJSONObject("result").getString("token")); // save token
        		my_db.set(MyDbKeys.user_login, user_phone); // save user_login
				my_db.set(MyDbKeys.clusteringStatus, false);
        		
        		// go to end of registration
        		PreAuthController.controller.toEndRegisterFragment();
        		clearFields();
        		
        	}else{
        		
        		// error message
        		Toast.showMsg(getContext(), r.getString("message"));
        		
        	}
		} catch (JSONException e) { e.printStackTrace(); }
	}
	@Override
	public void onErrorResponse() {
		// The network-failure path shows a generic error and stops the indicator, leaving the
		// typed code in place for a retry.
		Toast.showMsg(context, context.getString(R.string.texnicalError));
		PreAuthController.controller.indicator(false);
	}
	
}
