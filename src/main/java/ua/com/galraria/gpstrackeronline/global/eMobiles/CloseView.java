/*
 * A plain View that paints a black cross from two lines, used inside the country picker's close
 * button.
 */
package ua.com.galraria.gpstrackeronline.global.eMobiles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

class CloseView extends View {
    Paint paint = new Paint();
    Context context;

    public CloseView(Context context) {
        super(context);
        this.context = context;
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(eMobiles.pxFromDp(context, 3));
    }

    @Override
    public void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    // Both diagonals run between the points 20 and 40 given to eMobiles.pxFromDp, so the cross
    // fills a square set in from the top-left corner. The second line mirrors the first
    // horizontally.
    canvas.drawLine(eMobiles.pxFromDp(context, 20), eMobiles.pxFromDp(context, 20),eMobiles.pxFromDp(context, 40),eMobiles.pxFromDp(context, 40),paint);

    canvas.drawLine(eMobiles.pxFromDp(context, 40), eMobiles.pxFromDp(context, 20),eMobiles.pxFromDp(context, 20),eMobiles.pxFromDp(context, 40),paint);

    }
}
