/*
 * Draws cluster items on a Google map, giving vehicle items their own icon, a centred anchor and a
 * rotation taken from their course.
 */
package ua.com.galraria.gpstrackeronline.afterAuth.fragments.mapTracking.clusterItem;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class GpsClusterRenderer extends DefaultClusterRenderer<ClusterItem> {

    public GpsClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager) {
        super(context, map, clusterManager);

        // Registering here means callers only construct the renderer and need not call setRenderer
        // themselves.
        clusterManager.setRenderer(this);
    }

    @Override
    protected void onBeforeClusterItemRendered(ClusterItem markerItem, MarkerOptions markerOptions){
        if (markerItem instanceof GpsClusterCar){
            GpsClusterCar car = (GpsClusterCar) markerItem;
            if (car.getIcon() != null) {
                markerOptions.icon(car.getIcon());
            }
            // A centred anchor makes the icon turn about its middle, so rotating by course in
            // degrees spins it in place rather than around a corner.
            markerOptions.anchor(0.5f, 0.5f);
            markerOptions.rotation(new Float(car.course));
        }
        // Runs for every item, so non-car items are shown too, with the default marker icon.
        markerOptions.visible(true);
    }
}
