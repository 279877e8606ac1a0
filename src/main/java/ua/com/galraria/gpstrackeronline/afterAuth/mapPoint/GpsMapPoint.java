/*
 * Keeps one vehicle or parking stop on a Google map as a flat, rotated icon marker plus, except
 * for stops, a second marker showing a text label beside it. The constructor reads the JSON record
 * through setParams, adds the markers, then draws the label and icon. Later records pass through
 * update, which reparses and then moves, relabels and re-icons only what setParams flagged as
 * changed. The type chosen at construction decides which JSON keys are read and whether the label
 * marker exists.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.mapPoint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.R;
import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.GlobalVar;
import ua.com.galraria.gpstrackeronline.global.PicassoCache;

public class GpsMapPoint {
    public Marker car;
    public Marker carLabel;
    public Double latitude = 0.0;
    public Double longitude = 0.0;
    public String sn;
    /**
     * Icon name used to build the download URL and to pick the placeholder colour.
     */
    public String image = "1";
    public Integer cource = 0;
    public Integer cmd;
    public Context context;

    /**
     * Label parts by index: 0 is the text and 2 its colour string for Color.parseColor.
     */
    public ArrayList<String> label = new ArrayList<>();

    /**
     * Filled only for tracking points, from the record's panel array.
     */
    public ArrayList<String> panel = new ArrayList<>();

    /**
     * Rows of title/value objects serialised into the icon marker's snippet for the info window.
     */
    public JSONArray popup = new JSONArray();

    /**
     * Icon edge in pixels, 40dp by default; it also sets how far right the label is pushed.
     */
    public float sizeIcon = 0;

    public GoogleMap googleMap;

    private Boolean needImage = true;
    // Picasso keeps its target only weakly: the load in flight is held here.
    private Target imageTarget;
    /**
     * The need* flags are set by setParams when a value changed and cleared once moveMarkers,
     * configLabel or setImage has applied it.
     */
    private Boolean needCourse;
    private Boolean needLabel;
    private Boolean needPos;
    private Boolean forTracking = false;
    private Boolean forHistory = false;
    private Boolean forStopAction = false;

    private TextView textView;
    private ImageView imageView;

    public GpsMapPoint(JSONObject data, JSONObject params, GoogleMap googleMap, Context context, GpsMapPointType type) {
        // With no map the object is left empty: car stays null and no field is parsed.
        if (googleMap == null) return;
        sizeIcon = GlobalFunc.pxFromDp(context, 40);

        switch (type) {
            case history:
                forHistory = true;
                break;
            case tracking:
                forTracking = true;
                break;
            case stopAction:
                forStopAction = true;
                break;
        }

        this.context = context;

        // Seeds label index 0 so setParams can compare the first text; stop points skip it because
        // setParams returns before that comparison.
        if (!forStopAction)
            this.label.add("1");
        setParams(data, params);

        this.googleMap = googleMap;

        car = googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(latitude, longitude))
                .flat(true)
                .anchor(0.5f, 0.5f)
                .rotation(cource));

        // The second marker carries only the label bitmap, drawn at 80% opacity.
        if (!forStopAction)
            carLabel = googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude))
                    .flat(true)
                    .alpha(0.8f)
                    .anchor(-0.5f, 0.5f));

        // Snippet rows and the "lon lat" title are what the info window reads; history points get
        // neither.
        if (forTracking || forStopAction) {
            car.setSnippet(popup.toString());
            car.setTitle(longitude + " " + latitude);
        }

        if (!forStopAction) {
            configLabel();
        }

        setImage();
    }


    /**
     * Renders mText centred on a white, grey-bordered bitmap sized 1.1 times the text width by 1.4
     * times textSize: a 100px-wide text at size 26 gives a 110 by 36 bitmap.
     */
    public Bitmap drawText(String mText, int textSize, String textColor) {

        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(Color.parseColor(textColor));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.ascent();

        // get text width
        float text_width = paint.measureText(mText) + 0;

        // create bitmap
        Bitmap bitmap = Bitmap.createBitmap(
                (int) (text_width * 1.1), (int) (textSize * 1.4), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        // fill background
        Paint rPaint = new Paint();
        rPaint.setStyle(Paint.Style.FILL);
        rPaint.setColor(Color.WHITE);
        canvas.drawPaint(rPaint);

        // draw border
        Paint border = new Paint();
        border.setStyle(Paint.Style.STROKE);
        border.setColor(Color.GRAY);
        border.setStrokeWidth(GlobalFunc.pxFromDp(context, 1));
        RectF boarder = new RectF(0, 0, (int) (text_width * 1.1), (int) (textSize * 1.4));
        canvas.drawRect(boarder, border);

        // draw text to the canvas center
        int y = (int) (canvas.getHeight() / 2 - (paint.descent() + paint.ascent()) / 2.0F);
        // Ascent is negative, so subtracting half the sum of descent and ascent lowers the
        // baseline until the middle of the glyphs meets the middle of the bitmap.
        canvas.drawText(mText, canvas.getWidth() / 2, y, paint);

        return bitmap;
    }

    void configLabel() {

        // Runs only after setParams saw new label text; a colour change with the same text is not
        // redrawn.
        if (needLabel) {
            needLabel = false;
            int textSize = (int) GlobalFunc.pxFromDp(context, 13);
            Bitmap bmp = drawText(label.get(0), textSize, label.get(2));
            // A negative anchor puts the bitmap's left edge sizeIcon pixels right of the point:
            // with sizeIcon 120 and width 110, anchorX is about -1.09, so the label starts one
            // icon width right of the icon centre.
            float anchorX = (sizeIcon / bmp.getWidth()) * -1;
            carLabel.setAnchor(anchorX, 0.5f);
            carLabel.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
        }
    }

    void setParams(JSONObject data, JSONObject params) {
        // Looks for the key in the serialised params text; big gives 55dp, small 40dp and any
        // other value 45dp, and when the key is absent, as in every update call, the size stays.
        if (params.toString().contains("tracker_img_size")) {
            try {
                if (params.getString("tracker_img_size").equals("big")) {
                    sizeIcon = GlobalFunc.pxFromDp(context, 55);
                } else if (params.getString("tracker_img_size").equals("small")) {
                    sizeIcon = GlobalFunc.pxFromDp(context, 40);
                } else {
                    sizeIcon = GlobalFunc.pxFromDp(context, 45);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            // Stop records build three popup rows from the start time, the end time and the
            // length, taking the second space-separated part of each date string. The early return
            // leaves course, label and image fields untouched.
            if (forStopAction) {
                needPos = true;
                longitude = data.getDouble("lon");
                latitude = data.getDouble("lat");
                JSONArray array = new JSONArray();
                JSONObject startItem = new JSONObject();
                startItem.put("title", context.getString(R.string.start));
                startItem.put("value", data.getString("date_begin").split(" ")[1]);
                array.put(startItem);
                JSONObject endItem = new JSONObject();
                endItem.put("title", context.getString(R.string.end));
                endItem.put("value", data.getString("date_end").split(" ")[1]);
                array.put(endItem);
                JSONObject durationItem = new JSONObject();
                durationItem.put("title", context.getString(R.string.duration));
                durationItem.put("value", data.getString("time_length"));
                array.put(durationItem);
                popup = array;
                return;
            }
            if (forTracking) {
                // Unchanged coordinates leave needPos false, so moveMarkers skips the marker and
                // its title.
                if (longitude == data.getDouble("longitude") && latitude == data.getDouble("latitude")) {
                    needPos = false;
                } else {
                    needPos = true;
                }

                longitude = data.getDouble("longitude");
                latitude = data.getDouble("latitude");
                sn = data.getString("sn");

                // A new icon name re-arms the download in setImage.
                if (!image.equals(data.getString("image")))
                    needImage = true;

                image = data.getString("image");
                cmd = data.getInt("cmd");

            } else {
                // History records always mark the position for moving.
                needPos = true;
                longitude = data.getDouble("lon");
                latitude = data.getDouble("lat");

                if (!image.equals(data.getString("tracker_img_name")))
                    needImage = true;

                image = data.getString("tracker_img_name");
            }

            // The course is compared before it is overwritten, so only a changed value triggers
            // setRotation.
            if (cource == data.getInt("cource")) {
                needCourse = false;
            } else {
                needCourse = true;
            }
            cource = data.getInt("cource");


            JSONArray tmp;
            if (forTracking) {
                tmp = data.getJSONArray("label");
            } else {
                // History labels are built here: the speed with its unit, then an entry at index
                // 1, then a colour chosen by action: red for overspeed, blue for park, green
                // otherwise.
                tmp = new JSONArray();

                tmp.put(data.getString("speed") + " " + context.getString(R.string.kmAnHour));
                tmp.put("1221");
                if (data.getString("action").equals("overspeed")) {
                    tmp.put("#ff0000");
                } else if (data.getString("action").equals("park")) {
                    tmp.put("#0000ff");
                } else {
                    tmp.put("#008000");
                }
            }

            // Compares only the text at index 0 with the previous label; the first call compares
            // against the "1" seed.
            if (label.get(0).equals(tmp.getString(0))) {
                needLabel = false;
            } else {
                needLabel = true;
            }


            // Replaces the whole label, so a record with fewer entries shrinks it; configLabel
            // needs index 2 to exist.
            label.clear();
            for (int i = 0; i < tmp.length(); i++) {
                label.add(tmp.getString(i));
            }

            if (forTracking) {
                panel.clear();
                JSONArray array = data.getJSONArray("panel");
                for (int i = 0; i < array.length(); i++) {
                    panel.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void setImage() {
        // Stop points use the local parking drawable and never download.
        if (forStopAction) {
            car.setIcon(GlobalFunc.bitmapDescriptorFromVector(context, R.drawable.image_parking));
            return;
        }

        if (needImage) {

            // Downloads the named icon from the server, resized square to sizeIcon; needImage
            // stays true until it arrives, so a failed load is tried again on the next update.
            PicassoCache.getPicassoInstance(context)
                    .load(GlobalVar.domain + "media/map_icons/" + image + ".png")
                    .resize((int) sizeIcon, (int) sizeIcon)
                    .into(imageTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            try {
                                car.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
                                needImage = false;
                            } catch (IllegalArgumentException e) {

                            }
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            // While loading, a bundled car of the colour named in the image string
                            // stands in; if the name holds none of these colours, the old icon
                            // stays.
                            if (image.contains("red")) {
                                Bitmap bmp = GlobalFunc.bitmapFromVector(context, R.drawable.car1_red);
                                bmp = GlobalFunc.getResizedBitmap(bmp, sizeIcon, sizeIcon);
                                car.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                            }
                            if (image.contains("green")) {
                                Bitmap bmp = GlobalFunc.bitmapFromVector(context, R.drawable.car1_green);
                                bmp = GlobalFunc.getResizedBitmap(bmp, sizeIcon, sizeIcon);
                                car.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                            }
                            if (image.contains("blue")) {
                                Bitmap bmp = GlobalFunc.bitmapFromVector(context, R.drawable.car1_blue);
                                bmp = GlobalFunc.getResizedBitmap(bmp, sizeIcon, sizeIcon);
                                car.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                            }
                            if (image.contains("grey")) {
                                Bitmap bmp = GlobalFunc.bitmapFromVector(context, R.drawable.car1_grey);
                                bmp = GlobalFunc.getResizedBitmap(bmp, sizeIcon, sizeIcon);
                                car.setIcon(BitmapDescriptorFactory.fromBitmap(bmp));
                            }
                        }
                    });
        }
    }

    public void removeFromMap() {
        // Stop points have only the icon marker to remove.
        car.remove();
        if (!forStopAction)
            carLabel.remove();
    }

    void moveMarkers() {
        if (this.needCourse) {
            this.needCourse = false;
            car.setRotation(cource);
        }
        // The label marker is moved to the same point as the icon.
        if (this.needPos) {
            this.needPos = false;
            car.setPosition(new LatLng(latitude, longitude));
            carLabel.setPosition(new LatLng(latitude, longitude));
            // The info window looks the address up from the title, so it follows the position.
            if (forTracking) {
                car.setTitle(longitude + " " + latitude);
            }
        }
    }

    public void setPopup(JSONArray data) {
        // Replaces the rows and reopens the info window so it is rebuilt from the new snippet.
        popup = data;
        car.setSnippet(data.toString());
        car.showInfoWindow();
    }

    public void update(JSONObject data) {
        // An empty params object keeps the icon size chosen at construction.
        setParams(data, new JSONObject());

        // Refreshes the snippet from popup, which setParams rebuilds only for stop records;
        // tracking points keep the rows last given to setPopup.
        if (forTracking || forStopAction) {
            car.setSnippet(popup.toString());
        }

        // Stop points are never moved or redrawn here; only their snippet changes.
        if (!forStopAction) {
            moveMarkers();
            configLabel();
            setImage();
        }
    }
}
