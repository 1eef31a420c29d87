/*
 * Draws a background layer that is a solid colour, a gradient, a cropped photo or a blurred
 * cropped photo, chosen by the type of the CurrImage given to setUsedImage, which must be set
 * before the view draws or is queried. Photos are decoded lazily into currBitmap on the first draw
 * and kept until the image asks to be unloaded or a colour or gradient is drawn. The blurred copy
 * is made once per decode. Brightness, contrast, saturation and hue become one colour filter
 * shared by three paints. Crop portions are percentages that are turned into pixels, mirrored for
 * flips and drawn rotated about the view centre, with an optional oval mask.
 */
package com.ixritec.imageartlab.Image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;

import com.ixritec.imageartlab.ImageInfo.CurrImage;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.effects.ColorFilterGenerator;

public class BackgroundImageHolder extends View {

    private CurrImage usedImage;
    /**
     * pntImageCircle has no colour filter and no colour of its own; it only erases the corners
     * outside the oval mask.
     */
    Paint pntColor, pntGradient, pntImage, pntImageCircle;
    /**
     * View-sized drawing area, reset in onSizeChanged; the 100×100 start value only holds until
     * the first layout.
     */
    Rect bounds = new Rect(0,0,100,100);

    // Image Effects
    int brightness = 0;
    int contrast = 0;
    int saturation = 0;
    int hue = 0;

    /**
     * Decoded photo, null until loadBitmap succeeds; kept across draws and set back to null to
     * force a fresh decode.
     */
    private Bitmap currBitmap = null;
    /**
     * Blurred copy of currBitmap for type 10; reset in loadBitmap so each new decode is blurred
     * again.
     */
    private Bitmap blurredBitmap = null;

    /**
     * In render mode, loadBitmap sizes the decode by the crop portion only and scales the size
     * limits by renderScaleF, instead of measuring the whole image against the view size.
     */
    boolean renderMode = false;
    float renderScaleF = 1f;

    public void setRenderMode(boolean renderMode, float renderScaleF)
    {
        this.renderMode = renderMode;
        this.renderScaleF = renderScaleF;
    }

    /**
     * Returns 1 outside render mode, so the stored scale only takes effect while rendering.
     */
    public float getRenderScaleF()
    {
        if(renderMode)
            return renderScaleF;
        else
            return 1;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
        applyEffects();
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
        applyEffects();
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
        applyEffects();
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
        applyEffects();
    }

    /**
     * Sets all four values, then builds and applies the filter once instead of four times through
     * the single setters.
     */
    public void setEffectsNoUpdate(int brightness, int contrast, int saturation, int hue)
    {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        applyEffects();
    }

