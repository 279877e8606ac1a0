/*
 * Handles the last step of a password restore, where the user enters a confirmation code and a new
 * password twice. Tapping confirm checks the network and that all three fields are non-empty, then
 * posts key_api, user_login, the code and both passwords through my_api. This fragment is its own
 * my_api listener, so the reply reaches onResponse. On status 0 it goes to the auth screen, clears
 * the form and reports the update; otherwise it shows the server's message. Both password fields
 * start masked, each eye button toggles one field through actionWithPass, and clearFields re-masks
 * them so the icons and field states stay in step.
 */
package ua.com.galraria.gpstrackeronline.preAuth.fragments.confirmResorePass;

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
import ua.com.galraria.gpstrackeronline.global.Toast;
import ua.com.galraria.gpstrackeronline.global.my_api;
import ua.com.galraria.gpstrackeronline.global.my_db;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

public class ConfirmRestorePassFragment extends Fragment implements my_api.OnRequestString {
	
	private View rootView;
    public  my_api my_api = new my_api();
    public  my_db my_db = new my_db();
    /**
     * Set in onCreateView; onErrorResponse reads it, so it must exist before any request
     * completes.
     */
    public  Context context;
	
    /**
     * Posted as user_login. It should be assigned before confirm is tapped, or an empty string is
     * sent.
     */
    public String user_login = ""; // login to restore
    
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    	rootView = inflater.inflate(R.layout.fragment_confirm_restore_pass, null);
        
        context = rootView.getContext();
        my_db.init(context);
        my_api.init(context);
        // Registers this fragment with my_api so that onResponse and onErrorResponse below receive
        // the result of sendConfirmRestoreApi.
        my_api.ListenerOnRequestString(this);
        
        
        // configure design and events actions
        configDesign();
        
