/*
 * Holds the fill state of one image: a solid color, a gradient, or a photo from assets or a local
 * file. It also holds the output width and height, rotation, flips, a circular flag, and a portion
 * rectangle given in percent of the source bitmap. Photo setters read the bitmap's pixel size
 * through commonFuncs and derive the aspect from the chosen portion, while setAspect refits the
 * portion when the aspect changes. Type changes go through setType so a registered listener hears
 * them. Source changes raise shouldUnloadBitmap for callers to act on.
 */
package com.ixritec.imageartlab.ImageInfo;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.commonFuncs;

public class CurrImage {

    private int width;
    private int height=1280;

    /**
     * Output pixel size, used once forcedDims is set; setAspect rescales it only when asked to
     * lock the perimeter.
     */
    private int actualHeight=1280;
    private int actualWidth=1280;

    OnChangeListener changeListener;


    private int currColor;

    private GradientMaker.GradientFill currGradient=new GradientMaker.GradientFill();

    private int type=1;
    private ImageSource imgSource=new ImageSource();
    private boolean flipH;
    private boolean flipV;

    public boolean isFlipV() {
        return flipV;
    }

    public boolean isFlipH() {
        return flipH;
    }

    public static final int TYPE_COLOR =1;
    public static final int TYPE_GRADIENT =2;
    // legacy type value, mapped to TYPE_PHOTO
    @Deprecated
    private static final int TYPE_PHOTO_LOCAL=3;
    public static final int TYPE_PHOTO=4;

    private int rotation;

    /**
     * Left, top, right and bottom are percentages (0 to 100) of the source bitmap; the default
     * leaves a 5% margin on each side.
     */
    private RectF bitmapPortion =new RectF(5,5,95,95);
    private boolean circular=false;

    public interface OnChangeListener
    {
        void typeChanged(int newType);
    }

    public void setChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public boolean isCircular() {
        return circular;
    }

    public void setCircular(boolean circular) {
        this.circular = circular;
    }

    public void setFlipV(boolean flip) {
        this.flipV = flip;

    }

