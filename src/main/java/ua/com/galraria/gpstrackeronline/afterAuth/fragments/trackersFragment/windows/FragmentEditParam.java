/*
 * Overlay window for editing one tracker parameter as text, pushing the confirmed value and its
 * key to a TrackersParamChanged receiver. The view must be created before update() is called,
 * because update() and the confirm handler both look up children of rootView. update() stores the
 * key and sets the field's text, input type, hint and title for that key. Confirming passes the
 * current text and the stored key to protocol without hiding the window. The shadow and the close
 * button only hide the window, and neither sends anything.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.windows;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.trackersFragment.protocols.TrackersParamChanged;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;

public class FragmentEditParam extends Fragment {

    /**
     * Receives the confirmed text. It must be assigned before the confirm button is tapped,
     * because confirmButTaped calls it with no null check.
     */
    public TrackersParamChanged protocol;

    /**
     * Inflated in onCreateView. update and confirmButTaped read their widgets from it, so calling
     * either one first throws a NullPointerException.
     */
    public View rootView;
    /**
     * Key from the last update call, passed back unchanged on confirm. It stays empty if update
     * was never called.
     */
    private String param = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_edit_param, container, false);

        configDesign();



        return rootView;
    }

    void configDesign(){
        // The shadow behind the window and the close button both only hide it; no value is sent.
        rootView.findViewById(R.id.TrackersEditParamShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        rootView.findViewById(R.id.TrackersEditParamClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        // This is the only path that reports a value to protocol.
        rootView.findViewById(R.id.TrackersEditParamConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmButTaped();
            }
        });

    }

    /**
     * Each supported key is tested on its own. A key that matches none of them changes only the
     * text and the stored key, so the input type, hint and title left by the previous call remain.
     * A null param throws at the first equals.
     */
    public void update(String val, String param){
        EditText editText = (EditText) rootView.findViewById(R.id.TrackersEditParamText);
        TextView textView = (TextView) rootView.findViewById(R.id.TrackersEditParamTitle);
        this.param = param;

        editText.setText(val);

        //name, description, password, imei, overspeed, idControlEngine, timeoutEngine, spending

        if ( param.equals("name") ) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setHint( getString(R.string.name) );
            textView.setText( getString(R.string.name) );
        }
        if ( param.equals("overspeed") ) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint( getString(R.string.overspeed) );
            textView.setText( getString(R.string.overspeed) );
        }
        if ( param.equals("password") ){
            // The text class combined with the password variation makes the field mask the typed
            // characters.
            editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            editText.setHint( getString(R.string.passwordTrack) );
            textView.setText( getString(R.string.passwordTrack) );
        }
        if ( param.equals("imei") ){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // For this key the same literal is used for both the hint and the title, not a string
            // resource.
            editText.setHint( "IMEI");
            textView.setText("IMEI");
        }

        // Like overspeed, idControlEngine and timeoutEngine, this key gets a numeric keyboard.
        // Only name, password and description accept free text.
        if ( param.equals("spending") ){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint( getString(R.string.speadingFuel100km) );
            textView.setText( getString(R.string.speadingFuel100km) );
        }

        if ( param.equals("idControlEngine") ){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint( getString(R.string.rvId) );
            textView.setText( getString(R.string.rvId) );
        }

        if ( param.equals("timeoutEngine") ){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint( getString(R.string.timeoutEngine) );
            textView.setText( getString(R.string.timeoutEngine) );
        }

        if ( param.equals("description") ){
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setHint( getString(R.string.description) );
            textView.setText( getString(R.string.description) );
        }
    }

    private void confirmButTaped(){
        EditText editText = (EditText) rootView.findViewById(R.id.TrackersEditParamText);
        // The raw text is sent with no trimming or validation, so an empty field is reported as
        // "". The window stays visible after this call.
        protocol.paramChanged( editText.getText().toString(), param );
    }

    /**
     * Uses the support fragment manager of the shared AfterAuthController activity, with fade
     * animations. The keyboard is dismissed right after the commit is scheduled.
     */
    public void hide(){
        FragmentManager fragmentManager = AfterAuthController.controller.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,  android.R.animator.fade_out);
        transaction.hide( this ).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * Dismisses any open keyboard on showing as well. The field keeps whatever the last update put
     * there.
     */
    public void show(){
        FragmentManager fragmentManager = AfterAuthController.controller.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in,  android.R.animator.fade_out);
        transaction.show( this ).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

}
