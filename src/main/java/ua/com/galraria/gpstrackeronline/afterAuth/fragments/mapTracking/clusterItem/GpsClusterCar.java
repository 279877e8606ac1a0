/*
 * Models one vehicle as a map cluster item built from a JSON record, and supplies its marker icon.
 * The constructor initialises its my_db instance with the context, then calls setParams. setParams
 * copies latitude, longitude, the image name and the "cource" heading into fields, and flags which
 * of them changed. getIcon looks the image name up through my_db and, when it is absent, starts a
 * Picasso download whose callback stores the bitmap back under that name. GpsClusterRenderer reads
 * getIcon and course when it draws the marker.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.clusterItem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.galraria.gpstrackeronline.global.GlobalFunc;
import ua.com.galraria.gpstrackeronline.global.PicassoCache;
import ua.com.galraria.gpstrackeronline.global.my_db;

public class GpsClusterCar implements ClusterItem {

    private LatLng position = new LatLng(0, 0);
    private String title;
    private String snippet;
    public  Integer course = 0;
    private String image = "";
    public my_db my_db = new my_db();
    private Boolean needImage = true;
    // Picasso keeps its target only weakly: the load in flight is held here.
    private Target imageTarget;
    /**
     * Null until setParams first runs, then true when the latest record moved the item, false when
     * it did not; needCourse follows the same rule for the heading.
     */
    private Boolean needPos;
    private Boolean needCourse;

    public Context context;

    public GpsClusterCar(JSONObject carJSONSObject, Context cont){
        context = cont;
        my_db.init(context);
        setParams(carJSONSObject);
    }

    /**
     * Keys are read with getDouble, getString and getInt, which throw JSONException when a key is
     * absent. The catch only prints, so fields assigned before the missing key keep their new
     * values: a record with coordinates but no "image" updates position and leaves image and
     * course as they were.
     */
    void setParams(JSONObject data){
        try {
            // проверка старой позиции с новлй
            if (
                    position.longitude == data.getDouble("longitude") &&
                    position.latitude == data.getDouble("latitude")
            ){
                needPos = false;
            }
            else {
                position = new LatLng(data.getDouble("latitude") , data.getDouble("longitude"));
                needPos = true;
            }
            // проверяем картинку
            if (!image.equals(data.getString("image"))){
                image = data.getString("image");
                needImage = true;
            }
            // course is unboxed for the comparison: stored 90 and incoming 90 give needCourse
            // false, while incoming 95 stores 95 and sets it true.
            if (course == data.getInt("cource")){
                needCourse = false;
            }
            else {
                course = data.getInt("cource");
                needCourse = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * The position of this Marker. {@code position} must be non-null.
     */
    @Override
    public LatLng getPosition() {
        return position;
    }

    /**
     * The title of this Marker. This value may be null.
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * The snippet of this Marker. This value may be null.
     */
    @Override
    public String getSnippet() {
        return snippet;
    }

    /**
     * Get icon point of item.
     * */
    public BitmapDescriptor getIcon(){
        // проверять и заполнять базу если чего
        if (my_db.isImageExisted(image)){
            // A bitmap already stored under this image name is wrapped as a descriptor with no
            // network request.
            return BitmapDescriptorFactory.fromBitmap(my_db.getBitmap(image));
        }
        else {
            // Otherwise the image name plus ".png" is requested from the media path and resized on
            // both sides to pxFromDp(context, 40). The result goes to imageTarget, and
            // onBitmapLoaded saves it through my_db under the same name, so a later getIcon call
            // takes the first branch.
            PicassoCache.getPicassoInstance(context)
                    .load("https://tracking-service.example/media/map_icons/" + this.image + ".png")
                    .resize((int) GlobalFunc.pxFromDp(context, 40), (int) GlobalFunc.pxFromDp(context, 40))
                    .into(imageTarget = new Target() {
                        @Override
                        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                            my_db.setImage(image, bitmap);
                        }

                        // Failures and placeholders are ignored, so nothing is stored and the next
                        // getIcon call requests the image again.
                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {

                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
            return BitmapDescriptorFactory.fromBitmap(my_db.getBitmap(image));
        }
    }
}
