/*
 * Shows a tracked vehicle as an osmdroid map marker that draws a text label beside its icon and
 * checks for answers to device commands. The constructor stores the JSON record and makes the
 * paints. initMarker then copies the record into fields and picks the icon and color, initLabel
 * sets the fixed paint styles, and reInitLabel builds and measures the label text. Later updates
 * must call setSettings with a new record before reInitMarker, because initMarker drops the record
 * when it finishes. Chosen and watched flags are kept in step across vehicles through static state
 * in DNS, and the nested CheckCommand task follows a pending command through the cmd fields.
 */
package ua.com.galraria.gpstrackeronline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class Vehicle extends Marker {
    /**
     * Status text from the record: "move", "Offline" or anything else picks the icon, the color
     * and the label style.
     */
    String status;
    /**
     * Heading read from the record's "cource" key and applied as the marker rotation.
     */
    long rotation;
    private Paint labelPaint;
    /**
     * Pixel point that draw uses to place the label, taken from the marker's mPositionPixels in
     * reInitLabel.
     */
    private Point p;
    private String labelText;
    private Paint labelBorder;
    private RectF labelRect;
    private Paint labelInner;
    private String timeString;
    /**
     * Sum of the label's character widths in pixels, set by reInitLabel so draw can size the box
     * without measuring every frame.
     */
    private int textWidth;
    private int color;
    /**
     * Corner radius and inner padding of the label box, 2 * dpi cut to an int.
     */
    private int round;
    private MapActivity context;
    private float dpi;
    /**
     * Latest JSON record. It is non-null only from construction or setSettings until initMarker
     * ends.
     */
    private JSONObject settings;
    private boolean infoShow = false;
    private String device;
    private String speed;
    private int satellites;
    private String sn;
    private String name;
    private String address;
    private String fuel;
    private boolean chosen = false;
    /**
     * A watched vehicle gets the yellow icon, and the map follows it when it moves.
     */
    private boolean isWatched = false;
    /**
     * Command state read by reInitMarker and written by CheckCommand, which sets 1 on an answer
     * and -1 on failure.
     */
    short cmdStatus;
    /**
     * Picks the alert that CheckCommand shows for an answer: 1, 2 or 3, and no alert for other
     * values.
     */
    int cmdType;
    /**
     * Id appended to the answer request in reInitMarker.
     */
    int cmdIndex;
    /**
     * Count of polls in a row that got no answer. It resets to 0 when an answer arrives.
     */
    short cmdCheckCount;
    /**
     * Integer division of 180 by DNS.interval, so an interval of 10 allows 18 unanswered polls.
     */
    private int cmdCheckInterval = 180 / DNS.interval;
    /**
     * Running poll task or null. While it is non-null, reInitMarker starts no new poll.
     */
    private CheckCommand checkCommand;

    /**
     * Order matters: dpi must be known before initLabel sets the stroke width, and initMarker must
     * fill name and status before reInitLabel reads them. The map view's context is cast to
     * MapActivity, so this marker needs a map hosted by that activity.
     */
    public Vehicle(MapView mapView, JSONObject jo) throws JSONException {
        super(mapView);
        context = (MapActivity) mapView.getContext();
        settings = jo;
        labelRect = new RectF();
        labelPaint = new Paint();
        labelBorder = new Paint();
        labelInner = new Paint();
        dpi = getDPI();
        initMarker();
        initLabel();
        reInitLabel();
    }

    /**
     * Copies the stored record into fields, then sets the rotation, the icon and the status color.
     * Keys are read in order, and a missing or mistyped key skips the rest of the try block, so
     * later fields keep their previous values. settings must be non-null on entry and is null on
     * return.
     */
    public void initMarker() {
        try {
            name = settings.getString("name");
            status = settings.getString("status");

            satellites = settings.getInt("satellites");
            device = settings.getString("model");
            // The duration text from the server has its day, hour, minute and second words
            // replaced by the app's localized strings.
            timeString = settings.getString("status_time_length");
            timeString = timeString.replaceAll("час", context.getString(R.string.hour));
            timeString = timeString.replaceAll("мин", context.getString(R.string.minute));
            timeString = timeString.replaceAll("сек", context.getString(R.string.second));
            timeString = timeString.replaceAll("д", context.getString(R.string.day));
            // Fuel text is set only for GT06N devices. An oil_electric value other than "0" or "1"
            // leaves fuel as it was.
            if (device.equals("GT06N")) {
                switch (settings.getString("oil_electric")) {
                    case "0":
                        fuel = context.getString(R.string.fuel_supply_on);
                        break;
                    case "1":
                        fuel = context.getString(R.string.fuel_supply_off);
                        break;
                    default:
                        break;
                }
            }
            sn = settings.getString("sn");

            speed = settings.getString("speed");
            // Both the icon and the info window are anchored at the icon's center.
            this.setAnchor(0.5f, 0.5f);
            setInfoWindow(MapActivity.infoWindow);
            this.setInfoWindowAnchor(0.5f, 0.5f);
            // Coordinates arrive as whole numbers in 1e-7 degrees, so 504500000 becomes 50.45. The
            // product is computed in double, which keeps all their digits.
            setPosition(new GeoPoint(settings.getLong("latitude") * 0.0000001, settings.getLong("longitude") * 0.0000001));
            rotation = settings.getLong("cource");
        } catch (JSONException ignored) {
        }
        this.setRotation(rotation);
        // API 21 and later use the getDrawable overload that takes a theme, older versions the
        // one-argument form. Both branches pick the same icons: yellow when watched, otherwise
        // green for move, gray for Offline and blue for any other status.
        if (Build.VERSION.SDK_INT >= 21) {
            switch (status) {
                case "move":
                    if (isWatched) {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_yellow, null));
                    } else {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_green, null));
                    }
                    // color is what getColor returns: red for move, gray for Offline, blue for
                    // everything else.
                    color = Color.RED;
                    break;
                case "Offline":
                    if (isWatched) {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_yellow, null));
                    } else {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_gray, null));
                    }
                    color = Color.GRAY;
                    break;
                default:
                    if (isWatched) {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_yellow, null));
                    } else {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_blue, null));
                    }
                    color = Color.BLUE;
                    break;
            }
        } else {
            //noinspection deprecation
            switch (status) {
                case "move":
                    if (isWatched) {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_yellow));
                    } else {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_green));
                    }
                    color = Color.RED;
                    break;
                case "Offline":
                    if (isWatched) {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_yellow));
                    } else {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_gray));
                    }
                    color = Color.GRAY;
                    break;
                default:
                    if (isWatched) {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_yellow));
                    } else {
                        this.setIcon(context.getResources().getDrawable(R.drawable.car_blue));
                    }
                    color = Color.BLUE;
                    break;
            }
        }
        // Drops the record, so the next reInitMarker needs a fresh setSettings first.
        settings = null;
    }

    /**
     * Refreshes the marker from the record given to setSettings, which must be called first. It
     * saves the old position and label inputs, so the label is measured again only when status,
     * speed or time text changed. A shown info window is reopened to show the new values, and the
     * map pans when a watched vehicle has moved.
     */
    public void reInitMarker() {
        GeoPoint oldGp = getPosition();
        String oldStatus = status;
        String oldSpeed = speed;
        String oldTimeString = timeString;
        initMarker();
        if (!oldStatus.equals(status) || !oldSpeed.equals(speed) || !oldTimeString.equals(timeString)) {
            reInitLabel();
        }
        if (isInfoShow()) {
            MapActivity.reopenInfoWindow(this);
        }
        if (hasMoved(oldGp, getPosition()) && isWatched) {
            MapActivity.map.getController().animateTo(this.getPosition());
        }
        // cmdStatus 2 means a command awaits its answer, and CheckCommand sets it to 1 or -1. The
        // field is cleared when the answer is handled, so each refresh in this state sends one
        // more answer request unless one is still running.
        if (cmdStatus == 2 && checkCommand == null) {
            checkCommand = new CheckCommand();
            checkCommand.executeOnExecutor(DNS.THREAD_POOL_EXECUTOR, "https://tracking-service.example/?loc=mobile_tracker_answer&id=" + cmdIndex, DNS.username, DNS.password);
        }
    }


    /**
     * Posts to the activity's UI thread, so it can be called from any thread; showAlert does the
     * same.
     */
    public void showToast(final String message) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                context.showToast(message);
            }
        });
    }

    public void showAlert(final boolean isShare, final String... message) {
        context.runOnUiThread(new Runnable() {
            public void run() {
                context.showAlert(isShare, message);
            }
        });
    }

    /**
     * Compares the coordinates exactly. It returns false when either point is null, so a first
     * position never counts as a move.
     */
    public boolean hasMoved(GeoPoint oldGp, GeoPoint newGp) {
        return (oldGp != null && newGp != null && (oldGp.getLatitude() != newGp.getLatitude() || oldGp.getLongitude() != newGp.getLongitude()));
    }

    /**
     * Sets the paints that do not depend on status: a half-transparent gray border 2 * dpi wide,
     * and a white fill at alpha 200.
     */
    public void initLabel() {

        labelBorder.setARGB(128, 128, 128, 128);
        labelBorder.setStyle(Paint.Style.STROKE);
        labelBorder.setStrokeWidth(2 * dpi);

        labelInner.setARGB(255, 255, 255, 255);
        labelInner.setAlpha(200);
        labelInner.setStyle(Paint.Style.FILL);

        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.LEFT);
    }

    /**
     * Builds the label from name plus a suffix that depends on status, and styles labelPaint from
     * the DNS settings for that status: _a for move, _o for Offline and _p for the rest. Move
     * appends speed and its unit; the others append the time text.
     */
    public void reInitLabel() {
        p = mPositionPixels;
        labelText = name;

        switch (status) {
            case "move":
                labelPaint.setColor(DNS.labelFontColor_a);
                labelPaint.setFakeBoldText(DNS.isLabelFontBold_a);
                labelPaint.setAlpha(DNS.labelFontOpacity_a);
                labelPaint.setTextSize(DNS.labelFontSize_a);
                if (DNS.isLabelInfoShown_a) {
                    labelText += " - " + speed + " " + context.getString(R.string.vehicle_speed_m);
                }
                break;
            case "Offline":
                labelPaint.setColor(DNS.labelFontColor_o);
                labelPaint.setFakeBoldText(DNS.isLabelFontBold_o);
                labelPaint.setAlpha(DNS.labelFontOpacity_o);
                labelPaint.setTextSize(DNS.labelFontSize_o);
                if (DNS.isLabelInfoShown_o) {
                    labelText += " - " + timeString;
                }
                break;
            default:
                labelPaint.setColor(DNS.labelFontColor_p);
                labelPaint.setFakeBoldText(DNS.isLabelFontBold_p);
                labelPaint.setAlpha(DNS.labelFontOpacity_p);
                labelPaint.setTextSize(DNS.labelFontSize_p);
                if (DNS.isLabelInfoShown_p) {
                    labelText += " - " + timeString;
                }
        }
        textWidth = 0;
        float[] widths = new float[labelText.length()];
        labelPaint.getTextWidths(labelText, widths);
        for (float width : widths) {
            textWidth += width;
        }
        // With dpi 2.0 this gives 4, used as both corner radius and padding.
        round = (int) (2 * dpi);
    }

    /**
     * The shadow flag is ignored, and all drawing goes through the two-argument draw.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        draw(canvas, mapView);
    }

    /**
     * Draws the icon, then a rounded box that starts 1.2 text sizes to the right of the marker
     * point and is centered on it vertically. With textSize 20, round 4 and p at (100, 200), the
     * box spans x from 124 to 132 + textWidth and y from 190 to 218. The text baseline starts at
     * (128, 210).
     */
    public void draw(Canvas canvas, MapView mapView) {
        super.draw(canvas, mapView, false);
        int left = p.x + (int) (labelPaint.getTextSize() * 1.2);
        int top = p.y - (int) (labelPaint.getTextSize() / 2);
        int right = left + textWidth + 2 * round;
        int bottom = top + (int) labelPaint.getTextSize() + 2 * round;

        labelRect.set(left, top, right, bottom);

        // While any vehicle is chosen, only the chosen one draws a label. The others get alpha 200
        // of 255 (the marker's alpha runs from 0 to 1) and no label.
        if (DNS.chosenPresents) {
            if (chosen) {
                setAlpha(1f);
                // The fill goes down before the border so the border stays visible on top.
                canvas.drawRoundRect(labelRect, round, round, labelInner);
                canvas.drawRoundRect(labelRect, round, round, labelBorder);
                canvas.drawText(labelText, p.x + (int) (labelPaint.getTextSize() * 1.2) + round, p.y + (int) (labelPaint.getTextSize() / 2), labelPaint);
            } else {
                mAlpha = 200f / 255;
                this.setAlpha(mAlpha);
            }
        } else {
            canvas.drawRoundRect(labelRect, round, round, labelInner);
            canvas.drawRoundRect(labelRect, round, round, labelBorder);
            canvas.drawText(labelText, p.x + (int) (labelPaint.getTextSize() * 1.2) + round, p.y + (int) (labelPaint.getTextSize() / 2), labelPaint);
        }
    }

    public int getColor() {
        return color;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getTimeString() {
        return timeString;
    }

    public String getDevice() {
        return device;
    }

    public String getSpeed() {
        return speed;
    }

    public int getSatellites() {
        return satellites;
    }

    public String getStatus() {
        return status;
    }

    public String getSn() {
        return sn;
    }

    public String getName() {
        return name;
    }

    public String getFuel() {
        return fuel;
    }

    public void setSettings(JSONObject settings) {
        this.settings = settings;
    }

    public void setInfoShown(boolean infoShown) {
        infoShow = infoShown;
    }

    public boolean isInfoShow() {
        return infoShow;
    }

    /**
     * Returns scaledDensity, which also follows the user's font size setting, so the border width
     * and the corners scale with it.
     */
    public float getDPI() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.scaledDensity;
    }

    public boolean isWatched() {
        return isWatched;
    }

    /**
     * Setting true first clears the flag on every vehicle in DNS.vehicles and on DNS.mySelf, so
     * this marker is left as the only watched one among them. mySelf's info window is closed and
     * reopened to show the change. Setting false touches only this vehicle, which also ends the
     * recursive calls.
     */
    public void setIsWatched(boolean isWatched) {
        if (isWatched) {
            if (DNS.vehicles != null) {
                for (Vehicle v : DNS.vehicles) {
                    if (v.isWatched()) {
                        v.setIsWatched(false);
                    }
                }
            }
            if (DNS.mySelf != null) {
                if (DNS.mySelf.isWatched()) {
                    DNS.mySelf.setIsWatched(false);
                    DNS.mySelf.closeInfoWindow();
                    DNS.mySelf.showInfoWindow();
                }
            }
        }
        this.isWatched = isWatched;
    }

    @Override
    public boolean onLongPress(MotionEvent event, MapView mapView) {
        boolean touched = hitTest(event, mapView);
        if (touched) {
            context.deviceMenu(this);
        }
        return touched;
    }

    @Override
    protected boolean onMarkerClickDefault(Marker marker, MapView mapView) {
        MapActivity.map.getController().animateTo(this.getPosition());
        for (Vehicle veh : DNS.vehicles) {
            if (veh.isChosen()) {
                veh.setChosen(false);
            }
        }
        this.setChosen(true);
        for (Vehicle veh : DNS.vehicles) {
            if (veh.isInfoShow()) {
                veh.setInfoShown(false);
            }
        }
        this.showInfoWindow();
        MapActivity.refreshVehicleListData();
        return true;
    }

    public boolean isChosen() {
        return chosen;
    }

    /**
     * Also writes the shared DNS.chosenPresents flag, so that flag follows the latest call on any
     * vehicle.
     */
    public void setChosen(boolean choosen) {
        chosen = choosen;
        DNS.chosenPresents = choosen;
    }

    // Polls the server for the answer to a command sent to the device.
    private class CheckCommand extends PostRequest {

        /**
         * Frees the slot so the next reInitMarker can start a new poll.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            checkCommand = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Clears the outer reference when the answer is handled or the task is cancelled, so
            // the next refresh can start another request.
            checkCommand = null;
            // "-1" means no answer yet, as does "" (the request failed), and the command fails
            // after more than cmdCheckInterval of these in a row (the 19th with an interval of 18).
            // "-2" fails at once. Any other text is the answer: the counter resets and cmdStatus
            // becomes 1.
            switch (result) {
                case "":
                case "-1":
                    cmdCheckCount++;
                    if (cmdCheckCount > cmdCheckInterval) {
                        showToast(getName() + " - " + context.getString(R.string.cmd_fail));
                        cmdStatus = -1;
                    }
                    break;
                case "-2":
                    showToast(getName() + " - " + context.getString(R.string.cmd_fail));
                    cmdStatus = -1;
                    break;
                default:
                    MapActivity.refreshVehicleListData();
                    cmdCheckCount = 0;
                    cmdStatus = 1;
                    // Type 1 shows the answer text with "Current position! " removed and <br>
                    // turned into new lines, with sharing enabled. Types 2 and 3 show fixed
                    // fuel-off and fuel-on messages.
                    switch (cmdType) {
                        case 1:
                            showAlert(true, getName(), result.replace(("Current position! "), "").replaceAll("<br>", "\n"));
                            break;
                        case 2:
                            showAlert(false, getName(), context.getString(R.string.cmd_fuel_off));
                            break;
                        case 3:
                            showAlert(false, getName(), context.getString(R.string.cmd_fuel_on));
                            break;
                    }
            }
        }
    }
}
