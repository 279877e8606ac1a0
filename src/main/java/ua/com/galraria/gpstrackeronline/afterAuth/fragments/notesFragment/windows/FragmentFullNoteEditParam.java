/*
 * Single-field edit window. update loads a text and a param key, and the key chooses the keyboard
 * type, hint and title. The confirm button sends the edited text back with that same key through
 * the protocol callback. configDesign wires the shadow, close and confirm listeners once. hide and
 * show commit fade-animated transactions through AfterAuthController.controller's fragment
 * manager.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.windows;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.afterAuth.fragments.notesFragment.protocols.FullNoteEditParamChanged;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;

public class FragmentFullNoteEditParam extends Fragment {

    public View rootView;
    /**
     * Starts empty, so pressing confirm before any update call reports "" as the key.
     */
    private String param = "";
    /**
     * Must be set before confirm is pressed, since confirmButTaped uses it without a check.
     */
    public FullNoteEditParamChanged protocol;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        rootView = inflater.inflate(R.layout.fragment_full_note_edit_param, container, false);
        configDesign();
        return rootView;
    }

    void configDesign(){

        rootView.findViewById(R.id.FullNoteEditParamShadow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.FullNoteEditParamClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });

        rootView.findViewById(R.id.FullNoteEditParamConfirmButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener does not call hide, so the window stays open after confirming
                // unless something else hides it.
                confirmButTaped();
            }
        });

    }

    /**
     * Requires rootView, so call it only after onCreateView. The key is stored even when it
     * matches none of the five branches. In that case the text is replaced, but the input type,
     * hint and title keep whatever the previous call set. A null param throws at the first equals.
     */
    public void update(String text, String param){
        EditText editText = rootView.findViewById(R.id.FullNoteEditParamText);
        TextView title = rootView.findViewById(R.id.FullNoteEditParamTitle);
        this.param = param;
        editText.setText(text);

        // The keys differ, so at most one branch runs. For example, update("120", "cost") gives a
        // number keyboard and uses R.string.costs as both hint and title.
        if (param.equals("name")){
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setHint(getString(R.string.themeNote));
            title.setText(getString(R.string.themeNote));
        }

        if (param.equals("miliego")){
            // A plain number class with no signed or decimal flag asks for a keyboard without a
            // minus sign or decimal point.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint(getString(R.string.miliego));
            title.setText(getString(R.string.miliego));
        }

        if (param.equals("cost")){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint(getString(R.string.costs));
            title.setText(getString(R.string.costs));
        }

        if (param.equals("miliegoRemind")){
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            editText.setHint(getString(R.string.distance));
            title.setText(getString(R.string.distance));
        }

        if (param.equals("description")){
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setHint(getString(R.string.description));
            title.setText(getString(R.string.description));
        }
    }

    private void confirmButTaped(){
        EditText editText = rootView.findViewById(R.id.FullNoteEditParamText);
        // Reads the current text straight from the field and passes it on unparsed, together with
        // the key from the last update.
        this.protocol.paramChanged(editText.getText().toString(), this.param);
    }

    public void hide(){
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.hide(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

    /**
     * show does not reload the field, so call update first to open the window with the right key
     * and text.
     */
    public void show(){
        FragmentTransaction transaction = AfterAuthController.controller.getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        transaction.show(this).commit();
        GlobalFunc.hideKeyboard(getActivity());
    }

}