    public void setFlipH(boolean flip) {
        this.flipH = flip;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public int getType() {
        return type;
    }

    public int getCurrColor() {
        return currColor;
    }

    public GradientMaker.GradientFill getCurrGradient() {
        // setAsGradient allows a null gradient; it reads as the default gradient.
        return currGradient!=null ? currGradient.copy() : new GradientMaker.GradientFill();
    }

    public void setType(int type) {
        this.type = type;
        if (changeListener!=null) changeListener.typeChanged(type);
    }

    /**
     * Used by copy; with the field defaults this gives a 1280x1280 color image.
     */
    private CurrImage(){width=1280;};

    /**
     * Returns {width, height} of the source bitmap, read from assets or from the file path by
     * source type; on any exception it falls back to this image's own size.
     */
    public int[] getCurrBitmapDimensions(Context c)
    {
        try
        {
            if (imgSource.getSourceType()==ImageSource.SourceType.assets) return commonFuncs.getDimensionsFromAssets(imgSource.getPath(),c);
            return commonFuncs.getDimensionsFromPath(imgSource.getPath());
        }
        catch (Exception ex)
        {
            return new int[]{width, height};
        }
    }

    /**
     * Keeps the portion's center and fits the largest rectangle with this image's aspect inside
     * the bitmap. For example, with a 2000x1000 bitmap, a 500x500 image and center (50,50), the
     * ratios are 4 and 2, so 2 wins. The portion becomes 50% wide by 100% tall, a 1000x1000 pixel
     * square spanning 25 to 75 across and 0 to 100 down.
     */
    public void updatePortionFromAspect(Context c)
    {
        if (!imgSource.checkValid() || type != TYPE_PHOTO || bitmapPortion==null) return;
        int[] dims= getCurrBitmapDimensions(c);
        PointF center=new PointF(bitmapPortion.centerX(),bitmapPortion.centerY());
        // largest scale that keeps the new portion inside the bitmap around the current center
        float maxOffsetRatio=Math.min(Math.min(center.x,100-center.x)/100f*dims[0]*2/width,Math.min(center.y,100-center.y)/100f*dims[1]*2/height);
        bitmapPortion.set(0,0,width*maxOffsetRatio*100/dims[0],height*maxOffsetRatio*100/dims[1]);
        bitmapPortion.offset(center.x-bitmapPortion.centerX(),center.y-bitmapPortion.centerY());
        // Clamp to the bitmap in case float rounding pushed an edge past 0 or 100.
        bitmapPortion.left=Math.max(0,bitmapPortion.left);
        bitmapPortion.top=Math.max(0,bitmapPortion.top);
        bitmapPortion.right=Math.min(100,bitmapPortion.right);
        bitmapPortion.bottom=Math.min(100,bitmapPortion.bottom);
    }

    public boolean forcedDims =false;
    /**
     * Stores the output pixel size; the portion is refit to the new aspect only when the aspect is
     * not locked.
     */
    public void setForcedDims(int width, int height, boolean lockAspect, Context c)
    {
        actualWidth=width;
        actualHeight=height;
        setAspect(actualWidth,actualHeight,!lockAspect,false,c);
        forcedDims =true;
    }


    public void setAspect(int width, int height,boolean changePortion,boolean lockPerimeter,Context c)
    {
        boolean aspectChanged=(float)this.width/this.height!=(float)width/height;
        this.width=width;
        this.height=height;
        // Keeps the larger output dimension and fits the new aspect under it. For example, actual
        // 1200x800 with a new aspect of 300x600 becomes 600x1200.
        if (forcedDims && lockPerimeter) {
            int maxdim =Math.max(actualWidth,actualHeight);
            actualWidth =(int)Math.ceil(maxdim*width/(float)Math.max(width,height));
            actualHeight =(int)Math.ceil(maxdim*height/(float)Math.max(width,height));
        }
        if (changePortion && aspectChanged) updatePortionFromAspect(c);
    }

    /**
     * Does nothing for an invalid source. The given rectangle is kept by reference, not copied.
     * Its percentages become pixels, and width and height swap when rotation is an odd multiple of
     * 90. A full portion of a 4000x3000 bitmap at 90 degrees gives aspect 3000x4000. changePortion
     * is false so the given portion is not refit.
     */
    public void updateBitmapPortion(RectF bitmapPortion, int rotation, Context c)
    {
        if (imgSource.checkValid())
        {
            this.bitmapPortion = bitmapPortion;
            int[] dims= getCurrBitmapDimensions(c);
            boolean rotated =(rotation / 90)%2!=0;
            int newHeight=(int)(bitmapPortion.height()/100f*dims[1]);
            int newWidth=(int)(bitmapPortion.width()/100f*dims[0]);
            setAspect(rotated ? newHeight :newWidth, rotated ? newWidth : newHeight,false,true,c);
            this.rotation=rotation;
        }
    }

    public void setAsBitmapAssets(Context c, String path)
    {
        imgSource.setAssetsPath(path,false);
        requestUnloadBitmap();
        // Must come before updatePortionFromAspect, which returns early unless the type is
        // TYPE_PHOTO.
        setType(TYPE_PHOTO);
        rotation=0;
        // Without forced dims the whole bitmap is selected and the aspect follows it; with them
        // the output size stays and the portion is refit.
        if (!forcedDims) updateBitmapPortion(new RectF(0,0,100,100),0,c);
        else updatePortionFromAspect(c);
    }
    public void setAsBitmap(Context c, String path, RectF portion, int rotation)
    {
        imgSource.setLocalFilePath(path);
        requestUnloadBitmap();
        setType(TYPE_PHOTO);
        updateBitmapPortion(portion,rotation,c);
    }

    private void requestUnloadBitmap()
    {
        shouldUnloadBitmap=true;
    }
    /**
     * Leaves the image source and the unload flag untouched.
     */
    public void setAsColor(int color)
    {
        setType(TYPE_COLOR);
        currColor=color;

    }

    public RectF getBitmapPortion()
    {
        return getBitmapPortion(false);
    }

    /**
     * Without makeCopy the live rectangle is returned, so a caller's edits change this image's
     * portion.
     */
    public RectF getBitmapPortion(boolean makeCopy) {
        return makeCopy ? new RectF(bitmapPortion) : bitmapPortion;
    }

    /**
     * The copy keeps later edits by the caller from reaching this image; a null gradient is stored
     * as null.
     */
    public void setAsGradient(GradientMaker.GradientFill gradient)
    {
        setType(TYPE_GRADIENT);
        currGradient= gradient!=null ? gradient.copy() : null;
    }

    /**
     * Swaps width and height but leaves the portion and actual dimensions as they are.
     */
    public void rotate90() {
        rotation=(rotation+90)%360;
        int temp=width;
        width=height;
        height=temp;
    }

    public ImageSource getImageSource()
    {
        return imgSource.copy();
    }

    public int getActualWidth() {
        return actualWidth;
    }

    public int getActualHeight() {
        return actualHeight;
    }

    public boolean shouldUnloadBitmap=false;

    /**
     * Unlike setAsGradient, stores the gradient by reference and always requests an unload.
     */
    public void setFillOptionsNoUpdate(int type, int currColor, GradientMaker.GradientFill gradient) {
        setType(type);
        this.currColor=currColor;
        this.currGradient=gradient;
        requestUnloadBitmap();
    }


    /**
     * The listener and shouldUnloadBitmap are not carried over, so setType here notifies no one.
     */
    public CurrImage copy()
    {
        CurrImage retval=new CurrImage();
        retval.imgSource=imgSource.copy();
        retval.currColor=currColor;
        retval.currGradient=currGradient!=null ? currGradient.copy() : null;
        retval.setType(type);
        retval.rotation=rotation;
        retval.bitmapPortion.set(bitmapPortion);
        retval.circular=circular;
        retval.width=width;
        retval.height=height;
        retval.actualWidth=actualWidth;
        retval.actualHeight=actualHeight;
        retval.forcedDims =forcedDims;
        retval.flipH=flipH;
        retval.flipV=flipV;
        return retval;
    }

    public CurrImage(int width, int height, int backColor)
    {
        this.width=width;
        this.height=height;
        setType(TYPE_COLOR);
        this.currColor=backColor;
    }

    @Deprecated
    public void setOptions(String srcPath, int solidColor, GradientMaker.GradientFill gradient,int type, int width, int height,int rotation)
    {
        // Old stored values of TYPE_PHOTO_LOCAL are read as TYPE_PHOTO.
        int newType = type== TYPE_PHOTO_LOCAL ? TYPE_PHOTO : type;
        this.width=width;
        this.height=height;
        this.rotation=rotation;

        this.currColor=solidColor;
        this.currGradient=gradient;
        setType(newType);
        bitmapPortion=new RectF(0,0,100,100);
        circular=false;
        actualWidth=1;
        actualHeight=1;
        forcedDims=false;

        // An empty path resets to an empty source; otherwise the raw type chooses which
        // ImageSource constructor to use, and other types keep the current source.
        if (srcPath==null || srcPath.isEmpty()) setImageSrc(new ImageSource());
        else
        {
            if (type== TYPE_PHOTO) setImageSrc(new ImageSource(srcPath));
            else if (type== TYPE_PHOTO_LOCAL) setImageSrc(new ImageSource(srcPath,false));
        }
    }

    /**
     * Replaces all state at once; bitmapBounds and gradient are held by reference. setType runs
     * before the size fields are assigned, so the listener sees the new type alongside the old
     * dimensions.
     */
    public void setOptions(ImageSource newSrc, int solidColor, GradientMaker.GradientFill gradient,int type, int width, int height, int actualWidth, int actualHeight, boolean forcedDims, int rotation, RectF bitmapBounds, boolean circular, boolean flipH, boolean flipV)
    {
        this.currColor=solidColor;
        this.currGradient=gradient;
        setType(type);
        this.rotation=rotation;
        this.bitmapPortion=bitmapBounds;
        this.circular=circular;
        this.width=width;
        this.height=height;
        this.actualWidth=actualWidth;
        this.actualHeight=actualHeight;
        this.forcedDims =forcedDims;
        this.flipH=flipH;
        this.flipV=flipV;
        setImageSrc(newSrc);
    }

    /**
     * Only a source that compare reports as different replaces the current one and requests an
     * unload, so setting the same source again keeps any loaded bitmap.
     */
    private void setImageSrc(ImageSource newSrc)
    {
        if (!newSrc.compare(this.imgSource))
        {
            this.imgSource=newSrc;
            requestUnloadBitmap();
        }
    }
}
