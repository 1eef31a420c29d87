/*
 * Draws a ShapesCreator into a new bitmap sized to a given bounding box, optionally upscaled,
 * without the editing guides.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class ShapesCreatorRenderer {

    public static Bitmap getBitmapFromShape(ShapesCreator creator, int upscaling, Rect boundingBox){// uses the boundingBox that has been created from the shape

        // The bitmap is the box size times upscaling, e.g. a 100x50 box at upscaling 2 gives
        // 200x100.
        Bitmap shapeBitmap = Bitmap.createBitmap(boundingBox.width()*upscaling,boundingBox.height()*upscaling, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shapeBitmap);
        canvas.scale(upscaling,upscaling);
        // Scaling and then translating maps the box's top-left corner to the bitmap origin.
        canvas.translate(boundingBox.left*-1,boundingBox.top*-1);
        // Hides the dashed box and handles for this draw only.
        creator.setIsRendering(true);
        creator.draw(canvas);
        creator.setIsRendering(false);

        return shapeBitmap;
    }

}
