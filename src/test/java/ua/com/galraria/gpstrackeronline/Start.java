/*
 * Brings the app up as a device would and records its first real screen. It builds the launcher
 * activity against the test backend, then builds the activity that the launcher's intent names,
 * and runs one pass of the main looper. It then lays that screen's window out at 720 by 1280,
 * prints each visible text depth-first, and draws the window into target/start.png. Reading
 * Backend.server first runs Backend's static block, so the backend is listening and its address is
 * in the system properties before MainActivity is built.
 */
package ua.com.galraria.gpstrackeronline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ua.com.galraria.gpstrackeronline.global.MainActivity;

/**
 * The README's start: the backend stand-in on 127.0.0.1, then the launcher in Robolectric, which
 * hosts the app here. Prints the texts of the screen that opens and writes target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("Backend stand-in: " + Backend.server.url());
        // setup() takes the launcher through create, start and resume. Robolectric records the
        // intent the launcher starts but runs no activity for it, which is why the next steps
        // build that activity by hand.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The host's part: start the activity that the launcher asked for.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // If the launcher started nothing, next is null and this line throws. If the named class
        // is not an Activity, asSubclass throws. Passing next hands the intent and its extras to
        // the new screen.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        // The condition holds at once, so this is a single idle pass of the main looper. Work that
        // setup posted runs, but replies that arrive later are not waited for.
        Backend.until(() -> true);

        View root = screen.getWindow().getDecorView();
        // Exact specs fix the window at 720 by 1280 whatever the emulated display is. The printed
        // layout then matches the bitmap below pixel for pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);

        // The bitmap is the size of the layout, so draw fills all of it. ARGB_8888 keeps alpha.
        // The NATIVE graphics mode on the class makes the canvas paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory. If target does not exist there,
        // FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped with its whole subtree, so a visible child
        // of a hidden parent is not printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Text takes priority over the hint. The hint is used, in brackets, only when the text
            // is empty, and a view with neither is not printed.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        }
        // Children are visited in index order, giving a depth-first, top-down listing.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
