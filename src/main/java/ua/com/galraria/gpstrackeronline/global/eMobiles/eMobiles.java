/*
 * Builds a phone-number input from a country-code picker and a text field that masks typed digits
 * with the selected country's pattern. The constructors post the creation of the table and the
 * field onto their host views, so neither exists until those views run their queued work; the
 * field's setup then loads the given phone. Each edit goes through textChanged, which rewrites the
 * text and uses allowMask to skip the change event raised by its own setText. Picking a country in
 * the table calls countrySelected, which reapplies the code, hint, flag and mask through
 * configMobile.
 */
package ua.com.galraria.gpstrackeronline.global.eMobiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class eMobiles implements eMobilesCountriesTable.eMobilesCountrySelected {

    Context context;
    eMobilesField field;
    eMobilesCountriesTable table;
    ArrayList<eCountry> arrayList = eCountry.getArr();
    /**
     * Position in arrayList of the chosen country; it stays null until setPhone runs inside the
     * field's posted setup.
     */
    Integer indexSelected;
    /**
     * One-shot switch: when false, the next textChanged call only resets it to true and returns
     * without masking.
     */
    Boolean allowMask = true;

    public eMobiles(Context cont, View viewForTable, LinearLayout viewForField){
        context = cont;
        createObjects(viewForTable,viewForField,"");
    }

    public eMobiles(Context cont,View viewForTable, LinearLayout viewForField, String phone){
        context = cont;
        createObjects(viewForTable,viewForField,phone);
    }

    void createObjects(final View viewForTable, final LinearLayout viewForField, final String phone){
        viewForTable.post(new Runnable() {
            @Override
            public void run() {
                table = new eMobilesCountriesTable(context,viewForTable);
                setDelegate();
            }
        });
        // The host is fixed at 60dp before the posted field setup below builds the field inside
        // it.
        viewForField.getLayoutParams().height = pxFromDp(context,60);
        viewForField.requestLayout();
        viewForField.post(new Runnable() {
            @Override
            public void run() {
                field = new eMobilesField(context,viewForField);

                field.flagsBut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Focus is cleared and the keyboard hidden before the table is toggled.
                        field.textField.clearFocus();
                        hideKeyboardFrom(viewForField);

                        table.openAndClose();
                    }
                });

                field.textField.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        textChanged();
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                setPhone(phone);
            }
        });
    }

    void textChanged(){

        if(!allowMask){
            allowMask = true;
            return;
        }

        // Empty text is left alone, so clearing the field is not masked.
        if(field.textField.getText().length() < 1) return;

        char cArr[] = field.textField.getText().toString().toCharArray();

        // A trailing space or dash is kept as typed, so deleting back to a separator does not
        // trigger reformatting.
        if(cArr[cArr.length-1] == ' ' || cArr[cArr.length-1] == '-')return;

        ArrayList<String> arr = new ArrayList<>();
        ArrayList<String> arrPtr = new ArrayList<>();
        for(int i = 0; i < 10; i++){
            arr.add(i + "");
        }

        // Collects only the characters '0' to '9', in order, by matching each character against
        // the ten one-digit strings above.
        for(int i = 0; i < cArr.length; i++){
            for(int x = 0; x < arr.size();x++){
                if((cArr[i]+"").equals(arr.get(x))){
                    arrPtr.add(arr.get(x));
                }
            }
        }

        char cArrPtr[] = getCurrentCountry().pattern.toCharArray();
        String strPtr = "";

        int x = 0;
        // Fills each 'X' with the next digit and copies other pattern characters, stopping once
        // the digits run out. With pattern "XX-XX" and digits "123" the result is "12-3"; digits
        // beyond the number of 'X' slots are dropped.
        for(int i = 0; i < cArrPtr.length;i++){
            if(x < arrPtr.size()){
                if(cArrPtr[i] == 'X'){
                    strPtr = strPtr + arrPtr.get(x);
                    x++;
                }else{
                    strPtr = strPtr + cArrPtr[i];
                }
            }
        }

        // Stops the setText below from masking its own output a second time.
        allowMask = false;
        field.textField.setText(strPtr);
        field.textField.setSelection(strPtr.length());
    }

    void setDelegate(){
        table.countrySelected = this;
    }

    public eCountry getCurrentCountry(){
        return arrayList.get(indexSelected);
    }

    public void configMobile(){
        field.countryCode.setText("+" + getCurrentCountry().code);
        field.textField.setHint(getCurrentCountry().pattern);
        setImage(context,getCurrentCountry().imageStr,field.flagImage);

        textChanged();
    }

    public void setPhone(String phone){

        // Starts from the first country so code, hint and flag are set even when no code matches.
        indexSelected = 0;
        configMobile();

        for(int i = 0; i < arrayList.size();i++){

            // Scanning stops at the first country whose code is longer than the phone.
            if(phone.length() < arrayList.get(i).code.length())break;

            ArrayList<String> arr = new ArrayList<>();
            for(int x = 0; x < phone.toCharArray().length; x++){
                arr.add(phone.toCharArray()[x] + "");
            }

            String checkCode = "";
            for(int x = 0; x < arrayList.get(i).code.length();x++){
                checkCode = checkCode + arr.get(x);
            }

            // Compares the phone's leading characters with the code. For "380501234567" and code
            // "380" the field gets "501234567". Later matches in the loop overwrite earlier ones.
            if(checkCode.equals(arrayList.get(i).code)){
                indexSelected = i;

                String strPhone = "";
                for(int x = arrayList.get(i).code.length(); x < arr.size();x++){
                    strPhone = strPhone + arr.get(x);
                }

                // The raw remainder is written unmasked; configMobile then masks it once through
                // textChanged.
                allowMask = false;
                field.textField.setText(strPhone);
                configMobile();
            }

        }

    }

    public String getPhone(){
        if(field.textField.getText().toString().equals(""))return "";
        // Returns the country code followed by the field text as shown, including any separators
        // added by the mask.
        return getCurrentCountry().code + field.textField.getText().toString();
    }

    @Override
    public void countrySelected(int index) {
        indexSelected = index;
        configMobile();
    }


    void hideKeyboardFrom(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    static void setImage(Context context, String fileName, ImageView imageView){
        imageView.setImageBitmap(getBitmap(fileName));
    }

    static int pxFromDp(Context context, int dp){
        // Rounds dp times screen density, so 60dp at density 2.0 becomes 120px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The flag images lie beside this class as PNG files named by eCountry.imageStr.
     */
    static Bitmap getBitmap(String fileName){
        // Returns null when no matching resource exists or reading fails; the stream is closed
        // either way.
        try (InputStream stream = eMobiles.class.getResourceAsStream(fileName + ".png")) {
            return stream == null ? null : BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }

}