        return rootView;
        
    }
	// ------------------------------------------
	void clearFields(){
		
		((EditText) rootView.findViewById(R.id.ConfirmRestoreConfPassField)).setText("");
		((EditText) rootView.findViewById(R.id.ConfirmRestoreNewPassField)).setText("");
		((EditText) rootView.findViewById(R.id.ConfirmRestoreCodeField)).setText("");
		
		// hide pass
		EditText confirmPassEditText = rootView.findViewById(R.id.ConfirmRestoreConfPassField);
        ImageView confirmPassButImageView = rootView.findViewById(R.id.ConfirmRestoreConfPassBut);
        confirmPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Moving the selection to the length keeps the cursor at the end of the text, since
        // changing the input type can move it.
        confirmPassEditText.setSelection(confirmPassEditText.length());
        confirmPassButImageView.setBackgroundResource(R.drawable.image_pass_hided);
        // hide pass
        EditText newPassEditText = rootView.findViewById(R.id.ConfirmRestoreNewPassField);
        ImageView newPassButImageView = rootView.findViewById(R.id.ConfirmRestoreNewPassBut);
        newPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassEditText.setSelection(newPassEditText.length());
        newPassButImageView.setBackgroundResource(R.drawable.image_pass_hided);
	}
	// ------------------------------------------
	void configDesign(){
		// hide pass
		EditText confirmPassEditText = rootView.findViewById(R.id.ConfirmRestoreConfPassField);
        ImageView confirmPassButImageView = rootView.findViewById(R.id.ConfirmRestoreConfPassBut);
        // Both fields start with exactly TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD (1 | 128 =
        // 129), the value actionWithPass compares against. With any other starting type, the first
        // eye tap would mask the field instead of revealing it.
        confirmPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirmPassEditText.setSelection(confirmPassEditText.length());
        confirmPassButImageView.setBackgroundResource(R.drawable.image_pass_hided);
        // hide pass
        EditText newPassEditText = rootView.findViewById(R.id.ConfirmRestoreNewPassField);
        ImageView newPassButImageView = rootView.findViewById(R.id.ConfirmRestoreNewPassBut);
        newPassEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        newPassEditText.setSelection(newPassEditText.length());
        newPassButImageView.setBackgroundResource(R.drawable.image_pass_hided);
		
		// button to confirm restore
		rootView.findViewById(R.id.ConfirmRestoreConfirmBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				tapToConfirm();				
			}
		});
		rootView.findViewById(R.id.ConfirmRestoreBackBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes back to the restore-request screen, then wipes the code and passwords and
				// re-masks both fields.
				PreAuthController.controller.toRestorePassFragment();
				clearFields();				
			}
		});
		
		// touch for show pass
		rootView.findViewById(R.id.ConfirmRestoreConfPassBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Any argument other than "new" selects the confirm field, so "conf" works only as
				// a label.
				actionWithPass("conf");								
			}
		});
		rootView.findViewById(R.id.ConfirmRestoreNewPassBut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				actionWithPass("new");
			}
		});
		
	}
	// ------------------------------------------
	void tapToConfirm(){
		// elements
		EditText confirmCodeEditText = rootView.findViewById(R.id.ConfirmRestoreCodeField);
		EditText newPassEditText = rootView.findViewById(R.id.ConfirmRestoreNewPassField);
		EditText confirmPassEditText = rootView.findViewById(R.id.ConfirmRestoreConfPassField);
		
		// Only one toast shows: a missing network is reported before empty fields. A field counts
		// as empty only when it holds exactly "", and the two passwords are not compared here.
		if(!GlobalFunc.checkNetworkStatus(PreAuthController.controller)) Toast.showMsg(getContext(), getString(R.string.notAccessToInternet));
		else if(newPassEditText.getText().toString().equals("") ||
				confirmCodeEditText.getText().toString().equals("") ||
				confirmPassEditText.getText().toString().equals("")) Toast.showMsg(getContext(), getString(R.string.fillFields));
		else sendConfirmRestoreApi();
	}
	// ------------------------------------------
	void sendConfirmRestoreApi(){
		
		EditText confirmCodeEditText = rootView.findViewById(R.id.ConfirmRestoreCodeField);
		EditText newPassEditText = rootView.findViewById(R.id.ConfirmRestoreNewPassField);
		EditText confirmPassEditText = rootView.findViewById(R.id.ConfirmRestoreConfPassField);
		
        // request
        my_api.add_post_param("key_api", GlobalVar.key_api);
        // All values are posted as typed; pass1 and pass2 reach the server unchanged, with no
        // trimming or matching done locally.
        my_api.add_post_param("user_login", user_login);
        my_api.add_post_param("confirm_code", confirmCodeEditText.getText().toString());
        my_api.add_post_param("pass1", newPassEditText.getText().toString());
        my_api.add_post_param("pass2", confirmPassEditText.getText().toString());
        
        // post request
        PreAuthController.controller.indicator(true);
        // The indicator is turned on here and off first in onResponse, or in onErrorResponse.
        my_api.send(GlobalVar.e_api_repair_pass_confirm, "str");
        
	}
	// ------------------------------------------
	void actionWithPass(String field){	// show pass or not show pass
		EditText editText;
		ImageView imageView;
		
		if(field.equals("new")){ // new
			editText = rootView.findViewById(R.id.ConfirmRestoreNewPassField);
			imageView = rootView.findViewById(R.id.ConfirmRestoreNewPassBut);
		}else{
			editText = rootView.findViewById(R.id.ConfirmRestoreConfPassField);
			imageView = rootView.findViewById(R.id.ConfirmRestoreConfPassBut);
		}
		// Only the exact value 129 counts as masked. For example, a field at 1 (plain text) or at
		// any other combination goes to the else branch and gets masked.
		if(editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
			editText.setInputType(InputType.TYPE_CLASS_TEXT);
			// The cursor is put back at the end after the type change, so typing continues where
			// the user left off.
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
			// On success the form is cleared after navigating, so the code and passwords do not
			// stay in the fields. On failure, a reply without a message field throws
			// JSONException, which is only printed, so no toast appears.
			if(r.getInt("status") == 0){
				
				// send info - password is updated
				PreAuthController.controller.toAuthFragment();
        		clearFields();
        		Toast.showMsg(getContext(), getString(R.string.passIsUpdated));
        		
        	}else{
        		
        		// error message
        		Toast.showMsg(getContext(), r.getString("message"));
        		
        	}
		} catch (JSONException e) { e.printStackTrace(); }
	}
	@Override
	public void onErrorResponse() {
		// On a transport failure, a generic error is shown and the indicator is turned off; the
		// fields keep their contents for a retry.
		Toast.showMsg(context, context.getString(R.string.texnicalError));
		PreAuthController.controller.indicator(false);
	}
	
}
