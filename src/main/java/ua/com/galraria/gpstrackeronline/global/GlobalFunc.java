/*
 * Static helpers shared by the app's screens: enabling views, keyboard control, network checks, dp
 * and px conversion, building bitmaps and map markers, date formatting, HTML conversion,
 * great-circle distance, restyling the WPmask country picker, and logout. The methods keep no
 * state of their own. logout and configWPMASK work through the static
 * AfterAuthController.controller and PreAuthController.controller screens, and logout clears the
 * "GPSOnline" preferences before handing control back to the pre-auth screen.
 */
package ua.com.galraria.gpstrackeronline.global;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.icu.util.Calendar;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.afterAuth.AfterAuthController;
import ua.com.galraria.gpstrackeronline.preAuth.PreAuthController;

import wpmask.WPmask;

public class GlobalFunc {

    /**
     * Sets the flag on the view itself and then, depth-first, on every descendant, so disabling a
     * layout also disables each nested button and field.
     */
    public static void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int idx = 0; idx < group.getChildCount(); idx++) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }

    /**
     * Rotates about the origin, and createBitmap sizes the result to the rotated bounds, so
     * turning a 100x40 bitmap by 90 degrees gives 40x100. The true argument filters the pixels.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Focus is requested first so the keyboard has a target. toggleSoftInput flips the current
     * state, so calling this while the keyboard is already up can hide it.
     */
    public static void showKeyboard(EditText field, Context context) {
        field.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }


    /**
     * Returns true when either Wi-Fi or mobile data is connected. A missing NetworkInfo counts as
     * disconnected, and no other network type is checked.
     */
    public static boolean checkNetworkStatus(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mData = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (((mWifi == null) || !mWifi.isConnected()) && ((mData == null) || !mData.isConnected())) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * Divides by the display density: at density 2.0, 30 px gives 15 dp. pxFromDp below multiplies
     * instead, so 15 dp gives 30 px.
     */
    public static float dpFromPx(final Context context, final float px)
    {
        return px / context.getResources().getDisplayMetrics().density;
    }
    public static float pxFromDp(final Context context, final float dp)
    {
        return dp * context.getResources().getDisplayMetrics().density;
    }
    /**
     * Returns a new bitmap with the text painted near the top-left and leaves the input unchanged.
     * Any exception, including a null text, makes it return null.
     */
    public static Bitmap drawTextToBitmap(Context mContext, Bitmap bitmapSource, String mText) {
        try {
            Resources resources = mContext.getResources();
            float scale = resources.getDisplayMetrics().density;

            // A Canvas needs a mutable bitmap, so the source is copied with its own config. When
            // getConfig reports none, the copy falls back to ARGB_8888.
            android.graphics.Bitmap.Config bitmapQuality = bitmapSource.getConfig();
            if (bitmapQuality == null) {
                bitmapQuality = Bitmap.Config.ARGB_8888;
            }
            bitmapSource = bitmapSource.copy(bitmapQuality, true);

            Canvas canvas = new Canvas(bitmapSource);
            // new antialised Paint
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // text color - white
            paint.setColor(Color.WHITE);
            // text size in pixels
            paint.setTextSize((int) pxFromDp(mContext, 15));

            // draw text towards the top-left of the Canvas
            Rect bounds = new Rect();
            // The text's measured size feeds into the position below.
            paint.getTextBounds(mText, 0, mText.length(), bounds);
            // Example: a 110x55 bitmap with text measuring 33x11 px gives x = 77 / 5.5 = 14 and y
            // = 66 / 5.5 = 12. At density 2 the text is drawn at 28, 24, and y is the text
            // baseline.
            int x = (int) ((bitmapSource.getWidth() - bounds.width()) / 5.5);
            int y = (int) ((bitmapSource.getHeight() + bounds.height()) / 5.5);

            canvas.drawText(mText, x * scale, y * scale, paint);

            return bitmapSource;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The scale factors are target size over current size, so 200x100 resized to 100x100 gives 0.5
     * and 1.0. The false argument skips filtering.
     */
    public static Bitmap getResizedBitmap(Bitmap bm, float newWidth, float newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        // The source is recycled, so callers must not use bm after this returns. An immutable bm
        // at its own size comes back as the result itself, and is then kept.
        if (resizedBitmap != bm) {
            bm.recycle();
        }
        return resizedBitmap;
    }
    /**
     * The bounds must be set before draw, or the drawable has no area to paint into. The vector is
     * rendered at its intrinsic size into an ARGB_8888 bitmap, keeping transparency, and then
     * wrapped as a map marker icon.
     */
    public static BitmapDescriptor bitmapDescriptorFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }
    /**
     * Same rendering as bitmapDescriptorFromVector, but returns the plain bitmap.
     */
    public static Bitmap bitmapFromVector(Context context, int vectorResId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * The order matters here: the login is read for the topic name before the editor removes it.
     * commit writes synchronously, so the keys are gone before navigation starts. The controller
     * is cleared last, after which AlertNotification's static methods do nothing.
     */
    public static void logout(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("GPSOnline",
                Context.MODE_MULTI_PROCESS);
        // The topic is the stored user login, or "s" when none is stored. The unsubscribe runs
        // asynchronously and its outcome is only logged.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(
                        preferences.getString(MyDbKeys.user_login, "s"))
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        String msg = "Всё плохо";
                        if (task.isSuccessful()) {
                            msg = "unsubscribeFromTopic";
                        }
                        Log.e(GlobalVar.TAG, msg);
                    }
                });

        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(MyDbKeys.token);
        editor.remove(MyDbKeys.user_login);
        editor.remove(MyDbKeys.trafficStatus);
        editor.remove(MyDbKeys.mapType);
        editor.remove(MyDbKeys.myLocationStatus);
        editor.remove(MyDbKeys.firebaseToken);
        editor.remove(MyDbKeys.titleNotification);
        editor.remove(MyDbKeys.bodyNotification);
        editor.remove(MyDbKeys.firebaseConnected);
        editor.remove(MyDbKeys.userSettings);
        editor.remove(MyDbKeys.trackerSettings);
        editor.commit();

        AfterAuthController.controller.toPreAuthController();
        AfterAuthController.controller = null;
    }
    /**
     * Calendar.MONTH is zero-based, hence the plus one. Day and month are padded to two digits, so
     * MONTH 0 with day 7 gives yyyy-01-07.
     */
    public static String formatDate(Calendar currentDate) {
        String dd = null;
        String mm = null;
        String yyyy = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mm = "" + (currentDate.get(Calendar.MONTH) + 1);
            dd = "" + currentDate.get(Calendar.DAY_OF_MONTH);
            yyyy = "" + currentDate.get(Calendar.YEAR);
        }
        // Only one-digit values gain a leading zero; two-digit values pass through unchanged.
        if (dd.length() == 1) {
            dd = "0" + dd;
        }
        if (mm.length() == 1) {
            mm = "0" + mm;
        }
        return yyyy + "-" + mm + "-" + dd;
    }
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }


    /**
     * Restyles the country menu of a WPmask phone field. It makes the box clickable, drops its
     * delimiter and bottom row, and resizes the flag and delimiter. It then inserts a 60 dp
     * header, holding a title and a close icon, above the existing entries, followed by a 1 dp
     * divider.
     */
    public static void configWPMASK(WPmask numberField) {
        numberField.MenuCountry_box.setClickable(true);
        numberField.MenuCountry_box.removeView(numberField.MenuCountry_border_delimeter);
        numberField.MenuCountry_box.removeView(numberField.MenuCountry_bottom);
        // The close button is detached from the bottom row because the new header supplies its own
        // close icon.
        numberField.MenuCountry_bottom.removeView(numberField.MenuCountry_bottom_button_close);


        // The flag becomes 40 dp wide and full height, with 12 dp margins on each side.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                (int) pxFromDp(numberField.getContext(), 40),
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        params.setMargins(
                (int) pxFromDp(numberField.getContext(), 12),
                (int) pxFromDp(numberField.getContext(), 12),
                (int) pxFromDp(numberField.getContext(), 12),
                (int) pxFromDp(numberField.getContext(), 12)
        );
        numberField.Flag.setLayoutParams(params);

        numberField.Delimetr.setLayoutParams(new LinearLayout.LayoutParams(
                (int) pxFromDp(numberField.getContext(), 1),
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        LinearLayout ll = new LinearLayout(numberField.getContext());

        LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int) pxFromDp(numberField.getContext(), 60)
        );
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setBackgroundColor(Color.WHITE);
        ll.setLayoutParams(llParam);

        TextView textView = new TextView(numberField.getContext());
        // WRAP_CONTENT width with weight 1 lets the title take up the leftover width, which pushes
        // the close icon to the end of the row.
        LinearLayout.LayoutParams text_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
        text_params.setMarginStart((int) pxFromDp(numberField.getContext(), 10));
        // The title string comes from the pre-auth screen when it exists, and otherwise from the
        // after-auth screen.
        if (PreAuthController.controller == null) {
            textView.setText(AfterAuthController.controller.getString(R.string.countryChoicing));
        } else {
            textView.setText(PreAuthController.controller.getString(R.string.countryChoicing));
        }
        textView.setTextAppearance(numberField.getContext(),R.style.fontH1);
        textView.setTextColor(Color.BLACK);
        textView.setLayoutParams(text_params);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        ll.addView(textView);

        ImageView close = new ImageView(numberField.getContext());

        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                (int) pxFromDp(numberField.getContext(), 30),
                (int) pxFromDp(numberField.getContext(), 30)
        );
        closeParams.gravity = Gravity.CENTER;
        closeParams.setMarginEnd((int) pxFromDp(numberField.getContext(), 10));
        close.setBackgroundResource(R.drawable.image_close);
        close.setLayoutParams(closeParams);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the icon closes the country dialog.
                numberField.countriesDialog.dismiss();

            }
        });
        ll.addView(close);

        // A 1 dp divider, inset 10 dp at both ends, separates the header from the list.
        LinearLayout line = new LinearLayout(numberField.getContext());
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                (int) pxFromDp(numberField.getContext(), 1));
        lineParams.setMarginEnd((int) pxFromDp(numberField.getContext(), 10));
        lineParams.setMarginStart((int) pxFromDp(numberField.getContext(), 10));
        line.setLayoutParams(lineParams);
        line.setBackgroundColor(numberField.getResources().getColor(R.color.shadow));

        // Indices 0 and 1 place the header and then the divider above everything already in the
        // box.
        numberField.MenuCountry_box.addView(ll, 0);
        numberField.MenuCountry_box.addView(line, 1);

    }

    /**
     * Wraps the whole message in CDATA markers before parsing it with the single-argument
     * Html.fromHtml.
     */
    public static Spanned convertToHtml(String fullTextMessage){
        return Html.fromHtml("<![CDATA[" + fullTextMessage + "]]>");
    }

    /**
     * Uses the haversine formula with the earth radius in miles, then multiplies by 1609 meters
     * per mile. For example, two points one degree of latitude apart give c of about 0.017453,
     * which is about 69.09 miles, or roughly 111,170 meters.
     */
    public static float distance(double lat_a, double lng_a, double lat_b, double lng_b) {
        double earthRadius = 3958.75;
        double latDiff = Math.toRadians(lat_b - lat_a);
        double lngDiff = Math.toRadians(lng_b - lng_a);
        double a = Math.sin(latDiff / 2) * Math.sin(latDiff / 2) +
                Math.cos(Math.toRadians(lat_a)) * Math.cos(Math.toRadians(lat_b)) *
                        Math.sin(lngDiff / 2) * Math.sin(lngDiff / 2);
        // atan2 keeps the central angle accurate for both very close and nearly opposite points.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double distance = earthRadius * c;

        int meterConversion = 1609;

        return (float) (distance * meterConversion);
    }
}
