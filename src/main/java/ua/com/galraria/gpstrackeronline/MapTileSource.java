/*
 * Supplies osmdroid tiles either by rendering a local mapsforge map file or by building a web URL
 * from the tile's x, y and zoom. The constructor creates a per-name cache folder under external
 * storage, a display model with a fixed tile size, and a renderer over one static map database
 * that all instances share. For the name "Offline", getTileURLString renders the tile on the
 * calling thread, writes it into that cache folder and returns an empty string. For "Google" or
 * "Yandex" it returns a query URL instead.
 */
package ua.com.galraria.gpstrackeronline;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.IOUtils;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.reader.MapDatabase;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class MapTileSource extends XYTileSource {

	/**
	 * Quality falls as DNS.dpi rises; with dpi 1.5 it is 100 - (int) 15.0 = 85.
	 */
	private static final int CACHE_QUALITY = (100 - (int) (DNS.dpi * 10.0F));
	/**
	 * Static, so every source renders from the same database; the constructor opens a new one only
	 * when there is none or its file is no longer open.
	 */
	private static MapDatabase mapDatabase;
	private DisplayModel displayModel;

	// Internal render theme.
	private XmlRenderTheme xmlRenderTheme;
	private DatabaseRenderer databaseRenderer;
	protected static File mapFile = new File(DNS.mapFilePath);
	private String mapName;
	private String mapDir;

	protected MapTileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel,
							int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
		super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding,
			  aBaseUrl);
		this.mapName = aName;
		// Cache root is <external storage>/osmdroid/tiles/<name>/, and each tile is written below
		// it at <zoom>/<x>/<y>.png.tile.
		this.mapDir = Environment.getExternalStorageDirectory().getPath() + "/osmdroid/tiles/" + this.mapName + "/";
		(new File(this.mapDir)).mkdirs();

		this.displayModel = new DisplayModel();
		// Renders at the tile size passed to the constructor, so output tiles match what osmdroid
		// asked for.
		this.displayModel.setFixedTileSize(aTileSizePixels);

		this.xmlRenderTheme = InternalRenderTheme.OSMARENDER;
		if (mapDatabase == null || !mapDatabase.hasOpenFile()) {
			mapDatabase = new MapDatabase();
			mapDatabase.openFile(mapFile);
		}
		this.databaseRenderer = new DatabaseRenderer(mapDatabase, AndroidGraphicFactory.INSTANCE);
	}

	@Override
	public String getTileURLString(MapTile aTile) {
		String url = "";
		long x = aTile.getX();
		long y = aTile.getY();
		byte zoom = (byte) aTile.getZoomLevel();

		Tile tile = new Tile(x, y, zoom);
		String tileDir = this.mapDir + zoom + "/" + x + "/";
		File cachedTile = new File(tileDir + y + ".png.tile");

		if (this.mapName.equals("Offline")) { // Offline map generate
			OutputStream outputStream = null;
			RendererJob rendererJob = new RendererJob(tile, mapFile, this.xmlRenderTheme, this.displayModel, 1, false);
			TileBitmap mapTileBitmap;
			// Locks the shared static database, so instances rendering on different threads take
			// turns using it.
			synchronized (mapDatabase) {
				mapTileBitmap = this.databaseRenderer.executeJob(rendererJob);
			}
			Bitmap bitmap = AndroidGraphicFactory.getBitmap(mapTileBitmap);
			(new File(tileDir)).mkdirs();
			try {
				outputStream = new FileOutputStream(cachedTile);
				// Writes JPEG at CACHE_QUALITY into the cache file, then calls MapActivity to
				// invalidate the map.
				bitmap.compress(Bitmap.CompressFormat.JPEG, MapTileSource.CACHE_QUALITY,
								 outputStream);
				MapActivity.invalidateMapOnly();
			} catch (IOException ignored) {
			} finally {
				IOUtils.closeQuietly(outputStream);
			}
		} else if (this.mapName.equals("Google") || this.mapName.equals("Yandex")) {
			// The coordinates are appended to the base URL; for tile x=3, y=5, zoom 4 the result
			// is base + "&x=3&y=5&z=4".
			url = this.getBaseUrl() + "&x=" + x + "&y=" + y + "&z=" + zoom;
		}
		// Empty for "Offline" and for any other name.
		return url;
	}
}