    /**
     * Builds one filter and puts it on the colour, gradient and image paints, so every kind of
     * background gets the same adjustment; a null filter removes any earlier one.
     */
    public void applyEffects()
    {
        ColorFilter currEffect = null;
        // Disable effect if all values are neutral values
        if(brightness != 0 || contrast != 0 || hue != 0 || saturation != 0) {
            currEffect = ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);
        }
        pntColor.setColorFilter(currEffect);
        pntGradient.setColorFilter(currEffect);
        pntImage.setColorFilter(currEffect);
        invalidate();
    }

    public void setUsedImage(CurrImage usedImage)
    {
        this.usedImage = usedImage;
    }

    /**
     * The software layer gives the view its own buffer, which the CLEAR drawing of the circular
     * mask erases to transparency.
     */
    public BackgroundImageHolder(Context context, AttributeSet attrs)
    {
        super(context,attrs);
        BackgroundImageHolder.this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pntColor = new Paint();
        pntGradient = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntGradient.setDither(true);
        pntImage = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntImage.setFilterBitmap(true);
        pntImageCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntImageCircle.setFilterBitmap(true);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(isInEditMode())
        {
            // If it's the designer we override this code.
            canvas.drawColor(Color.parseColor("#f44336"));
            return;
        }
        // The unload flag is one-shot: the bitmap is dropped and the flag reset, so the type
        // branches below decode afresh.
        if(usedImage.shouldUnloadBitmap)
        {
            unloadImage();
            usedImage.shouldUnloadBitmap = false;
        }
        int rotation = usedImage.getRotation();
        // Type 10: blurred image
        if(usedImage.getType()==10)
        {
            if(currBitmap==null)
                loadBitmap();
            if(currBitmap != null)
            {
                // Blurred once per loaded bitmap, so redraws do not blur it further.
                if(blurredBitmap==null)
                    blurredBitmap = blur(currBitmap);
                canvas.save();
                // Mirrors about the view centre, then rotates about the same centre, while
                // flipPortion mirrors the source crop to match. The destination is the view
                // rectangle's bounding box after the same rotation, which the canvas rotation
                // turns back over the view: for 90° on a 200×100 view, rotateRect gives
                // (50,-50,150,150), a 100×200 box.
                canvas.scale(usedImage.isFlipH()?-1:1,usedImage.isFlipV()?-1:1,bounds.exactCenterX(), bounds.exactCenterY());
                canvas.rotate(usedImage.getRotation(), bounds.exactCenterX(), bounds.exactCenterY());
                canvas.drawBitmap(blurredBitmap,absolutePortion(flipPortion(usedImage.getBitmapPortion(),usedImage.isFlipH(),usedImage.isFlipV()),blurredBitmap.getWidth(), blurredBitmap.getHeight()), rotateRect(bounds,rotation), pntImage);
                pntImageCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                // Only for circular images: the path covers the rotated destination minus its
                // oval, so CLEAR erases just the corners.
                if(usedImage.isCircular())
                    canvas.drawPath(getOvalPath(rotateRect(bounds,rotation)),pntImageCircle);
                canvas.restore();
            }
        }
        // Type 1: solid colour, 2: gradient, 4: image
        if(  usedImage.getType()==CurrImage.TYPE_COLOR)
        {
            // Dropping the bitmap here makes a later switch back to a photo decode it again.
            currBitmap = null;
            pntColor.setColor(usedImage.getCurrColor());
            canvas.drawRect(bounds,pntColor);
        }
        else if(usedImage.getType()==CurrImage.TYPE_GRADIENT)
        {
            currBitmap = null;
            // The shader is rebuilt from the current bounds on each draw, so it follows size
            // changes.
            pntGradient.setShader(usedImage.getCurrGradient().getShader(bounds));
            canvas.drawRect(bounds,pntGradient);
        }
        else if(usedImage.getType()==CurrImage.TYPE_PHOTO)
        {
            if(currBitmap==null)
                loadBitmap();
            if(currBitmap != null)
            {
                canvas.save();
                canvas.scale(usedImage.isFlipH()?-1:1,usedImage.isFlipV()?-1:1,bounds.exactCenterX(), bounds.exactCenterY());
                canvas.rotate(usedImage.getRotation(), bounds.exactCenterX(), bounds.exactCenterY());
                canvas.drawBitmap(currBitmap,absolutePortion(flipPortion(usedImage.getBitmapPortion(),usedImage.isFlipH(),usedImage.isFlipV()),currBitmap.getWidth(), currBitmap.getHeight()), rotateRect(bounds,rotation), pntImage);
                pntImageCircle.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                if(usedImage.isCircular())
                    canvas.drawPath(getOvalPath(rotateRect(bounds,rotation)),pntImageCircle);
                canvas.restore();
            }
        }
    }

    /**
     * The rectangle runs clockwise and the oval counter-clockwise, so under the default winding
     * fill the inside of the oval has winding zero and is left out, leaving only the four corners.
     * The oval edges are rounded inward to whole pixels.
     */
    public Path getOvalPath(RectF rect) {
        Path path = new Path();
        path.addRect(rect, Path.Direction.CW);
        path.addOval(new RectF(
                (int)Math.ceil(rect.left), (int)Math.ceil(rect.top),
                (int)Math.floor(rect.right), (int)Math.floor(rect.bottom)),
                Path.Direction.CCW);
        return path;
    }

    /**
     * Turns a 0–100 percentage rectangle into pixels, truncating each edge: portion (25,0,75,100)
     * on a 400×200 bitmap gives Rect(100,0,300,200).
     */
    public Rect absolutePortion(RectF portion,int width, int height)
    {
        return new Rect(
            (int)((portion.left / 100f)*width),
            (int)((portion.top / 100f)*height),
            (int)((portion.right / 100f)*width),
            (int)((portion.bottom/100f)*height));
    }

    /**
     * Mirrors percentage edges across 50 and swaps left with right (or top with bottom), so the
     * result stays ordered: flipH on left 10, right 40 gives left 60, right 90.
     */
    public RectF flipPortion(RectF portion, boolean flipH, boolean flipV)
    {
        return new RectF(
                flipH? 100-portion.right : portion.left,
                flipV? 100-portion.bottom : portion.top,
                flipH? 100-portion.left : portion.right,
                flipV? 100-portion.top : portion.bottom);
    }

    /**
     * Returns the axis-aligned bounding box of rect rotated by rotate degrees about its centre;
     * for multiples of 180 this is rect itself.
     */
    public RectF rotateRect(Rect rect, int rotate)
    {
        RectF rotatedRect = new RectF(rect);
        Matrix transform = new Matrix();
        transform.setRotate(rotate , rect.exactCenterX(), rect.exactCenterY());
        transform.mapRect(rotatedRect);
        return rotatedRect;
    }

    @Override
    public void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w,h,oldw,oldh);
        bounds.set(0,0,w,h);
    }

    /**
     * Returns true for light colours, whose weighted sum of red, green and blue is above 186.
     * White gives 255, so true; pure blue gives about 29, so false.
     */
    private boolean calculateContrastColor(int colour)
    {
        if(Color.alpha(colour) == 0)
            colour = Color.rgb(0,0,0);  // if it's transparent it'd always be put down as dark.
        return (Color.red(colour)*0.299f + Color.green(colour)*0.587f + Color.blue(colour)*0.114f) > 186f;
    }

    /**
     * Samples one colour to stand for the background: the gradient's top-left colour (black if
     * reading it throws), the photo's top-left pixel, or the solid colour. True means a dark
     * contrast colour suits it. A photo is decoded here if not yet loaded, and a failed decode or
     * pixel read counts as not light.
     */
    public boolean contrastColorIsDark()
    {
        if(usedImage.getType()==CurrImage.TYPE_GRADIENT)
        {
            int c = Color.BLACK;
            try
            {
                c = usedImage.getCurrGradient().getColorAtTopLeft();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return calculateContrastColor(c);
        }
        else if(usedImage.getType()==CurrImage.TYPE_PHOTO)
        {
            if(currBitmap==null)
                loadBitmap();
            if(currBitmap != null)
            {
                try
                {
                    return calculateContrastColor(currBitmap.getPixel(0, 0));
                }
                catch (Exception e)
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        return calculateContrastColor(usedImage.getCurrColor());
    }

    public int getContrastColor()
    {
        // Dark grey goes on light backgrounds and white on dark ones.
        return contrastColorIsDark()?Color.DKGRAY:Color.WHITE;
    }

    /**
     * Clears the blurred copy first so type 10 blurs the new decode. The size limits are the view
     * size times getRenderScaleF. In render mode only the cropped share of the source counts, so a
     * 4000×3000 file with a 50% by 50% portion is measured as 2000×1500 before the sample size is
     * chosen. An invalid source leaves currBitmap as it was; any exception sets it to null, and
     * onDraw then skips the photo.
     */
    public void loadBitmap()
    {
        blurredBitmap = null;
        try
        {
            if(usedImage.getImageSource().checkValid()) {
                boolean usePartialSize = renderMode;
                int maxImageSizeW = (int) (getWidth() * getRenderScaleF());
                int maxImageSizeH = (int) (getHeight() * getRenderScaleF());
                if (usedImage.getImageSource().getSourceType() == ImageSource.SourceType.local_file) {
                    int[] dimen = commonFuncs.getDimensionsFromPath(usedImage.getImageSource().getPath());
                    currBitmap = commonFuncs.getBitmapFromPath(usedImage.getImageSource().getPath(),
                            commonFuncs.getInSampleSize((int) (dimen[0] * (usePartialSize ? usedImage.getBitmapPortion().width() / 100f : 1f)),
                                    (int) (dimen[1] * (usePartialSize ? usedImage.getBitmapPortion().height() / 100f : 1f)),
                                    maxImageSizeW, maxImageSizeH));
                } else if (usedImage.getImageSource().getSourceType() == ImageSource.SourceType.assets) {
                    int[] dimen = commonFuncs.getDimensionsFromAssets(usedImage.getImageSource().getPath(), getContext());
                    currBitmap = commonFuncs.loadBitmapFromAsset(getContext(), usedImage.getImageSource().getPath(),
                            commonFuncs.getInSampleSize((int) (dimen[0] * (usePartialSize ? usedImage.getBitmapPortion().width() / 100f : 1f)),
                                    (int) (dimen[1] * (usePartialSize ? usedImage.getBitmapPortion().height() / 100f : 1f)),
                                    maxImageSizeW, maxImageSizeH));
                }
            }
        }
        catch (Exception e)
        {
            currBitmap = null;
            e.printStackTrace();
        }
    }

    /**
     * Blurs into a new bitmap with the RenderScript intrinsic at radius 25, the largest radius it
     * accepts, and reads the input without writing to it.
     */
    public Bitmap blur(Bitmap image) {
        if (null == image) return null;
        // A new bitmap: createBitmap(image) gives back a decoded (immutable) image itself, which the
        // blur would then overwrite.
        Bitmap outputBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), image.getConfig());
        RenderScript renderScript = RenderScript.create(getContext());
        Allocation tmpIn = Allocation.createFromBitmap(renderScript, image);
        Allocation tmpOut = Allocation.createFromBitmap(renderScript, outputBitmap);
        ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsic.setRadius(25f);
        theIntrinsic.setInput(tmpIn);
        theIntrinsic.forEach(tmpOut);
        tmpOut.copyTo(outputBitmap);
        // The RenderScript context and its objects hold native resources until destroyed.
        tmpIn.destroy();
        tmpOut.destroy();
        theIntrinsic.destroy();
        renderScript.destroy();
        return outputBitmap;
    }

    private void unloadImage()
    {
        currBitmap = null;
    }

    /**
     * A photo always counts as transparent, and a colour does when its alpha is below 255; any
     * other type, including 10, does not.
     */
    public boolean hasTransparency()
    {
        if(usedImage.getType()==CurrImage.TYPE_COLOR)
        {
            return Color.alpha(usedImage.getCurrColor())!=255;
        }
        else if(usedImage.getType()==CurrImage.TYPE_GRADIENT)
        {
            return usedImage.getCurrGradient().hasAlpha();
        }
        else if(usedImage.getType()==CurrImage.TYPE_PHOTO)
        {
            // For now we'll just assume it always has transparency.
            usedImage.isCircular();
            return true;
        }
        return false;
    }

    /**
     * Returns only a loaded, non-empty photo bitmap; blurred backgrounds and unloaded photos give
     * null.
     */
    public Bitmap getCurrentBitmap() {
        if(usedImage.getType() == CurrImage.TYPE_PHOTO && currBitmap != null && currBitmap.getWidth() > 0 && currBitmap.getHeight() > 0)
        {
            return currBitmap;
        }
        else
        {
            return null;
        }
    }

    public CurrImage getUsedImage() {
        return usedImage;
    }
}
