/*
 * Completes registration by collecting a name, an email and a password entered twice, then posting
 * them with key_api and the token that ConfirmRegisterFragment stored in my_db under
 * MyDbKeys.token. Tapping confirm first checks the network and that all four fields are non-empty.
 * The fragment is its own my_api listener, so the reply lands in onResponse. On status 0 it shows
 * a welcome toast, replaces the stored token with the returned one, sets clusteringStatus to false
 * and hands over through toAfterAuthController; otherwise it shows the server's message. Both
 * password fields start masked, and each eye button toggles one field.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.endRegistration;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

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

public class EndRegistrationFragment extends Fragment implements my_api.OnRequestString {
	
	private View rootView;
    public  my_api my_api = new my_api();
    public  my_db my_db = new my_db();
    /**
     * Captured in onCreateView for use in onErrorResponse, which does not call getContext().
     */
    public  Context context;
	
    public String user_login = "";
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	rootView = inflater.inflate(R.layout.fragment_end_regestration, null);
        
        context = rootView.getContext();
        my_db.init(context);
        my_api.init(context);
        // Makes my_api report back to this fragment, which connects sendEndRegistrationApi to
        // onResponse and onErrorResponse.
        my_api.ListenerOnRequestString(this);
        
        
        // configure design and events actions
        configDesign();
        
        return rootView;
        
    }
	// ------------------------------------------
	void clearFields(){
		
		((EditText) rootView.findViewById(R.id.EndRegisterConfPassField)).setText("");
		((EditText) rootView.findViewById(R.id.EndRegisterMailField)).setText("");
		((EditText) rootView.findViewById(R.id.EndRegisterNewPassField)).setText("");
		((EditText) rootView.findViewById(R.id.EndRegisterNameField)).setText("");
		
		// hide pass
		EditText confirmPassEditText = rootView.findViewById(R.id.EndRegisterConfPassField);
        ImageView confirmPassButImageView = rootView.findViewById(R.id.EndRegisterConfPassBut);
        confirmPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassEditText.setSelection(confirmPassEditText.length());
        confirmPassButImageView.setBackgroundResource(R.drawable.image_pass_hided);
        // hide pass
        EditText newPassEditText = rootView.findViewById(R.id.EndRegisterNewPassField);
        ImageView newPassButImageView = rootView.findViewById(R.id.EndRegisterNewPassBut);
        newPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassEditText.setSelection(newPassEditText.length());
        newPassButImageView.setBackgroundResource(R.drawable.image_pass_hided);
	}
	// ------------------------------------------
	void configDesign(){
		// hide pass
		EditText newPassEditText = rootView.findViewById(R.id.EndRegisterNewPassField);
        ImageView newPassButImageView = rootView.findViewById(R.id.EndRegisterNewPassBut);
        // Starting at exactly 129 (TYPE_CLASS_TEXT 1 | TYPE_TEXT_VARIATION_PASSWORD 128) matters
        // because actionWithPass treats only that value as masked, so the first tap on the eye
        // reveals the text.
        newPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassEditText.setSelection(newPassEditText.length());
        newPassButImageView.setBackgroundResource(R.drawable.image_pass_hided);
        // hide pass
        EditText confirmPassEditText = rootView.findViewById(R.id.EndRegisterConfPassField);
        ImageView confirmPassButImageView = rootView.findViewById(R.id.EndRegisterConfPassBut);
        confirmPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassEditText.setSelection(confirmPassEditText.length());
        confirmPassButImageView.setBackgroundResource(R.drawable.image_pass_hided);

		// button to confirm registration
		rootView.findViewById(R.id.EndRegisterConfirmBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tapToConfirm();				
			}
		});

		// touch for show pass
		rootView.findViewById(R.id.EndRegisterConfPassBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Anything other than "new" selects the confirm field in actionWithPass.
				actionWithPass("conf");
			}
		});
		rootView.findViewById(R.id.EndRegisterNewPassBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionWithPass("new");
			}
		});
		
	}
	// ------------------------------------------
	void tapToConfirm(){
		// elements
		EditText nameEditText = rootView.findViewById(R.id.EndRegisterNameField);
		EditText emailEditText = rootView.findViewById(R.id.EndRegisterMailField);
		EditText newPassEditText = rootView.findViewById(R.id.EndRegisterNewPassField);
		EditText confirmPassEditText = rootView.findViewById(R.id.EndRegisterConfPassField);
		
		// Validation stops at the first failure: no network shows one toast, and otherwise any of
		// the four fields equal to exactly "" shows the fill-fields toast. Whitespace-only input
		// passes, and the two passwords are not compared.
		if(!GlobalFunc.checkNetworkStatus(PreAuthController.controller)) Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
		else if(newPassEditText.getText().toString().equals("") ||
				emailEditText.getText().toString().equals("") ||
				nameEditText.getText().toString().equals("") ||
				confirmPassEditText.getText().toString().equals("")) Toast.showMsg(getContext(), getString(R.string.fillFields));
		else sendEndRegistrationApi();
	}
	// ------------------------------------------
	void sendEndRegistrationApi(){
		
		EditText nameEditText = rootView.findViewById(R.id.EndRegisterNameField);
		EditText emailEditText = rootView.findViewById(R.id.EndRegisterMailField);
		EditText newPassEditText = rootView.findViewById(R.id.EndRegisterNewPassField);
		EditText confirmPassEditText = rootView.findViewById(R.id.EndRegisterConfPassField);
		
        // request
        my_api.add_post_param("key_api", GlobalVar.key_api);
		my_api.add_post_param("user_name", nameEditText.getText().toString());
		// The token is read from my_db rather than from the form. It is the one written when the
		// code was accepted on the confirm screen, so this request depends on that step having
		// succeeded earlier.
		my_api.add_post_param("token", my_db.getString(MyDbKeys.token));
		my_api.add_post_param("user_email", emailEditText.getText().toString());
		my_api.add_post_param("pass1", newPassEditText.getText().toString());
        // Both password entries are posted unchanged as pass1 and pass2.
        my_api.add_post_param("pass2", confirmPassEditText.getText().toString());
        
        // post request
        PreAuthController.controller.indicator(true);
        // The indicator is turned on here and off first in onResponse, or in onErrorResponse.
        my_api.send(GlobalVar.e_api_change_pass_init, "str");
        
	}
	// ------------------------------------------
	void actionWithPass(String field){	// show pass or not show pass
		// Toggles one password field between masked and plain text and updates its eye icon to
		// match.
		EditText editText;
		ImageView imageView;
		
		if(field.equals("new")){ // new
			editText = rootView.findViewById(R.id.EndRegisterNewPassField);
			imageView = rootView.findViewById(R.id.EndRegisterNewPassBut);
		}else{
			editText = rootView.findViewById(R.id.EndRegisterConfPassField);
			imageView = rootView.findViewById(R.id.EndRegisterConfPassBut);
		}
		// An input type of exactly 129 is treated as masked and switched to 1 (plain text). Every
		// other value, including 1, is switched back to 129.
		if(editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			// Re-places the cursor at the end, because the input type change can reset it.
			editText.setSelection(editText.length());
			imageView.setBackgroundResource(R.drawable.image_pass_showed);
		}else{
			editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			editText.setSelection(editText.length());
			imageView.setBackgroundResource(R.drawable.image_pass_hided);
		}
	}
	
	@Override
	public void onResponse(JSONObject r, String URI) {
		
		// off indicator
        PreAuthController.controller.indicator(false);
		try {
			// On status 0 the toast is shown before the token is read. If result or token is
			// missing, the user still sees the welcome message, but the stored token is not
			// replaced, navigation does not happen and the exception is only printed.
			if(r.getInt("status") == 0){
				
				// send info - registration is finished
        		Toast.showMsg(getContext(), getString(R.string.registrationFinishedHaveNiceService));
        		
        		// save token, go in
        		my_db.set(MyDbKeys.token, r.getJSONObject("result").getString("token"));
				// The same false value is written after a successful code confirmation, so both
				// success paths leave clustering off.
				my_db.set(MyDbKeys.clusteringStatus, false);
        		PreAuthController.controller.toAfterAuthController();
        		
        	}else{
        		
        		// error message
        		Toast.showMsg(getContext(), r.getString("message"));
        		
        	}
		} catch (JSONException e) { e.printStackTrace(); }
	}
	@Override
	public void onErrorResponse() {
		// On a request failure, a generic error is shown and the indicator is switched off; the
		// typed values stay in the fields.
		Toast.showMsg(context, context.getString(R.string.texnicalError));
		PreAuthController.controller.indicator(false);
	}
	
}
