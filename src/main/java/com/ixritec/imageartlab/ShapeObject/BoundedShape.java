/*
 * Builds an Android Path for a chosen preset shape inside a bounding box, along with the shape's
 * aspect ratio and which resize handles are enabled. Choosing a shape through the constructor or
 * setShape fixes aspectX/aspectY and the handle flags. getInitialArea uses that ratio to place a
 * starting box centered in an image. getPath then refills the single reusable currentPath for any
 * box. Most outlines are fractions of width and height drawn from (0,0) and shifted to the box
 * corner, while rect, oval and arc draw straight into the box.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;

public class BoundedShape {

    public enum ShapeLabel {
        rect,
        oval,
        arc,
        arrow,
        tri1,
        tri2,
        star,
        heart,
        lightning,
        diamond,
        pent,
        hex,
        bubble1,
        bubble2,
        bubble3,
        darrow,
        varrow,
        oct,
        exit,
        post,
        cpost,
        drop
    }

    /**
     * Change this only through the constructor or setShape; assigning it directly leaves the
     * aspect and handles of the earlier shape in place.
     */
    public ShapeLabel currShapeLabel = ShapeLabel.rect;
    Path currentPath;
    boolean isPreview;
    /**
     * Small integer width and height ratio, such as 26:5 for arrow; getInitialArea and preview
     * mode divide by these, and setAspect keeps them above zero.
     */
    public int aspectX, aspectY;
    /**
     * Percentage of the box's longer side, used only by rect: 0 gives square corners, 100 a radius
     * of half that side.
     */
    public int rect_roundedCorners = 0;

    public handlesToggle activeHandles = new handlesToggle();

    //------------------------------------------------------------------------------
    class handlesToggle{
        boolean active_11 = true;
        boolean active_0H = true;
        boolean active_H0 = true;
        boolean active_01 = true;
        boolean active_10 = true;
        boolean active_00 = true;
        boolean active_H1 = true;
        boolean active_1H = true;

        /**
         * Sets only the four flags whose suffix uses 0 and 1.
         */
        public void toggleMain(boolean state){
            active_00 = active_10 = active_01 =  active_11 = state;
        }
        /**
         * Sets only the four flags whose suffix contains H.
         */
        public void toggleSecondary(boolean state){
            active_H1 = active_1H = active_0H = active_H0 = state;
        }
        public void toggleAll(boolean state){
            active_00 = active_10 = active_01 =  active_11 = active_0H = active_H0 = active_H1 = active_1H = state;
        }
        public void applyPreset1(){
            active_00 = active_10 = active_01 = active_11 = active_0H = active_H0 = active_H1 = active_1H = true;
        }
    }

    //------------------------------------------------------------------------------
    public BoundedShape(ShapeLabel shape, boolean isPreview){
        // setAspect must run before anything reads aspectX/aspectY, and setHandles starts from a
        // fresh handlesToggle with every flag on.
        this.currShapeLabel = shape;
        this.isPreview = isPreview;
        setAspect();
        setHandles();
        currentPath = new Path();
    }

    //------------------------------------------------------------------------------
    public void setShape(ShapeLabel shape){
        this.currShapeLabel = shape;
        setAspect();
        // Needed because setHandles only switches flags off for lightning, diamond, pent, hex and
        // bubble1; without this, handles turned off by a previous shape would stay off.
        activeHandles.toggleAll(true);
        setHandles();
        currentPath.reset();
    }


    //------------------------------------------------------------------------------
    public RectF getInitialArea(int imgWidth, int imgHeight, boolean shrink){
        //avoid division by zero
        if(imgWidth==0||imgHeight==0){imgWidth = imgHeight = 1;}
        //get scale to fit bounding box inside image
        float scale = Math.min((float)imgWidth/aspectX, (float)imgHeight/aspectY);
        //instantiate bounding box
        RectF initArea = new RectF(0, 0, aspectX * scale, aspectY * scale );
        // Left and top are 0 here, so halving right and bottom halves the size before centering.
        // Example: a 400x200 image with arc (2:1) gives scale 200 and a 400x200 box; shrink makes
        // it 200x100, which the offset moves to (100, 50, 300, 150).
        if(shrink){ initArea.right /= 2; initArea.bottom/=2; }
        //position around center
        Point center = new Point(imgWidth/2, imgHeight/2);
        // Integer division rounds the center down for odd image sizes.
        initArea.offset(center.x-initArea.centerX(), center.y-initArea.centerY());
        return initArea;
    }


    //------------------------------------------------------------------------------
    private void addPointsToPath(float[] pX, float[] pY, float scaleX, float scaleY, boolean closePath){
        // Extra entries in the longer array are ignored, and fewer than two points add nothing to
        // the path.
        int numPoints = Math.min(pX.length, pY.length);
        if(numPoints>1) {
            for (int i = 0; i < numPoints; i++) {
                if (i == 0) {
                    currentPath.moveTo(pX[i] * scaleX, pY[i] * scaleY);
                } else {
                    currentPath.lineTo(pX[i] * scaleX, pY[i] * scaleY);
                }
            }
            // drop and cpost pass false because they add more geometry and then call close
            // themselves.
            if(closePath){currentPath.close();}
        }
    }
    private void addPointsToPath(float[] pX, float[] pY, float scaleX, float scaleY){ addPointsToPath(pX,pY, scaleX, scaleY, true); }


    //------------------------------------------------------------------------------
    private void setAspect(){
        // Shapes not listed below keep a 1:1 box.
        aspectX = aspectY = 1;
        switch(currShapeLabel){
            case arc:
                aspectX = 2; aspectY = 1;
            break;
            case post:
            case cpost:
                aspectX=3;aspectY=1;
            break;
            case varrow:
                aspectX=5;aspectY=26;
            break;
            case arrow:
            case darrow:
                aspectX=26;aspectY=5;
            break;
            case bubble1:
                aspectX=9;aspectY=7;
            break;
            case bubble2:
                aspectX=19;aspectY=17;
            break;
        }
    }

    //------------------------------------------------------------------------------
    private void setHandles() {
        // Oval, arc and arrow get every handle on. The next five shapes switch off active_00,
        // active_01 and active_10 and leave the other flags as they were. All remaining shapes get
        // every handle on.
        switch (currShapeLabel) {
            case oval:
            case arc:
            case arrow:
                activeHandles.toggleAll(true);
                activeHandles.active_1H = true;
                activeHandles.active_H1 = true;
                break;
            case lightning:
            case diamond:
            case pent:
            case hex:
            case bubble1:
                activeHandles.active_00 = false;
                activeHandles.active_01 = false;
                activeHandles.active_10 = false;
                break;
            default:
                activeHandles.applyPreset1();
                break;
        }
    }


    // ------------------------------------------------------------------------------
    // Fill this.currentPath based on provided drawing bounds (bRect) and the currentShapeLabel

    public Path getPath(RectF bRect) {
        // The same Path object is rebuilt and returned on every call, so a caller that keeps it
        // will see it replaced by the next call.
        currentPath.reset();
        RectF bp;

        // Preview fits the largest box of the shape's ratio inside bRect and centers it. Example:
        // a 100x100 bRect with arrow (26:5) gives scale min(3.85, 20) = 3.85, so a 100x19.2 box
        // shifted down about 40.4. Otherwise the shape stretches to bRect whatever its ratio.
        if(isPreview) {
            float scaleFactor = Math.min(bRect.width() / aspectX, bRect.height() / aspectY);
            bp = new RectF(0, 0, aspectX * scaleFactor, aspectY * scaleFactor);
            bp.offset(bRect.centerX() - bp.centerX(), bRect.centerY() - bp.centerY());
        }else{
            bp = bRect;
        }
        // Cases that draw directly in bp clear this flag, so they are not shifted a second time by
        // the final offset.
        boolean applyOffset = true;
        float maxX = bp.width();
        float maxY = bp.height();
        switch(currShapeLabel){
            case rect:
                // Example: 20 on a 200x100 box gives 0.2 × 200 = 40, halved to a radius of 20.
                float rRad = (rect_roundedCorners/100f)*Math.max(bp.width(),bp.height());
                rRad *= 0.5f;
                currentPath.addRoundRect(bp, rRad, rRad, Path.Direction.CW );
                applyOffset = false;
            break;
            case oval:
                currentPath.addOval(bp, Path.Direction.CW );
                applyOffset = false;
            break;
            case arc:
                // The box is twice as tall as bp, so sweeping 180 degrees from the left point
                // draws the top half of its ellipse, which spans bp exactly.
                RectF arcBounds = new RectF(bp.left,bp.top,bp.right,bp.top+(bp.height()*2));
                currentPath.addArc(arcBounds,180,180);
                applyOffset = false;
            break;
            case tri1:
                currentPath.moveTo(maxX*0.5f, 0);
                currentPath.lineTo(maxX, maxY);
                currentPath.lineTo(0, maxY);
                currentPath.close();
            break;
            case tri2:
                currentPath.moveTo(0, 0);
                currentPath.lineTo(0, maxY);
                currentPath.lineTo(maxX, maxY);
                currentPath.close();
            break;
            case star:
                // Fractions of width and height in drawing order, scaled by maxX and maxY.
                addPointsToPath(new float[]{0.5f,0.61f,1f,0.7f,0.8f,0.5f,0.2f,0.3f,0f,0.39f},
                        new float[]{0f,0.38f,0.38f,0.61f,1f,0.76f,1f,0.61f,0.38f,0.38f},  maxX, maxY);
            break;
            case diamond:
                addPointsToPath(new float[]{0.5f,1f,0.5f,0f},
                        new float[]{0f,0.5f,1f,0.5f},  maxX, maxY);
            break;
            case pent:
                addPointsToPath(new float[]{0.5f,1f,0.8f,0.2f,0f},
                        new float[]{0f,0.38f,1f,1f,0.38f},  maxX, maxY);
            break;
            case hex:
                addPointsToPath(new float[]{0.25f,0.75f,1f,0.75f,0.25f,0f},
                        new float[]{0f,0f,0.5f,1f,1f,0.5f},  maxX, maxY);
            break;
            case oct:
                addPointsToPath(new float[]{0.3f,0.7f,1f,1f,0.7f,0.3f,0f,0f},
                        new float[]{0f,0f,0.3f,0.7f,1f,1f,0.7f,0.3f},  maxX, maxY);
            break;

            case heart:
                currentPath.moveTo(maxX*0.5f, maxY);
                // Control points at 1.32 and -0.32 of the width lie outside the box to round the
                // lobes; the tip sits at the bottom center and the dip at 0.2 of the height.
                currentPath.cubicTo(maxX*0.75f, maxY*0.875f, maxX*1.3199999f, 0, maxX*0.75f, 0);
                currentPath.cubicTo(maxX*0.625f, 0, maxX*0.5f, maxY*0.1f, maxX*0.5f, maxY*0.2f);
                currentPath.cubicTo(maxX*0.5f, maxY*0.1f, maxX*0.375f, 0, maxX*0.25f, 0);
                currentPath.cubicTo(maxX*-0.32f, 0, maxX*0.25f, maxY*0.875f, maxX*0.5f, maxY);
                currentPath.close();
            break;

            case lightning:
                currentPath.offset(bp.left, bp.top);
                addPointsToPath(new float[]{0f,0.39f,0.58f,0.52f, 0.76f, 0.67f, 1f, 0.48f, 0.57f, 0.24f, 0.37f,0},
                        new float[]{0.18f,0f,0.28f,0.32f, 0.55f,0.60f,1f, 0.69f, 0.65f, 0.45f,0.39f,0.18f}, maxX, maxY);
            break;

            //branching shapes------------------------------------------------
            case drop:
                // The three open points form the pointed top-right corner, and the oval is then
                // added as its own contour for the body.
                addPointsToPath(new float[]{1f,1f,0.5f}, new float[]{0f,0.5f,0f},  maxX, maxY, false);
                currentPath.addOval(new RectF(0,0,maxX, maxY), Path.Direction.CW);
                currentPath.close();
            break;

            case bubble1:
                addPointsToPath(new float[]{0f,1f,1f,0.41f, 0.13f,0.17f,0},
                        new float[]{0f,0,.8f,.8f,1f,.8f,.8f},  maxX, maxY);
            break;

            case bubble2:
                float localX, localY;
                //start at base of tail
                localX = maxX*.1f;
                localY = maxY*.8f;
                currentPath.moveTo(localX,localY);
                currentPath.cubicTo(localX, maxY*.73f, maxX*0.05f,maxY*0.67f, maxX*.03f, maxY*.6f);
                currentPath.cubicTo(maxX*-.02f, maxY*.47f, maxX*0.02f,maxY*0.3f, maxX*.08f, maxY*.21f);
                currentPath.cubicTo(maxX*.23f, maxY*0f, maxX*0.56f,maxY*(-0.04f), maxX*.73f, maxY*.05f);
                currentPath.cubicTo(maxX*.88f, maxY*0.12f, maxX*1f,maxY*0.27f, maxX*1f, maxY*.47f);
                currentPath.cubicTo(maxX*1f, maxY*.67f, maxX*0.86f,maxY*0.83f, maxX*.69f, maxY*.89f);
                currentPath.cubicTo(maxX*.51f, maxY*.95f, maxX*0.34f,maxY*0.90f, maxX*.23f, maxY*.92f);
                currentPath.cubicTo(maxX*.14f, maxY*.93f, maxX*0.09f,maxY*0.97f, maxX*.02f, maxY*.99f);
                currentPath.cubicTo(maxX*.04f, maxY*.94f, localX, maxY*.86f, localX,localY);
            break;

            case bubble3:
                // An oval over the top two thirds, with two circles sized from the width trailing
                // toward the bottom right.
                currentPath.addOval(new RectF(0,0,maxX, maxY*0.66f), Path.Direction.CW);
                currentPath.addCircle(maxX*.75f, maxY*.8f, maxX*0.09f, Path.Direction.CW);
                currentPath.addCircle(maxX*.92f, maxY*.92f, maxX*0.051f, Path.Direction.CW);
            break;

            case post:
                // This is the point's length as a fraction of the width, equal to half the height
                // and capped at 0.375. Example: 300x100 gives 100/600 = 0.167, so the point runs
                // from x = 250 to a tip at (300, 50).
                float postCut = Math.min(maxY / (maxX * 2), 0.375f);
                addPointsToPath(new float[]{0f,1-postCut,1f,1-postCut,0},
                        new float[]{0f,0,0.5f,1,1},  maxX, maxY);
            break;
            case cpost:
                float cpostCut = Math.min(maxY / (maxX * 2), 0.375f);
                addPointsToPath(new float[]{cpostCut,1-cpostCut,1f,1-cpostCut, cpostCut},
                        new float[]{0f,0,0.5f,1,1},  maxX, maxY,false);
                // The left end is half an ellipse in a box twice the cut wide, swept from the
                // bottom through the left to the top. A 300x100 box gives a 100x100 box here, so
                // the end is a half circle.
                RectF cpostBounds = new RectF(0, 0, maxX*2*cpostCut, maxY);
                currentPath.addArc(cpostBounds, 90,180);
                currentPath.close();
            break;

            case arrow:
                // The head is as long as the height unless that exceeds half the width. Example:
                // 260x50 gives max(210, 130) = 210, so the head is 50 long. The shaft fills the
                // middle half of the height.
                float headStartX = Math.max(maxX-maxY, maxX*0.5f);
                float shaftEdge = maxY*0.25f;
                currentPath.moveTo(0f, shaftEdge);
                currentPath.lineTo(headStartX, shaftEdge);
                currentPath.lineTo(headStartX, 0f);
                currentPath.lineTo(maxX,maxY*0.5f);
                currentPath.lineTo(headStartX, maxY);
                shaftEdge = maxY*0.75f;
                currentPath.lineTo(headStartX, shaftEdge);
                currentPath.lineTo(0f, shaftEdge);
                currentPath.close();
            break;

            case varrow:
                // Same as arrow with the axes swapped, so the head points down.
                float headStartY = Math.max(maxY-maxX, maxY*0.5f);
                shaftEdge = maxX*0.25f;
                currentPath.moveTo(shaftEdge, 0f);
                currentPath.lineTo(shaftEdge, headStartY);
                currentPath.lineTo(0f,headStartY);
                currentPath.lineTo(maxX*0.5f,maxY);
                currentPath.lineTo(maxX,headStartY);
                shaftEdge = maxX*0.75f;
                currentPath.lineTo(shaftEdge, headStartY);
                currentPath.lineTo(shaftEdge,0);
                currentPath.close();
            break;

            case darrow:
                // Each head is as long as the height, capped at 0.375 of the width so the two
                // heads never overlap. Example: 260x50 gives min(50, 97.5) = 50.
                float headLength = Math.min(maxY, maxX*0.375f);
                currentPath.moveTo(0f, maxY*0.5f);
                currentPath.lineTo(headLength, 0f);
                shaftEdge = maxY*0.25f;
                currentPath.lineTo(headLength, shaftEdge);
                float rightHeadStartX = maxX-headLength;
                currentPath.lineTo(rightHeadStartX, shaftEdge);
                currentPath.lineTo(rightHeadStartX, 0f);
                currentPath.lineTo(maxX,maxY*0.5f);
                currentPath.lineTo(rightHeadStartX, maxY);
                shaftEdge = maxY*0.75f;
                currentPath.lineTo(rightHeadStartX, shaftEdge);
                currentPath.lineTo(headLength, shaftEdge);
                currentPath.lineTo(headLength, maxY);
                currentPath.close();
            break;

            case exit:
                // Twelve points trace an X whose arms end in flat cuts and meet between 0.4 and
                // 0.6 of each axis.
                addPointsToPath(new float[]{0.1f,0.5f,0.9f,1f,0.6f,1f,0.9f,0.5f,0.1f,0f,0.4f,0f},
                    new float[]{0f,0.4f,0f,0.1f,0.5f,0.9f,1f,0.6f,1f,0.9f,0.5f,0.1f}, maxX, maxY);
            break;

            //unknown. use rect
            default:
                currentPath.addRect(bp, Path.Direction.CW );
                applyOffset = false;
            break;
        }
        if(applyOffset) {
            currentPath.offset(bp.left, bp.top);
        }
        return currentPath;
    }
}
