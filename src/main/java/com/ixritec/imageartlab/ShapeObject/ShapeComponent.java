/*
 * Displays one image layer on the editing canvas and lets the user move, resize and rotate it by
 * touch. The source image is decoded from assets or a local file into currBitmap. onDraw turns it
 * into bitmap_cache through crop, masks, texture, colour removal, stroke, shadows, overlay, emboss
 * and 3D, then draws the cached bitmaps under the perspective and camera transforms. Setters call
 * fullRedraw, which marks need_redraw, and the cache is rebuilt only on a draw where no handle
 * drag is in progress. saveToBundle and applyBundle serialize the whole state, and applyBundle
 * freezes invalidation until every setter has run.
 */
package com.ixritec.imageartlab.ShapeObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.EmbossMaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;

import com.ixritec.imageartlab.AbstractComponent;
import com.ixritec.imageartlab.CustomMotionEvent;
import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.Image.CropInfo;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.Utils;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.widgets.ImageEraseView;
import com.ixritec.imageartlab.controls.widgets.unifiedColor_selector;
import com.ixritec.imageartlab.effects.ColorFilterGenerator;
import com.ixritec.imageartlab.textContainer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShapeComponent extends AbstractComponent {

	/**
	 * Type tags stored in shapeType; SHAPE_TYPE_STICKER is the default and the only tag tested
	 * here, in isEmptySticker.
	 */
	public static int SHAPE_TYPE_ARROW = 6;
	public static int SHAPE_TYPE_BEZIER = 4;
	public static int SHAPE_TYPE_DRAWING = 3;
	public static int SHAPE_TYPE_GALLERY = 2;
	public static int SHAPE_TYPE_SHAPE = 5;
	public static int SHAPE_TYPE_STICKER = 1;

	/**
	 * Degrees the source is turned when drawn into the cache; when angle / 90 is odd, setCrop
	 * swaps the shape's width and height roles.
	 */
	private int bitmapInRotation = 0;
	/**
	 * Crop window given in percent of the source, 0 to 100 per edge; absolutePortion turns it into
	 * pixels of the decoded bitmap.
	 */
	private RectF bitmapPortion = new RectF(0, 0, 100, 100);
	/**
	 * Derived bitmaps rebuilt together in onDraw while need_redraw is set; unloadBitmaps drops
	 * them all so the next draw rebuilds them.
	 */
	private Bitmap bitmap_3d_cache = null;
	private Bitmap bitmap_cache = null;
	private Bitmap bitmap_emboss = null;
	private Bitmap bitmap_inner_shadow = null;
	private Bitmap bitmap_shadow = null;
	private Bitmap bitmap_stroke = null;
	/**
	 * Colour adjustments passed to ColorFilterGenerator; when all four are zero, applyEffects
	 * clears the filter instead.
	 */
	int brightness = 0;
	int contrast = 0;
	int saturation = 0;
	int hue = 0;
	private boolean circularCrop = false;
	/**
	 * Colour overlay settings: a solid colour or a gradient, chosen by colorOverlayFillType,
	 * painted with SRC_ATOP over the cache.
	 */
	int colorOverlayColor = Color.RED;
	boolean colorOverlayEnabled = false;
	int colorOverlayFillType = unifiedColor_selector.TYPE_COLOR;
	GradientMaker.GradientFill colorOverlayGradient = new GradientMaker.GradientFill();
	/**
	 * Decoded source image; null makes the next redraw call loadResources, and in render mode it
	 * is dropped again after each cache pass.
	 */
	Bitmap currBitmap = null;
	/**
	 * In render mode, caches are built at renderScaleF times the view size and the selection frame
	 * and handles are not drawn.
	 */
	boolean renderMode = false;
	float renderScaleF = 1f;
	/**
	 * Identifier written into saved and geometry bundles and passed with geometry change events.
	 */
	public String reference = "0";
	private ColorFilter currColorFilter;
	/**
	 * Erase masks applied in the cache pass; kept null instead of empty so onDraw can test for
	 * null alone.
	 */
	private BmpPathMasks bmpMasks;
	/* while frozen, requestLayout and invalidate are skipped; UnFreezeFullRedraw() resumes them */
	private boolean frozen;

	/**
	 * Opaque data bundles that are stored and written back by saveToBundle but not read when
	 * drawing.
	 */
	public Bundle arrowDataBundle = null;
	public Bundle bezierMaskBundle = null;
	public boolean bezierMaskEnabled = false;
	public boolean bezierMaskIn = true;
	/**
	 * Paths cleared out of the cache by the bezier mask; when null, onDraw rebuilds them from
	 * bezierMaskBundle.
	 */
	private ArrayList<Path> bezierMaskPath = null;
	/**
	 * The parent-space bounds the mask paths were recorded in; onDraw scales from this rect to the
	 * current width_f by height_f.
	 */
	private RectF bezierMaskRect = new RectF();
	public Bundle bezierShapeBundle = null;

	/**
	 * Depth in dp; onDraw converts it to pixels and uses at least 1.
	 */
	int threeDDepth = 25;
	boolean threeDDepthColorAutomatic = true;
	int threeDDepthColorFill = Color.BLUE;
	int threeDDepthDarken = 30;
	int threeDDepthFillType = unifiedColor_selector.TYPE_COLOR;
	GradientMaker.GradientFill threeDDepthGradientFill = new GradientMaker.GradientFill();
	boolean threeDEnabled = false;
	boolean threeDLightingEnabled = true;
	int threeDLightingIntensity = 80;
	int threeDLightingShadow = 10;
	int threeDLightingSpecularHardness = 80;
	int threeDObliqueAngle = 45;
	/**
	 * Layers per pixel of depth: the step is 1 / quality, so 25 px at quality 1 gives 25 layers,
	 * and at quality 2 gives 50 layers 0.5 px apart.
	 */
	int threeDQuality = 1;
	boolean threeDStrokeInclude = true;
	/**
	 * 1 draws depth layers with a 3D camera pushed away from the viewer, 3 shifts them along the
	 * oblique angle.
	 */
	int threeDViewType = 1;

	/**
	 * Geometry computed during each cache pass: the pixel crop of the source, the view bounds, and
	 * those bounds turned by bitmapInRotation.
	 */
	Rect absoluteRegion;
	RectF boundsToDraw;
	RectF bmpRegion;

	private boolean flipHor = false;
	private boolean flipVer = false;
	/**
	 * Perspective points are saved as int thousandths, so 0.3337 is stored as 333 and read back as
	 * 0.333.
	 */
	private final float floatPrecision = 1000f;
	/**
	 * Logical size in view pixels; onMeasure, the handles and every cache size derive from these
	 * two values.
	 */
	public float width_f = 300f;
	public float height_f = 300f;
	ImageSource imgSource = new ImageSource();
	int shapeType = SHAPE_TYPE_STICKER;
	/**
	 * Set by fullRedraw and the source setters, cleared only at the end of a full cache pass in
	 * onDraw.
	 */
	private boolean need_redraw = true;
	/**
	 * Id sent to the select listener when this shape asks to be selected.
	 */
	public int assigned_id_shape;

	/**
	 * Percent opacity; 100 leaves a paint's own alpha untouched in applyAlphaToPaint.
	 */
	private int shapeOpacity = 100;
	private boolean shapeOpacityShadowInclude = false;

	private int strokeColor = Color.WHITE;
	private boolean strokeEnabled = false;
	/**
	 * Stroke thickness in view pixels; the stroke bitmap extends this far beyond each edge of the
	 * shape.
	 */
	private int strokeRadius = 2;

	private Bitmap textureBmp = null;
	boolean textureFlipH = false;
	boolean textureFlipV = false;
	int textureInRot = 0;
	private boolean textureMaintainAspect = false;
	RectF texturePortion = new RectF(0, 0, 100, 100);
	/**
	 * Texture zoom in tenths, so 10 is the fitted size and 20 doubles it.
	 */
	private int textureScale = 10;
	private ImageSource textureSrc = new ImageSource();

	/* handle positions */
	PointF resizor = new PointF();
	/**
	 * Handle centres in view-local coordinates, recomputed by updateHandlePos at the start of
	 * every onDraw and used for hit tests.
	 */
	PointF rotator = new PointF();
	PointF widthor = new PointF();
	PointF heightor = new PointF();

	/**
	 * Scratch points holding the rotated centre before and after a resize step.
	 */
	float[] tmpPointPost = new float[2];
	float[] tmpPointPre = new float[2];

	/**
	 * Drag bookkeeping recorded on ACTION_DOWN; the old geometry is compared on ACTION_UP to
	 * decide whether to report a change.
	 */
	float dX;
	float dY;
	float previousX;
	float previousY;
	float oldPosX;
	float oldPosY;
	float oldWidth;
	float oldHeight;

	/**
	 * Temporary overrides set by tempDisableRotations; the stored angle and 3D rotations stay
	 * unchanged and are only zeroed when applied.
	 */
	private boolean tempDisable3DRots;
	private boolean tempDisablePerspective;
	private boolean tempDisableRot;

	/**
	 * Clears every cache and the decoded source so the next draw reloads the image at the new
	 * scale, since caches are sized by getRenderScaleF.
	 */
	public void setRenderMode(boolean renderMode, float renderScaleF) {
		this.renderMode = renderMode;
		this.renderScaleF = renderScaleF;
		unloadBitmaps();
		need_redraw = true;
	}

	public Bitmap getCurrBitmap() {
		return currBitmap;
	}

	/**
	 * Scales both sides by the factor, so 0.5 on 300 x 300 asks setDims for 150 x 150, which
	 * clamps each side to at least 1.
	 */
	public void relativeScale(float relativeScaleFactor) {
		setDims(width_f * relativeScaleFactor, height_f * relativeScaleFactor);
	}

	public void setBmpPathMasks(BmpPathMasks bmpMasks) {
		// An empty mask set is stored as null, which makes onDraw skip the mask step.
		this.bmpMasks = bmpMasks == null || bmpMasks.isEmpty() ? null : bmpMasks;
		fullRedraw();
	}

	public BmpPathMasks getBmpPathMasks() {
		// Returns a copy, so callers can edit the result without touching the masks that are
		// drawn.
		return bmpMasks != null ? bmpMasks.copy() : null;
	}

	public RectF getBoundsRect() {
		// Uses the view position and the logical size, so the rect ignores rotation and
		// perspective.
		return new RectF(getX(), getY(), getX() + width_f, getY() + height_f);
	}

	public void setArrowData(Bundle arrowDataBundle) {
		this.arrowDataBundle = arrowDataBundle;
	}

	public void setLayersListener(OnShapeNotifyLayers layersListener) {
		this.layersListener = layersListener;
	}

	public boolean isFlipHor() {
		return flipHor;
	}

	public void setFlipHor(boolean flipHor) {
		this.flipHor = flipHor;
		fullRedraw();
	}

	public boolean isFlipVer() {
		return flipVer;
	}

	public void setFlipVer(boolean flipVer) {
		this.flipVer = flipVer;
		fullRedraw();
	}

	public int getThreeDDepth() {
		return threeDDepth;
	}

	public boolean isThreeDDepthColorAutomatic() {
		return threeDDepthColorAutomatic;
	}

	public int getThreeDDepthColorFill() {
		return threeDDepthColorFill;
	}

	public int getThreeDDepthDarken() {
		return threeDDepthDarken;
	}

	public int getThreeDDepthFillType() {
		return threeDDepthFillType;
	}

	public boolean isThreeDEnabled() {
		return threeDEnabled;
	}

	public boolean isThreeDLightingEnabled() {
		return threeDLightingEnabled;
	}

	public int getThreeDLightingSpecularHardness() {
		return threeDLightingSpecularHardness;
	}

	public int getThreeDLightingIntensity() {
		return threeDLightingIntensity;
	}

	public int getThreeDLightingShadow() {
		return threeDLightingShadow;
	}

	public int getThreeDQuality() {
		return threeDQuality;
	}

	public boolean isThreeDStrokeInclude() {
		return threeDStrokeInclude;
	}

	public int getThreeDObliqueAngle() {
		return threeDObliqueAngle;
	}

	public void set3dObliqueAngle(int threeDObliqueAngle) {
		this.threeDObliqueAngle = threeDObliqueAngle;
		fullRedraw();
	}

	public int getThreeDViewType() {
		return threeDViewType;
	}

	public GradientMaker.GradientFill getThreeDDepthGradientFill() {
		return threeDDepthGradientFill;
	}

	public ShapeComponent(Context context, int shape_type, ImageSource img_src,
						  float width_f, float height_f, String reference) {
		// init runs before the fields are assigned and seeds the colour-removal list; currBitmap
		// stays null so the first draw decodes the source.
		super(context);
		mContext = context;
		init();
		this.reference = reference;
		shapeType = shape_type;
		imgSource = img_src;
		// A View with willNotDraw set skips onDraw, so this keeps the shape's own drawing running.
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);
		this.width_f = width_f;
		this.height_f = height_f;
		currBitmap = null;
	}

	/**
	 * Restores a shape from saveToBundle output; a paste takes the given reference, so the copy
	 * does not share the saved one.
	 */
	public ShapeComponent(Context context, Bundle bundle, boolean paste, String reference) {
		super(context);
		mContext = context;
		init();
		// getString returns null when the key is absent, which also falls back to the given
		// reference.
		if (!paste && bundle.getString("shapeReference") != null) {
			this.reference = bundle.getString("shapeReference");
		} else {
			this.reference = reference;
		}
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);
		mMatrix = new Matrix();
		applyBundle(bundle, paste);
	}

	/**
	 * Call before a batch of setters; each setter's invalidate and requestLayout are then skipped
	 * until UnFreezeFullRedraw.
	 */
	public void freezeFullRedraw() {
		frozen = true;
	}

	/**
	 * Issues one layout and one full redraw to catch up with every change made while frozen.
	 */
	public void UnFreezeFullRedraw() {
		frozen = false;
		requestLayout();
		fullRedraw();
	}

	public void set3dViewType(int viewType) {
		threeDViewType = viewType;
		fullRedraw();
	}

	public void set3dEnabled(boolean enabled) {
		threeDEnabled = enabled;
		fullRedraw();
	}

	/**
	 * The lighting angle is stored in EmbossLightAngle, so the flat emboss and the 3D lighting
	 * share one light direction.
	 */
	public void set3dLighting(boolean lightingEnabled, int lightingAngle,
							  int lightingIntensity, int lightingShadow,
							  int lightingSpecularHardness) {
		threeDLightingEnabled = lightingEnabled;
		EmbossLightAngle = lightingAngle;
		threeDLightingIntensity = lightingIntensity;
		threeDLightingShadow = lightingShadow;
		threeDLightingSpecularHardness = lightingSpecularHardness;
		fullRedraw();
	}

	public void set3dDepthColor(int fillType, int color, GradientMaker.GradientFill gradientFill,
								boolean depthColorAutomatic) {
		threeDDepthFillType = fillType;
		threeDDepthColorFill = color;
		threeDDepthGradientFill = gradientFill;
		threeDDepthColorAutomatic = depthColorAutomatic;
		fullRedraw();
	}

	public void set3dDepth(int depth, int depthDarken, int quality,
						   boolean strokeInclude) {
		threeDDepth = depth;
		threeDDepthDarken = depthDarken;
		threeDQuality = quality;
		threeDStrokeInclude = strokeInclude;
		fullRedraw();
	}

	/**
	 * Only local files are loaded; on any exception textureBmp stays null, and the next cache pass
	 * tries again because the source is still valid.
	 */
	private void loadTexture() {
		if (textureSrc.getSourceType() == ImageSource.SourceType.local_file) {
			try {
				/* load bitmap from path */
				int[] textureImageDimensions = commonFuncs
						.getDimensionsFromPath(textureSrc.getPath());
				// In render mode only the texture crop is used, so the size is reduced first: 4000
				// px wide with a 50 percent portion counts as 2000 when picking the sample size.
				textureImageDimensions[0] *= renderMode ? texturePortion.width() / 100f : 1f;
				textureImageDimensions[1] *= renderMode ? texturePortion.height() / 100f : 1f;
				Bitmap bmp = commonFuncs.getBitmapFromPath(textureSrc.getPath(),
						commonFuncs.getInSampleSize(textureImageDimensions[0],
								textureImageDimensions[1], (int) (width_f * getRenderScaleF()),
								(int) (height_f * getRenderScaleF())));
				bmp = commonFuncs.cropRotBitmap(bmp, texturePortion, textureInRot, textureFlipH,
						textureFlipV);
				textureBmp = bmp;
			} catch (Exception e) {
				textureBmp = null;
			}
		}

	}

	public void setTextureScale(int textureScale) {
		this.textureScale = textureScale;
		fullRedraw();
	}

	public void setTextureMaintainAspect(boolean textureMaintainAspect) {
		this.textureMaintainAspect = textureMaintainAspect;
		fullRedraw();
	}

	public int getTextureScale() {
		return textureScale;
	}

	public boolean isTextureMaintainAspect() {
		return textureMaintainAspect;
	}

	public ImageSource getTextureSrc() {
		return textureSrc.copy();
	}

	/**
	 * A new texture resets scale to 10 and aspect locking to false and drops the loaded bitmap, so
	 * the next cache pass decodes the new source.
	 */
	public void setNewTextureSrc(ImageSource src, int rotation,
								 RectF texturePortionPercentage, boolean flipHor, boolean flipVer) {
		textureSrc = src;
		textureInRot = rotation;
		texturePortion = texturePortionPercentage;
		textureFlipH = flipHor;
		textureFlipV = flipVer;
		textureScale = 10;
		textureMaintainAspect = false;
		textureBmp = null;
		fullRedraw();
	}

	public void removeTexture() {
		// The bitmap and source are replaced together, so the cache pass no longer reloads or
		// paints a texture.
		textureBmp = null;
		textureSrc = new ImageSource();
		fullRedraw();
	}

	public int getBrightness() {
		return brightness;
	}

	public int getContrast() {
		return contrast;
	}

	public int getSaturation() {
		return saturation;
	}

	public int getHue() {
		return hue;
	}

	public void setEffects(int hue, int saturation, int brightness, int contrast) {
		this.brightness = brightness;
		this.contrast = contrast;
		this.saturation = saturation;
		this.hue = hue;
		applyEffects();
	}

	/**
	 * With all values zero the filter is null, so the cache pass draws the source without colour
	 * processing.
	 */
	public void applyEffects() {
		if (brightness == 0 && contrast == 0 && saturation == 0 && hue == 0) {
			currColorFilter = null;
		} else {
			currColorFilter = ColorFilterGenerator.adjustColor(brightness, contrast, saturation, hue);
		}
		fullRedraw();
	}

	/* the object storing the colors */
	private ArrayList<ColorTolerance> removeColorColors = new ArrayList<>();
	private int removeColorBlur = 0;
	private boolean removeColorEnabled = false;

	/**
	 * With copy false the live list is returned, and edits to it change what makeTransparent
	 * removes on the next cache pass.
	 */
	public ArrayList<ColorTolerance> getRemoveColorsTolerances(boolean copy) {
		if (!copy) {
			return removeColorColors;
		} else {
			ArrayList<ColorTolerance> copies =
					new ArrayList<ColorTolerance>(removeColorColors.size());
			for (ColorTolerance tolerance : removeColorColors) {
				copies.add(tolerance.copy());
			}
			return copies;
		}
	}

	public void setRemoveColorOptions(boolean removeColorEnabled,
			int removeColorBlur, ArrayList<ColorTolerance> removeColorColors) {
		this.removeColorEnabled = removeColorEnabled;
		this.removeColorBlur = removeColorBlur;
		// The list is kept by reference; later changes to it by the caller show up on the next
		// redraw.
		this.removeColorColors = removeColorColors;
		fullRedraw();
	}

	/**
	 * Reads flat pairs of colour then tolerance; a pair that fails to parse is skipped, a trailing
	 * odd element is ignored, and an empty result falls back to white with tolerance 100.
	 */
	public void setRemoveColorOptionsPacked(boolean removeColorEnabled,
			int removeColorBlur, ArrayList<String> strColorsTolerance) {
		this.removeColorEnabled = removeColorEnabled;
		this.removeColorBlur = removeColorBlur;
		removeColorColors.clear();
		// Example: ["100","40","x","5","7"] yields only (100, 40); the pair starting with "x"
		// fails to parse and "7" has no partner.
		for (int i = 0; strColorsTolerance != null	&& i + 1 < strColorsTolerance.size(); i += 2) {
			try {
				removeColorColors.add(new ColorTolerance(Integer.parseInt(strColorsTolerance.get(i)), Integer.parseInt(strColorsTolerance.get(i + 1))));
			} catch (Exception e) {
				// skip a malformed color/tolerance pair
			}
		}
		if (removeColorColors.isEmpty()) removeColorColors.add(new ColorTolerance(Color.WHITE, 100));
		fullRedraw();
	}

	public boolean isRemoveColorEnabled() {
		return removeColorEnabled;
	}

	public void setRemoveColorEnabled(boolean removeColorEnabled) {
		this.removeColorEnabled = removeColorEnabled;
		fullRedraw();
	}

	public int getRemoveColorBlur() {
		return removeColorBlur;
	}

	/**
	 * Blur only takes effect inside colour removal, so a redraw is requested only when removal is
	 * on.
	 */
	public void setRemoveColorBlur(int removeColorBlur) {
		this.removeColorBlur = removeColorBlur;
		if (removeColorEnabled) {
			fullRedraw();
		}
	}

	/**
	 * Points are fractions of the shape's size, with the unit square as identity; perspective is
	 * applied to the live canvas, so invalidate suffices and the cache is kept.
	 */
	public void setPerspectivePoints(PointF perspectivePoint1, PointF perspectivePoint2,
									 PointF perspectivePoint3, PointF perspectivePoint4) {
		this.perspectivePoint1.set(perspectivePoint1.x, perspectivePoint1.y);
		this.perspectivePoint2.set(perspectivePoint2.x, perspectivePoint2.y);
		this.perspectivePoint3.set(perspectivePoint3.x, perspectivePoint3.y);
		this.perspectivePoint4.set(perspectivePoint4.x, perspectivePoint4.y);
		invalidate();
	}

	/**
	 * Resets to the unit square corners clockwise from top-left, which setPolyToPoly maps to
	 * identity.
	 */
	public void restorePerspectivePoints() {
		perspectivePoint1.set(0f, 0f);
		perspectivePoint2.set(1f, 0f);
		perspectivePoint3.set(1f, 1f);
		perspectivePoint4.set(0f, 1f);
		invalidate();
	}

	public int getShapeOpacity() {
		return shapeOpacity;
	}

	/**
	 * Opacity is applied by paints at draw time, so the cache does not need rebuilding.
	 */
	public void setShapeOpacity(int shapeOpacity) {
		this.shapeOpacity = shapeOpacity;
		invalidate();
	}

	public boolean isShapeOpacityShadowInclude() {
		return shapeOpacityShadowInclude;
	}

	public void setShapeOpacityShadowInclude(boolean shapeOpacityShadowInclude) {
		this.shapeOpacityShadowInclude = shapeOpacityShadowInclude;
		invalidate();
	}

	/**
	 * Example: 50 percent gives alpha 127 (50 / 100 * 255 = 127.5, truncated); at 100 the paint's
	 * own alpha, such as the stroke colour's, is kept.
	 */
	private void applyAlphaToPaint(Paint paint) {
		if (shapeOpacity != 100) {
			paint.setAlpha((int) (shapeOpacity / 100f * 255f));
		}
	}

	public boolean isPerspectiveEnabled() {
		return perspectiveEnabled;
	}

	public void setPerspectiveEnabled(boolean perspectiveEnabled) {
		this.perspectiveEnabled = perspectiveEnabled;
		invalidate();
	}

	/**
	 * Coordinates are cache pixels, which differ from view pixels in render mode; values past the
	 * edge are clamped to the last row or column, and 0 is returned when no cache exists.
	 */
	public int getColorAt(int x, int y) {
		if (validImage(bitmap_cache)) {
			return bitmap_cache.getPixel(Math.min(x, bitmap_cache.getWidth() - 1), Math.min(y, bitmap_cache.getHeight() - 1));
		}
		return 0;
	}

	public boolean getStrokeEnabled() {
		return strokeEnabled;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getStrokeRadius() {
		return strokeRadius;
	}

	public void setStroke(boolean strokeEnabled, int strokeRadius, int strokeColor) {
		this.strokeEnabled = strokeEnabled;
		this.strokeRadius = strokeRadius;
		this.strokeColor = strokeColor;
		fullRedraw();
	}

	public ImageSource getImageSource() {
		return imgSource.copy();
	}

	public RectF getBitmapPortion(boolean copy) {
		return copy ? new RectF(bitmapPortion) : bitmapPortion;
	}

	public int getBitmapInRotation() {
		return bitmapInRotation;
	}

	public boolean isBitmapCircularCrop() {
		return circularCrop;
	}

	public void resetCropPortion() {
		bitmapPortion = new RectF(0, 0, 100, 100);
	}

	/**
	 * Prefers the decoded bitmap, then reads the size from the file or asset; an asset folder is
	 * measured by its first listed entry, and any exception returns 1 x 1.
	 */
	public int[] getCurrBitmapDimensions() {
		if (currBitmap != null) {
			return new int[]{currBitmap.getWidth(), currBitmap.getHeight()};
		}
		try {
			if (imgSource.getSourceType() != ImageSource.SourceType.assets) {
				return commonFuncs.getDimensionsFromPath(imgSource.getPath());
			}
			String path = imgSource.getPath();
			return commonFuncs.getDimensionsFromAssets(imgSource.isAssetFolder()
					? path + "/" + getContext().getAssets().list(imgSource.getPath())[0] : path, getContext());
		} catch (Exception e) {
			return new int[]{1, 1};
		}
	}

	/**
	 * Changes the crop and resizes the shape so its scale stays the same; the decoded source is
	 * kept and the cache is rebuilt.
	 */
	public void setCrop(RectF bitmapPortion, int bitmapInRotation, boolean circularCrop, boolean flipHor,
						boolean flipVer) {
		int[] currBitmapDimensions = getCurrBitmapDimensions();
		Rect portionRect = absolutePortion(bitmapPortion, currBitmapDimensions[0], currBitmapDimensions[1]);
		boolean newRotated = bitmapInRotation / 90 % 2 != 0;
		boolean oldRotated = this.bitmapInRotation / 90 % 2 != 0;
		float portionWidth = portionRect.width();
		float portionHeight = portionRect.height();
		// keep the shape's size while fitting the new crop, swapping sides for 90/270 rotations
		float scale = Math.min((!oldRotated ? width_f : height_f) / portionWidth,
				(oldRotated ? width_f : height_f) / portionHeight);
		// Example: a 300 x 200 shape at rotation 0 given a 200 x 100 px crop at 90 degrees gets
		// scale min(300/200, 200/100) = 1.5, then width 100 * 1.5 = 150 and height 200 * 1.5 =
		// 300.
		width_f = Math.max(!newRotated ? portionWidth * scale : portionHeight * scale, min_width);
		height_f = Math.max(newRotated ? portionWidth * scale : portionHeight * scale, min_height);
		this.bitmapPortion = bitmapPortion;
		this.circularCrop = circularCrop;
		this.bitmapInRotation = bitmapInRotation;
		this.flipHor = flipHor;
		this.flipVer = flipVer;
		fullRedraw();
		requestLayout();
	}

	public boolean compareCrop(RectF portion, int rotation, boolean circular, boolean flipH, boolean flipV) {
		// The portion is compared with RectF equality, so values that differ only by rounding
		// count as a different crop.
		return bitmapPortion.equals(portion) && bitmapInRotation == rotation && isBitmapCircularCrop() == circular
				&& flipHor == flipH && flipVer == flipV;
	}

	public float getZoomFactor() {
		return MainActivity.helperClass.getZoomFactor();
	}

	public void setTouchEventListener(OnSelectEventListener_shape listener) {
		SelectListener = listener;
	}

	public float getShapeHeight() {
		return height_f;
	}

	public float getShapeWidth() {
		return width_f;
	}

	private boolean isSelected = true;

	@Override
	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * Acts only on a real change; notifies the layers listener, and the frame and handles appear
	 * or disappear on the redraw.
	 */
	public void toggleSelect(boolean b) {
		if (isSelected != b) {
			isSelected = b;
			if (layersListener != null) {
				layersListener.selectionChanged(isSelected);
			}
			requestLayout();
			invalidate();
		}
	}

	private boolean hidden = false;

	/** hide shape without impacting properties. will unhide when requesting to unhide */
	private boolean tmpHidden = false;
	private boolean locked = false;

	/*hide shape without impacting properties*/
	public void hideTemp() {
		// Hides only a visible shape and marks it, so unhideTemp never reveals a shape the user
		// hid, and saveToBundle does not store a temporary hide.
		if (!hidden) {
			setHidden(true);
			tmpHidden = true; // to unhide later
		}
	}

	/*unhide a shape hidden by hideTemp*/
	public void unhideTemp() {
		if (tmpHidden) {
			setHidden(false);
			tmpHidden = false;
		}
	}

	public void setHidden(boolean hidden) {
		boolean hiddenBk = this.hidden;
		// Hiding keeps all caches; onDraw simply skips the bitmaps, and a hidden shape ignores
		// touches unless it is selected.
		this.hidden = hidden;
		if (hiddenBk != hidden) {
			invalidate();
		}
	}

	public void setLocked(boolean locked) {
		boolean hidden = this.hidden;
		// A locked shape returns false for every touch in OnCustomTouchEvent, so events pass to
		// components below.
		this.locked = locked;
		if (hidden != locked) {
			invalidate();
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isLocked() {
		return locked;
	}

	private void init() {
		// The colour-removal list starts with one entry, white with tolerance 100; the paints for
		// the selection frame and handles use dp-based widths.
		removeColorColors.add(new ColorTolerance(Color.WHITE, 100));
		paintSelected.setColor(Color.WHITE);
		paintSelected.setStyle(Paint.Style.STROKE);
		paintSelected.setStrokeWidth(commonFuncs.dpToPx(1));

		paintSelectedBorder.setColor(Color.argb(70, 0, 0, 0));
		paintSelectedBorder.setStyle(Paint.Style.STROKE);
		paintSelectedBorder.setStrokeWidth(commonFuncs.dpToPx(2));

		paintHandles.setColor(Color.WHITE);
		paintHandlesBorder.setColor(Color.argb(60, 0, 0, 0));
		paintHandlesBorder.setStyle(Paint.Style.FILL_AND_STROKE);
		paintHandlesBorder.setStrokeWidth(commonFuncs.dpToPx(1));
		paintHandlesHighlight.setColor(Color.parseColor("#4db8f3"));

		paintHandleRotate.setColor(paintHandles.getColor());
		paintHandleRotate.setStyle(Paint.Style.STROKE);
		paintHandleRotate.setStrokeWidth(commonFuncs.dpToPx(3));
		paintHandleRotate.setStrokeJoin(Paint.Join.ROUND);
		paintHandleRotate.setStrokeCap(Paint.Cap.ROUND);
		paintHandleRotateBorder.set(paintHandleRotate);
		paintHandleRotateBorder.setStrokeWidth(commonFuncs.dpToPx(4));
		paintHandleRotateBorder.setColor(paintHandlesBorder.getColor());
	}

	/**
	 * Switching the source resets the crop, the circular cut and the erase masks, and drops the
	 * decoded bitmap so the next draw loads the new source.
	 */
	public void editSrc(int shape_type, ImageSource img_src, boolean changeDims, float new_width,
						float new_height) {
		shapeType = shape_type;
		imgSource = img_src;
		bitmapPortion = new RectF(0, 0, 100, 100);
		circularCrop = false;
		currBitmap = null;
		this.bmpMasks = null;
		if (changeDims) {
			this.width_f = Math.max(new_width, min_width);
			this.height_f = Math.max(new_height, min_height);
			requestLayout();
		}
		fullRedraw();
	}

	public int getColorOverlayColor() {
		return colorOverlayColor;
	}

	public int getColorOverlayFillType() {
		return colorOverlayFillType;
	}

	public GradientMaker.GradientFill getColorOverlayGradient() {
		return colorOverlayGradient;
	}

	public void setColorOverlay(boolean colorOverlayEnabled, int fillType, int color,
								GradientMaker.GradientFill gradientFill) {
		this.colorOverlayEnabled = colorOverlayEnabled;
		colorOverlayColor = color;
		colorOverlayFillType = fillType;
		colorOverlayGradient = gradientFill;
		fullRedraw();
	}

	public void setColorOverlayEnabled(boolean colorOverlayEnabled) {
		this.colorOverlayEnabled = colorOverlayEnabled;
		fullRedraw();
	}

	public boolean isColorOverlayEnabled() {
		return colorOverlayEnabled;
	}

	/* ********************* shadow ********************************* */
	private int shadow_color = Color.BLACK;
	private int shadow_dx = 0;
	private int shadow_dy = 0;
	private Boolean shadow_enabled = false;
	/* radius of blurring */
	private float shadow_radius = 10;
	/* end of shadow stuff */

	/* inner shadow */
	private int shadow_inner_color = Color.BLACK;
	private int shadow_inner_dx = 0;
	private int shadow_inner_dy = 0;
	private Boolean shadow_inner_enabled = false;
	private int shadow_inner_radius = 10;

	public int getShadowColor() {
		return shadow_color;
	}

	public boolean getShadowEnabled() {
		return shadow_enabled;
	}

	public int getShadow_dy() {
		return shadow_dy;
	}

	public int getShadow_radius() {
		return (int) shadow_radius;
	}

	public int getShadow_dx() {
		return shadow_dx;
	}

	/* padding is to avoid clipped shadow */
	private int shadow_padding = 0;

	public void setShadow(boolean shadow_enabled, float radius, int dx, int dy, int color) {
		// When disabling, the other arguments are ignored and the previous values stay, so
		// re-enabling with the old values restores the same shadow.
		this.shadow_enabled = shadow_enabled;
		if (shadow_enabled) {
			this.shadow_radius = radius;
			this.shadow_color = color;
			shadow_dx = dx;
			shadow_dy = dy;
			// The margin around the shadow bitmap is the blur radius rounded up, so 7.2 gives 8 px
			// on every side.
			shadow_padding = (int) Math.ceil(radius);
		}
		fullRedraw();
	}

	public int getInnerShadowColor() {
		return shadow_inner_color;
	}

	public boolean getInnerShadowEnabled() {
		return shadow_inner_enabled;
	}

	public int getInnerShadow_dy() {
		return shadow_inner_dy;
	}

	public int getInnerShadow_radius() {
		return shadow_inner_radius;
	}

	public int getInnerShadow_dx() {
		return shadow_inner_dx;
	}

	public void setInnerShadow(boolean inner_shadow_enabled, int radius, int dx, int dy, int color) {
		// As with setShadow, the other values are kept when the inner shadow is disabled.
		shadow_inner_enabled = inner_shadow_enabled;
		if (inner_shadow_enabled) {
			shadow_inner_radius = radius;
			shadow_inner_color = color;
			shadow_inner_dx = dx;
			shadow_inner_dy = dy;
		}
		fullRedraw();
	}

	/* ********************* rotation ********************************* */
	public int angle;
	int oldAngle;

	public void rotateShape(int newRot) {
		rotateShape(newRot, false);
	}

	/**
	 * Normalizes the angle and snaps it only for user drags; while tempDisableRot is set the view
	 * is drawn unrotated, but angle keeps the real value so restoreRotations can reapply it.
	 */
	private void rotateShape(float newRot, boolean raiseEvent) {
		int normalizedAngle = commonFuncs.normalizeAngle(newRot);
		angle = normalizedAngle;
		if (raiseEvent) {
			normalizedAngle = snapAngle(normalizedAngle);
		}
		angle = normalizedAngle;
		angle = tempDisableRot ? 0 : normalizedAngle;
		setRotation(angle);
		angle = normalizedAngle;
		// The listener is told only for drag rotations; programmatic calls through
		// rotateShape(int) stay silent.
		if (raiseEvent && rotationListener != null)
			rotationListener.rotated(angle);
	}

	/* radius of the resize and rotate handles */
	float bigBallRadius = commonFuncs.dpToPx(10);

	/**
	 * Holds a single point; the index argument is not stored.
	 */
	public class HandleBall {
		PointF point = new PointF();

		public HandleBall(int index) {
		}

		public float getX() {
			return point.x;
		}

		public float getY() {
			return point.y;
		}

		public void setX(float newX) {
			this.point.x = newX;
		}

		public void setY(float newY) {
			this.point.y = newY;
		}

	}

	/* radius of the width and height handles */
	float smallBallRadius = commonFuncs.dpToPx(4);

	/**
	 * Resize handle at the bottom-right corner, rotate handle pushed out past the bottom-left
	 * corner by 0.3 of the big radius, width and height handles at the middles of the right and
	 * bottom edges.
	 */
	private void updateHandlePos() {
		resizor.x = width_f;
		resizor.y = height_f;
		rotator.x = 0 - getBigRadius() * 0.3f;
		rotator.y = height_f + getBigRadius() * 0.3f;
		widthor.x = width_f;
		widthor.y = height_f / 2f;
		heightor.x = width_f / 2f;
		heightor.y = height_f;
	}

	/**
	 * Large shapes use the full handle radius; otherwise 0.3 of the longer side, so with a 30 px
	 * ball a 50 x 40 shape (50 is not above 60) gets 15 px.
	 */
	public float getBigRadius() {
		float maxReferenceDim = Math.max(width_f, height_f);
		return maxReferenceDim > 2f * bigBallRadius ? bigBallRadius : 0.3f * maxReferenceDim;
	}

	/**
	 * The width handle sits mid-height on the right edge, so it is shown and hit-tested only when
	 * the height is at least three ball radii.
	 */
	public boolean enoughRoomWidthor() {
		return height_f >= bigBallRadius * 3f;
	}

	public boolean enoughRoomHeightor() {
		return width_f >= bigBallRadius * 3f;
	}

	private int min_width = 1;
	private int min_height = 1;

	/**
	 * The measure specs are ignored; the size comes from width_f and height_f, truncated to int
	 * and at least 1.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int intendedWidth = (int) Math.max(min_width, width_f);
		int intendedHeight = (int) Math.max(min_height, height_f);
		setMeasuredDimension(intendedWidth, intendedHeight);
	}

	public void selectMe() {
		// Only asks for selection when not already selected, so repeated calls do not re-raise the
		// event.
		if (SelectListener != null && !isSelected) {
			SelectListener.onEvent_SelectShape(assigned_id_shape);
		}
	}

	/* -1 none, 0 resize, 2 width, 3 height, 4 move, 5 rotate */
	private int dragID = -1;

	/**
	 * ACTION_DOWN picks a drag mode from the touch position, ACTION_MOVE applies it, and ACTION_UP
	 * reports the change; returning false hands the event to components below.
	 */
	@Override
	public boolean OnCustomTouchEvent(CustomMotionEvent customMotionEvent) {

		if (locked || (isHidden() && !isSelected)) {
			return false;
		}
		float rawX = customMotionEvent.getRawX(), rawY = customMotionEvent
				.getRawY(), touchX = customMotionEvent.getRelX(), touchY = customMotionEvent
				.getRelY();
		switch (customMotionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				dX = 0;
				dY = 0;
				previousX = rawX;
				previousY = rawY;
				float rad = getBigRadius();
				oldPosX = getX();
				oldPosY = getY();
				oldWidth = width_f;
				oldHeight = height_f;
				oldAngle = angle;
				// Touch coordinates are local to the unrotated shape, so this tests the shape's
				// own rectangle.
				boolean inRegion = touchX <= width_f && touchY <= height_f && touchY >= 0 && touchX >= 0;
				// A selected shape also catches touches outside its bounds so its outer handles
				// work; an unselected one reacts only inside.
				if (isSelected || inRegion) {
					// 1: on a handle
					if (dist(touchX, touchY, resizor) <= rad) {
						dragID = 0;
					} else if (dist(touchX, touchY, widthor) <= rad && enoughRoomWidthor()) {
						dragID = 2;
					} else if (dist(touchX, touchY, heightor) <= rad && enoughRoomHeightor()) {
						dragID = 3;
					} else
					// 2: inside the object
					if (inRegion) {
						dragID = 4;
					} else
					// 3: near a handle
					if (dist(touchX, touchY, resizor) <= 2 * rad) {
						dragID = 0;
					} else if (enoughRoomWidthor()
							&& dist(touchX, touchY, widthor) <= 2 * rad) {
						dragID = 2;
					} else if (enoughRoomHeightor()
							&& dist(touchX, touchY, heightor) <= 2 * rad) {
						dragID = 3;
					} else if (dist(touchX, touchY, rotator) <= 2 * rad) {
						dragID = 5;
					} else {
						// touched nothing, go to the below components
						return false;
					}
				} else {
					return false;
				}
				// The first touch on an unselected shape both selects it and starts the drag.
				if (SelectListener != null && !isSelected) {
					SelectListener.onEvent_SelectShape(assigned_id_shape);
				}
				invalidate();
				break;
			case MotionEvent.ACTION_MOVE:
				// Snapping converts to parent coordinates, snaps, and converts back; it is skipped
				// while rotated, where local axes do not line up with the guides.
				if (dragID != 5 && angle == 0) {
					touchX = MainActivity.helperClass.snapPosX(touchX + getX(), false) - getX();
				}
				if (dragID != 5 && angle == 0) {
					touchY = MainActivity.helperClass.snapPosY(touchY + getY(), false) - getY();
				}
				switch (dragID) {
					case 4: // move
						{
							// Raw screen deltas are used because the local coordinates move with
							// the view; dividing by zoom maps screen pixels to canvas units, so 10
							// px at zoom 2 moves 5 units.
							dX = (rawX - previousX) / getZoomFactor();
							dY = (rawY - previousY) / getZoomFactor();
							previousX = rawX;
							previousY = rawY;

							setX(MainActivity.helperClass.snapPosX(getX() + dX, width_f * 0.5f, true));
							setY(MainActivity.helperClass.snapPosY(getY() + dY, height_f * 0.5f, true));
							break;
						}
					case 5: // rotate
						{
							// The angle is measured at the shape centre from the rotate handle to
							// the finger; changes under one degree are dropped.
							float rotationDegrees = commonFuncs
									.getAngleThreePoints(rotator.x, rotator.y, width_f / 2f,
											height_f / 2f, touchX, touchY);
							if (Math.abs(rotationDegrees) >= 1f) {
								rotateShape(angle - rotationDegrees, true);
							}
							break;
						}
					default: // resize (0), width (2), height (3)
						{
							commonFuncs.rotateAroundFloat(0, 0, width_f * 0.5f, height_f * 0.5f, angle, tmpPointPre);
							if (dragID == 0) {
								// maintain ratio
								touchX = Math.max(min_width, touchX);
								touchY = Math.max(min_height, touchY);
								float newWidth, newHeight;
								// The touch aspect decides which side drives the scale: on a 200 x
								// 100 shape, a touch at (300, 120) has k 2.5 > 2, so the factor is
								// 120 / 100 = 1.2, giving 240 x 120.
								float k = touchX / touchY;
								float k2 = width_f / height_f;
								float change_factor;
								if (k > k2) {
									change_factor = touchY / height_f;
								} else {
									change_factor = touchX / width_f;
								}
								newWidth = width_f * change_factor;
								newHeight = height_f * change_factor;
								width_f = Math.max(newWidth, min_width);
								height_f = Math.max(newHeight, min_height);
							} else {
								if (dragID == 2) {
									width_f = Math.max(min_width, touchX);
								} else if (dragID == 3) {
									height_f = Math.max(min_height, touchY);
								}
							}
							// need_redraw is set here, but onDraw does not rebuild while dragID is
							// set, so the old cache is stretched until the finger lifts.
							requestLayout();
							fullRedraw();
							// keep the rotated center in place
							commonFuncs.rotateAroundFloat(0, 0, width_f * 0.5f, height_f * 0.5f, angle, tmpPointPost);
							// The shape turns about its centre, and the centre moves when the size
							// changes, so the position is shifted by the difference of the rotated
							// centres.
							setX(getX() + (tmpPointPre[0] - tmpPointPost[0]));
							setY(getY() + (tmpPointPre[1] - tmpPointPost[1]));
							break;
						}
				}

				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				{
					// After an actual change, a rotate drag reports the new angle; any other drag
					// sends a bundle of the geometry from before the drag.
					MainActivity.helperClass.motionActionUp();
					if (getX() != oldPosX || getY() != oldPosY
							|| oldWidth != width_f || oldHeight != height_f || oldAngle != angle) {
						if (dragID == 5 && rotationListener != null) {
							rotationListener.rotated(angle);
						} else if (SelectListener != null) {
							SelectListener.onEvent_ShapeGeometryChanged(geometryToBundle(oldPosX, oldPosY, oldWidth, oldHeight, oldAngle), reference);
						}
					}
					// Clearing the drag mode lets the next draw rebuild the cache that was left
					// stale during a resize.
					dragID = -1;
				}
				invalidate();
		}//end switch
		return true;
	}

	public void setBezierMaskEnabled(boolean bezierMaskEnabled) {
		if (this.bezierMaskEnabled != bezierMaskEnabled) {
			this.bezierMaskEnabled = bezierMaskEnabled;
			fullRedraw();
		}
	}

	public boolean isBezierMaskIn() {
		return bezierMaskIn;
	}

	public boolean isBezierMaskEnabled() {
		return bezierMaskEnabled;
	}

	public void setBezierMaskIn(boolean bezierMaskIn) {
		if (this.bezierMaskIn != bezierMaskIn) {
			this.bezierMaskIn = bezierMaskIn;
			fullRedraw();
		}
	}

	/**
	 * Records the current parent-space bounds as the frame the paths were drawn in, so later
	 * resizes scale the paths with the shape.
	 */
	public void setBezierMaskPath(ArrayList<Path> bezierMaskPath) {
		this.bezierMaskPath = bezierMaskPath;
		bezierMaskRect.set(getX(), getY(), getX() + width_f, getY() + height_f);
		fullRedraw();

	}

	public void setBezierShapeData(Bundle bezierShapeBundle) {
		this.bezierShapeBundle = bezierShapeBundle;
	}

	public Bundle shapeDataBundle = null;

	public void setShapeData(Bundle shapeDataBundle) {
		this.shapeDataBundle = shapeDataBundle;
	}

	/**
	 * store bezier mask data so the mask path can be rebuilt from it
	 *
	 * @param bezierMaskBundle
	 */
	public void setBezierMaskBundle(Bundle bezierMaskBundle) {
		this.bezierMaskBundle = bezierMaskBundle;
	}

	/**
	 * Works only when the "BcR2" entry is present; that entry gives the reference rect, and every
	 * other key holds one path.
	 */
	private void recreateBezierMaskPath() {
		if (bezierMaskBundle != null && bezierMaskBundle.getStringArrayList("BcR2") != null) {
			bezierMaskPath = new ArrayList<Path>();
			for (String key : bezierMaskBundle.keySet()) {
				ArrayList<String> pathStrArrList = bezierMaskBundle
						.getStringArrayList(key);
				if (key.equals("BcR2")) {
					bezierMaskRect = commonFuncs.arrToRectF(pathStrArrList);
				} else {
					bezierMaskPath.add(customBezier.getPathFromStringArrayList(pathStrArrList));
				}
			}
		}
	}

	// ################################## !! REGION FOR SHAPE DRAWING !! ############################

	public void fullRedraw() {
		// Marks the caches stale and asks for a draw; while frozen the invalidate is skipped but
		// the flag remains.
		need_redraw = true;
		invalidate();
	}

	public float dist(float fromX, float fromY, PointF toLocPoint) {
		return (float) Math.sqrt((fromX - toLocPoint.x) * (fromX - toLocPoint.x) + (fromY - toLocPoint.y) * (fromY - toLocPoint.y));
	}

	OnSelectEventListener_shape SelectListener;
	private OnShapeNotifyLayers layersListener;
	private Context mContext;

	@Override
	public void dispatchDraw(Canvas canvas) {
		// antialias the children while rotated
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.ANTI_ALIAS_FLAG, Paint.ANTI_ALIAS_FLAG));
		super.dispatchDraw(canvas);
	}

	/**
	 * Each tolerance is applied in turn to the same pixel, and alpha only ever goes down.
	 */
	private void makeTransparent(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * width + x;
				int pixel = pixels[index];
				for (ColorTolerance ct : removeColorColors) {
					int R = Color.red(pixel);
					int G = Color.green(pixel);
					int B = Color.blue(pixel);
					int alphaBefore = Color.alpha(pixel);
					int r = Color.red(ct.c);
					int g = Color.green(ct.c);
					int b = Color.blue(ct.c);
					// The tolerance is squared to compare with colorDist2: with t = 10, a pixel at
					// distance 25 gets alpha 25 / 100 * 255 = 63 (or its old alpha, if lower), and
					// an exact match becomes fully transparent.
					int t = ct.t * ct.t;
					int dist = colorDist2(R, G, B, r, g, b);
					if (dist <= t) {// the closer to the color, the more transparent
						int newAlpha = Math.min((int) ((float) dist / t * 255f), alphaBefore);
						pixel = Color.argb(newAlpha, R, G, B);
					}
				}
				pixels[index] = pixel;
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}

	/**
	 * Blurs the alpha and then draws the original colours with SRC_IN inside the blurred coverage,
	 * so the cut edges fade out; the caller skips a zero radius.
	 */
	public Bitmap blurMask(Bitmap src, int radius) {

		Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
		Canvas tmpCanvas = new Canvas();
		tmpCanvas.setBitmap(dest);
		paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
		tmpCanvas.drawBitmap(src.extractAlpha(), 0, 0, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		tmpCanvas.drawBitmap(src, 0, 0, paint);
		return dest;
	}

	/**
	 * The rectangle goes clockwise and the oval counter-clockwise, so under the default winding
	 * fill the oval cancels and filling clears only the corners outside the ellipse.
	 */
	public Path getOvalPath(RectF rect) {
		Path tmp = new Path();
		tmp.addRect(rect, Path.Direction.CW);
		tmp.addOval(new RectF((int) Math.ceil(rect.left), (int) Math.ceil(rect.top), (int) Math
				.floor(rect.right), (int) Math.floor(rect.bottom)), Path.Direction.CCW);
		return tmp;
	}

	/**
	 * Example: (10, 0, 60, 100) on a 400 x 200 bitmap gives Rect(40, 0, 240, 200); the values are
	 * truncated.
	 */
	public Rect absolutePortion(RectF portion, int width, int height) {
		return new Rect((int) (portion.left / 100f * width),
				(int) (portion.top / 100f * height),
				(int) (portion.right / 100f * width),
				(int) (portion.bottom / 100f * height));
	}

	/**
	 * Returns the bounds of the rect turned about its own centre; a 300 x 200 rect at the origin
	 * turned 90 degrees becomes (50, -50, 250, 250).
	 */
	public RectF rotateRect(RectF rect, int degrees) {
		RectF rotatedRect = new RectF(rect);
		Matrix mat = new Matrix();
		mat.setRotate(degrees, rect.centerX(), rect.centerY());
		mat.mapRect(rotatedRect);
		return rotatedRect;
	}

	/**
	 * unload bitmaps then force to redraw&reload
	 */
	public void unloadBitmaps() {
		textureBmp = null;
		bitmap_cache = null;
		bitmap_shadow = null;
		bitmap_inner_shadow = null;
		bitmap_emboss = null;
		bitmap_stroke = null;
		bitmap_3d_cache = null;
		currBitmap = null;
		need_redraw = true;
	}

	/**
	 * Rebuilds the cache if needed, then draws shadow, 3D layers, stroke, image and inner shadow
	 * in that order under the perspective and camera transforms, then the frame and handles.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		updateHandlePos();
		// The local value shadows the dp field and holds pixels, at least 1.
		int threeDDepth = Math.max(1, commonFuncs.dpToPxInt(this.threeDDepth));
		final RectF rect1 = new RectF(0, 0, width_f, height_f);
		canvas.save();
		// Maps the view's corners to the perspective points scaled by the size; this is applied to
		// the live canvas, so the cache does not depend on it.
		if (perspectiveEnabled && !tempDisablePerspective) {
			Matrix matrix = new Matrix();
			float src[] = new float[8];
			src[0] = 0;
			src[1] = 0;
			src[2] = width_f;
			src[3] = 0;
			src[4] = width_f;
			src[5] = height_f;
			src[6] = 0;
			src[7] = height_f;
			float dst[] = new float[8];
			dst[0] = perspectivePoint1.x * width_f;
			dst[1] = perspectivePoint1.y * height_f;
			dst[2] = perspectivePoint2.x * width_f;
			dst[3] = perspectivePoint2.y * height_f;
			dst[4] = perspectivePoint3.x * width_f;
			dst[5] = perspectivePoint3.y * height_f;
			dst[6] = perspectivePoint4.x * width_f;
			dst[7] = perspectivePoint4.y * height_f;

			matrix.setPolyToPoly(src, 0, dst, 0, 4);
			canvas.concat(matrix);
		}

		// Two cameras share the 3D rotation; depthCamera starts pushed back by the whole depth,
		// and the depth loop moves it forward one step per layer.
		Camera camera = new Camera();
		camera.rotateY(clipAngle(RotationY, true));
		camera.rotateX(clipAngle(RotationX, true));

		Camera depthCamera = new Camera();
		depthCamera.rotateY(clipAngle(RotationY, true));
		depthCamera.rotateX(clipAngle(RotationX, true));
		depthCamera.translate(0, 0, threeDDepth);

		// This save is the camera level; the shadow and 3D code restore and re-save it to swap
		// between the front and depth cameras.
		canvas.save();
		applyCamera(canvas, camera);

		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(1f);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#000000"));

		// Decodes only when a rebuild is due and nothing is loaded, so cached redraws do not touch
		// storage.
		if (need_redraw && (currBitmap == null)) {
			loadResources();
		}

		if (validImage(currBitmap)) {
			// Rebuilds only when no handle drag is active, which keeps resizing smooth by
			// stretching the last cache instead.
			if (need_redraw && dragID == -1) {
				// The cache is sized in render pixels, and the scale below lets the steps that
				// follow draw in view units.
				bitmap_cache = Bitmap.createBitmap((int) (width_f * getRenderScaleF()), (int) (height_f * getRenderScaleF()), Bitmap.Config.ARGB_8888);
				tmpCanvas = new Canvas();
				tmpCanvas.setBitmap(bitmap_cache);
				tmpCanvas.save();
				tmpCanvas.scale(getRenderScaleF(), getRenderScaleF());

				paint.setFilterBitmap(true);
				paint.setDither(true);

				boundsToDraw = new RectF(0, 0, width_f, height_f);
				RectF cropPortion = this.bitmapPortion;
				// Drawing into the turned rect and then rotating the canvas back makes the turned
				// image fill the view: at 90 degrees a 300 x 200 view draws into 200 x 300 rotated
				// to 300 x 200.
				bmpRegion = rotateRect(boundsToDraw, bitmapInRotation);
				absoluteRegion = absolutePortion(cropPortion, currBitmap.getWidth(), currBitmap.getHeight());
				tmpCanvas.save();
				// The flip is set before the rotation, so it mirrors the already turned image
				// about the same centre.
				tmpCanvas.scale(flipHor ? -1f : 1f, flipVer ? -1f : 1f, boundsToDraw.centerX(), boundsToDraw.centerY());
				tmpCanvas.rotate(bitmapInRotation, boundsToDraw.centerX(), boundsToDraw.centerY());
				paint.setColorFilter(currColorFilter);
				tmpCanvas.drawBitmap(currBitmap, absoluteRegion, bmpRegion, paint);
				storeImage(currBitmap);
				paint.setColorFilter(null);

				Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				// Clears everything outside the ellipse of the turned bounds, while the flip and
				// rotation transforms are still active.
				if (circularCrop) {
					Path ovalPath = getOvalPath(rotateRect(boundsToDraw, bitmapInRotation));
					tmpCanvas.drawPath(ovalPath, clearPaint);
				}

				// Scales by 100 over the crop size and shifts by the crop offset, so masks
				// recorded over the whole source land on the part that is shown.
				if (bmpMasks != null) {
					tmpCanvas.save();
					tmpCanvas.translate(bmpRegion.left, bmpRegion.top);
					tmpCanvas.scale(100f / cropPortion.width(), 100f / cropPortion.height());
					tmpCanvas.translate(-1 * cropPortion.left/100f * bmpRegion.width(), -1 * cropPortion.top/100f * bmpRegion.height());
					Paint masksPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					masksPaint.setStyle(Paint.Style.STROKE);
					ImageEraseView.drawMasks(tmpCanvas, masksPaint, bmpMasks, bmpRegion, null);
					tmpCanvas.restore();
				}

				/* Begin restoring the default canvas */
				tmpCanvas.restore();
				/* Apply bezier cut on the image */
				if (bezierMaskEnabled) {
					// Paths are rebuilt lazily from the stored bundle, and nothing is cut if the
					// rect is not valid.
					if (bezierMaskPath == null) recreateBezierMaskPath();
					if (bezierMaskPath != null && commonFuncs.isValidRect(bezierMaskRect)) {
						tmpCanvas.save();
						// Maps the recorded parent-space rect onto the cache: scale to the current
						// size, then remove the rect's offset.
						tmpCanvas.scale(width_f / bezierMaskRect.width(), height_f / bezierMaskRect.height());
						tmpCanvas.translate(-bezierMaskRect.left, -bezierMaskRect.top);
						// Inward masks clear inside each path; outward masks clear the area
						// outside the paths within the rect.
						if (bezierMaskIn) {
							for (Path bezierPath : bezierMaskPath) {
								tmpCanvas.drawPath(bezierPath, clearPaint);
							}
						} else {
							tmpCanvas.drawPath(commonFuncs.invertPath(bezierMaskPath,
									bezierMaskRect.left, bezierMaskRect.top,
									bezierMaskRect.right, bezierMaskRect.bottom),
									clearPaint);
						}
						tmpCanvas.restore();
					}
				}
				// restore canvas first
				try {
					// Pops the save made right after the render scale, so the steps below work in
					// cache pixels.
					tmpCanvas.restore();
				} catch (IllegalStateException e) {
				}

				// perform the filters
				if (renderMode) currBitmap = null;

				if (textureSrc.checkValid() && textureBmp == null) {
					loadTexture();
				}

				// Paints the tiled texture over every pixel that has alpha, by drawing the cache's
				// alpha mask with a shader paint.
				if (textureBmp != null && textureSrc.checkValid()) {
					// fill the shape's alpha with the texture
					tmpCanvas.setBitmap(null);
					tmpCanvas = new Canvas();

					Bitmap alphaChannelBitmap = bitmap_cache.extractAlpha();
					BitmapShader bitmapShader = new BitmapShader(textureBmp,
							Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
					Matrix matrix = new Matrix();
					// One tile is fitted to the shape, stretched or by the smaller factor; a 600 x
					// 600 texture on 300 x 200 with aspect kept uses 0.333, and textureScale 20
					// doubles that.
					float scaleX = width_f / textureBmp.getWidth();
					float scaleY = height_f / textureBmp.getHeight();
					if (!textureMaintainAspect) {
						matrix.preScale(scaleX, scaleY);
					} else {
						matrix.preScale(Math.min(scaleX, scaleY),
								Math.min(scaleX, scaleY));
					}
					matrix.postScale(renderScaleF * textureScale / 10f, renderScaleF * textureScale / 10f);
					bitmapShader.setLocalMatrix(matrix);
					Paint paintShader = new Paint(paint);
					paintShader.setFilterBitmap(true);
					paintShader.setShader(bitmapShader);
					tmpCanvas.setBitmap(bitmap_cache);
					tmpCanvas.drawBitmap(alphaChannelBitmap, 0, 0, paintShader);
				}

				// Colour removal runs after texture; the blur makes a new bitmap, so the canvas is
				// pointed at it for the overlay later on.
				if (removeColorEnabled) {
					makeTransparent(bitmap_cache);
					if (removeColorBlur != 0) {
						bitmap_cache = blurMask(bitmap_cache, (int) (removeColorBlur * getRenderScaleF()));
						tmpCanvas.setBitmap(bitmap_cache);
					}
				}

				// The stroke is traced from the cache after removal and before the overlay, and
				// the shadow uses the stroke when there is one so its outline includes the stroke.
				if (getStrokeEnabled()) {
					bitmap_stroke = updateStroke(bitmap_cache, getRenderScaleF());
				}

				if (shadow_enabled) {
					if (getStrokeEnabled() && bitmap_stroke != null) {
						bitmap_shadow = updateShadow(bitmap_stroke, getRenderScaleF());
					} else {
						bitmap_shadow = updateShadow(bitmap_cache, getRenderScaleF());
					}
				}

				// SRC_ATOP keeps the cache's alpha and replaces its colour, so only visible pixels
				// are tinted.
				if (colorOverlayEnabled) {
					Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					Rect overlayRect = new Rect(0, 0, bitmap_cache.getWidth(), bitmap_cache.getHeight());
					if (colorOverlayFillType == unifiedColor_selector.TYPE_COLOR) {
						overlayPaint.setColor(colorOverlayColor);
					} else if (colorOverlayFillType == unifiedColor_selector.TYPE_GRADIENT) {
						overlayPaint.setShader(colorOverlayGradient.getShader(overlayRect));
					}
					overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
					tmpCanvas.drawRect(overlayRect, overlayPaint);
				}

				// The inner shadow and both emboss outputs are derived from the final, overlaid
				// cache.
				if (shadow_inner_enabled) {
					bitmap_inner_shadow = updateInnerShadow(bitmap_cache, getRenderScaleF());
				}

				if (EmbossEnabled) {
					bitmap_emboss = embossImage(bitmap_cache, getRenderScaleF(), false);
				}

				if (threeDEnabled) {
					bitmap_3d_cache = embossImage(bitmap_cache, getRenderScaleF(), true);
				}

				// Cleared only after a complete pass, so a pass skipped during a drag leaves the
				// flag set.
				need_redraw = false;
			}

			if (!hidden && validImage(bitmap_cache)) {

				paint.setFilterBitmap(true);
				paint.setDither(true);

				// Shadow, stroke and inner shadow are omitted during resize drags (modes 0, 2, 3),
				// when the cache no longer matches the size.
				if (shadow_enabled && !(dragID == 0 || dragID == 3 || dragID == 2)) {
					Paint paint = new Paint();
					// The filter paints the shadow in the colour at full opacity, and the colour's
					// alpha goes on the paint; opacity is added only when shadows share it.
					paint.setColorFilter(new PorterDuffColorFilter(solidColor(shadow_color), PorterDuff.Mode.SRC_ATOP));
					paint.setAlpha(Color.alpha(shadow_color));
					if (isShapeOpacityShadowInclude()) {
						applyAlphaToPaint(paint);
					}
					paint.setFilterBitmap(true);
					paint.setDither(true);
					paint.setAntiAlias(true);

					// With 3D, the shadow is drawn behind the depth: through depthCamera at full
					// depth for view 1, or shifted by the full oblique offset for view 3.
					if (threeDEnabled) {
						canvas.restore(); //revert outer matrix
						canvas.save();
						if (threeDViewType == 1) {
							applyCamera(canvas, depthCamera);
						} else if (threeDViewType == 3) {
							PointF obliqueVector = new PointF(threeDDepth * (float) Math.cos(Math.toRadians(threeDObliqueAngle)), -1 * threeDDepth * (float) Math.sin(Math.toRadians(threeDObliqueAngle)));
							canvas.translate(obliqueVector.x, obliqueVector.y);
						}
					}

					canvas.save();
					canvas.translate(shadow_dx, shadow_dy);

					{
						// The shadow bitmap has this margin on each side, so the target grows by
						// the same amount to keep the scale; radius 10 with stroke 2 draws from
						// -12 to width + 12.
						int padding = shadow_padding + (strokeEnabled ? strokeRadius : 0);
						canvas.drawBitmap(bitmap_shadow,
								new Rect(0, 0, bitmap_shadow.getWidth(), bitmap_shadow.getHeight()),
								new RectF(-padding, -padding, width_f + padding, height_f + padding),
								paint);
					}

					canvas.restore();//restore the shadow matrix
					if (threeDEnabled) {
						canvas.restore(); //revert to outer matrix
						canvas.save();
						applyCamera(canvas, camera);

					}
				}

				/* ************************ Draw 3D region here********************************************************* */
				if (threeDEnabled) {
					Paint paint = new Paint();
					paint.setAntiAlias(true);
					paint.setDither(true);
					paint.setFilterBitmap(true);
					/* darken the depth layers */
					int ambient3d = Color.argb((int) (threeDDepthDarken / 100f * 220f), 0, 0, 0);
					applyAlphaToPaint(paint);
					paint.setColorFilter(new PorterDuffColorFilter(ambient3d, PorterDuff.Mode.SRC_ATOP));
					/* step between depth layers, steps needed to reach threeDDepth */
					float stepSize = (1f / Math.max(threeDQuality, 1));
					int steps = (int) Math.ceil(threeDDepth / stepSize);
					Rect rectSrc = new Rect(0, 0, bitmap_3d_cache.getWidth(), bitmap_3d_cache.getHeight());
					RectF rectDst = new RectF(0, 0, width_f, height_f);
					//BEGIN stroke image for the depth layers
					Paint paintStrokeImage = new Paint();
					paintStrokeImage.setAlpha(Color.alpha(this.strokeColor));
					applyAlphaToPaint(paintStrokeImage);
					paintStrokeImage.setFilterBitmap(true);
					paintStrokeImage.setDither(true);
					paintStrokeImage.setAntiAlias(true);
					Rect strokeImageSrc = null;
					RectF strokeImageDst = null;
					if (strokeEnabled) {
						strokeImageSrc = new Rect(new Rect(0, 0, bitmap_stroke.getWidth(), bitmap_stroke.getHeight()));
						strokeImageDst = new RectF(-strokeRadius, -strokeRadius, width_f + strokeRadius, height_f + strokeRadius);
					}
					//END stroke image
					if (threeDViewType == 1) {
						canvas.restore(); //revert outer matrix
						for (int i = 0; i < steps; i++) {
							canvas.save();
							/* Translate away from the viewer */
							depthCamera.translate(0, 0, -stepSize);
							applyCamera(canvas, depthCamera);
							/* Draw Stroked images */
							if (strokeEnabled && threeDStrokeInclude && strokeImageDst != null) {
								canvas.drawBitmap(bitmap_stroke, strokeImageSrc, strokeImageDst,
										paintStrokeImage);
							}
							canvas.drawBitmap(bitmap_3d_cache, rectSrc, rectDst, paint);
							canvas.restore();
						}
						canvas.save();
						applyCamera(canvas, camera);

					} else if (threeDViewType == 3) {
						canvas.save();
						// At 45 degrees and 25 px the offset is about (17.7, -17.7); layers step
						// back from it toward the origin, so the last one sits just behind the
						// image.
						PointF obliqueVector = new PointF(threeDDepth * (float) Math.cos(Math.toRadians(threeDObliqueAngle)), -1 * threeDDepth * (float) Math.sin(Math.toRadians(threeDObliqueAngle)));
						PointF iterationPathVector = invertVector(divideVector(obliqueVector, steps));
						canvas.translate(obliqueVector.x, obliqueVector.y);
						for (int i = 0; i < steps; i++) {
							canvas.translate(iterationPathVector.x, iterationPathVector.y);
							/* Draw Stroked images */
							if (strokeEnabled && threeDStrokeInclude && strokeImageDst != null) {
								canvas.drawBitmap(bitmap_stroke, strokeImageSrc, strokeImageDst,
										paintStrokeImage);
							}
							canvas.drawBitmap(bitmap_3d_cache, rectSrc, rectDst, paint);
						}
						canvas.restore();
					}

				}
				/* ************************ End - Draw 3D region here********************************************************* */
				// stroke is hidden while resizing
				if (strokeEnabled && !(dragID == 0 || dragID == 3 || dragID == 2)) {
					Paint paintStroke = new Paint();
					// An opaque shape uses the stroke colour's alpha; otherwise the shape opacity
					// replaces it.
					if (shapeOpacity == 100) {
						paintStroke.setAlpha(Color.alpha(this.strokeColor));
					} else {
						applyAlphaToPaint(paintStroke);
					}
					paintStroke.setFilterBitmap(true);
					paintStroke.setDither(true);
					paintStroke.setAntiAlias(true);
					canvas.drawBitmap(bitmap_stroke, null,
							new RectF(-strokeRadius, -strokeRadius, width_f + strokeRadius,
									height_f + strokeRadius), paintStroke);
				}
				// Forces antialiasing and bitmap filtering for the remaining draws.
				canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
				Paint bgPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
				bgPaint.setFilterBitmap(true);
				bgPaint.setDither(true);
				bgPaint.setAntiAlias(true);
				applyAlphaToPaint(bgPaint); //apply opacity
				// The cache may be at render scale, so it is stretched into the view rect; the
				// embossed version is used when present.
				canvas.drawBitmap(getBitmapToDraw(), null, rect1, bgPaint);
				// draw the inner shadow
				if (shadow_inner_enabled && !(dragID == 0 || dragID == 3 || dragID == 2)) {
					Paint paint = new Paint();
					paint.setColorFilter(new PorterDuffColorFilter(solidColor(shadow_inner_color), PorterDuff.Mode.SRC_ATOP));
					paint.setAlpha(Color.alpha(shadow_inner_color));
					applyAlphaToPaint(paint);
					paint.setFilterBitmap(true);
					paint.setDither(true);
					paint.setAntiAlias(true);
					canvas.drawBitmap(bitmap_inner_shadow, null, rect1, paint);
				}
			}
		} else {
			// With no usable image, a red box with a white cross is drawn as a placeholder.
			if (!hidden) {
				Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
				p.setColor(Color.parseColor("#f44336"));
				canvas.drawRect(rect1, p);
				p.setColor(Color.WHITE);
				p.setStrokeWidth(3);
				canvas.drawLine(width_f * 0.3f, height_f * 0.3f, width_f * 0.7f, height_f * 0.7f, p);
				canvas.drawLine(width_f * 0.3f, height_f * 0.7f, width_f * 0.7f, height_f * 0.3f, p);
			}
		}

		// Pops the camera level, so the frame and handles are drawn without the 3D rotation.
		canvas.restore();
		if (isSelected && !renderMode && !hidden) {
			canvas.drawRect(0, 0, width_f, height_f, paintSelectedBorder);
			canvas.drawRect(0, 0, width_f, height_f, paintSelected);
			drawHandles(canvas);
		}
	}

	/* Store Image */
	private void storeImage(Bitmap image) {
		File pictureFile = getOutputMediaFile();

		if (pictureFile == null) {
			return;
		}
		try {
			FileOutputStream fos = new FileOutputStream(pictureFile);
			image.compress(Bitmap.CompressFormat.PNG, 90, fos);
			fos.close();
		} catch (IOException e) {
		}
	}
	/**
	 * Create a File for saving an image
	 */
	private File getOutputMediaFile() {
		File mediaStorageDir = new File(Utils.getCacheFolderFile(mContext)
				+ "/demo/file");
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				return null;
			}
		}

		String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm")
				.format(new Date());
		String mImageName = "MI_" + timeStamp + ".jpg";
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ mImageName);
		return mediaFile;
	}

	/**
	 * Counts fully transparent rows at the bottom: in a 100-row bitmap whose lowest visible row is
	 * 89, this returns 10; an empty bitmap gives 0.
	 */
	private int getBitmapBottomPadding(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		for (int y = h - 1; y >= 0; y--) {
			int[] pixels = new int[w] ;
			bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				int pixel = pixels[x];
				int alpha = Color.alpha(pixel);
				if (alpha != 0) {
					return h - (y + 1);
				}
			}
		}
		return 0;// nothing is drawn
	}

	/**
	 * Forces full alpha so colour filters tint at full strength; callers apply the original alpha
	 * through the paint.
	 */
	public int solidColor(int color) {
		return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * Returns the index of the first row with any alpha, which also counts transparent rows at the
	 * top; empty gives 0.
	 */
	private int getBitmapTopPadding(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		for (int y = 0; y < h; y++) {
			int[] pixels = new int[w];
			bitmap.getPixels(pixels, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++) {
				int pixel = pixels[x];
				int alpha = Color.alpha(pixel);
				if (alpha != 0) {
					return y;
				}
			}
		}

		return 0;
	}
	private Matrix mMatrix = new Matrix();

	/**
	 * The camera matrix rotates around the origin, so the view centre is moved there first and
	 * back afterwards; the int division rounds the centre down.
	 */
	public void applyCamera(Canvas canvas, Camera camera) {
		camera.getMatrix(mMatrix);
		mMatrix
				.preTranslate(
						-(getWidth() - getPaddingLeft() - getPaddingRight()) / 2,
						-(getHeight() - getPaddingTop() - getPaddingBottom()) / 2
				);
		mMatrix.postTranslate(
				(getWidth() - getPaddingLeft() - getPaddingRight()) / 2,
				(getHeight() - getPaddingTop() - getPaddingBottom()) / 2
		);
		canvas.concat(mMatrix);
	}

	public PointF invertVector(PointF inverted) {
		return new PointF(-1f * inverted.x, -1f * inverted.y);
	}

	/**
	 * Splits the oblique offset into per-layer steps; steps is at least 1 because the pixel depth
	 * is at least 1.
	 */
	public PointF divideVector(PointF vector, int by) {
		return new PointF(vector.x / by, vector.y / by);
	}

	/**
	 * Returns 0 while the matching temporary disable is on; with 3D, oblique view 3 drops camera
	 * rotation entirely and view 1 clamps it to -80 to 80.
	 */
	private int clipAngle(int angle, boolean threeDRotation) {
		if (threeDRotation && tempDisable3DRots || !threeDRotation && tempDisableRot) {
			return 0;
		} else {
			if (!threeDEnabled) return angle;
			if (threeDViewType == 3) {
				return 0;
			} else if (threeDViewType == 1) {
				return angle > 80 ? 80 : angle < -80 ? -80 : angle;
			}
		}
		return angle;
	}

	/**
	 * Usable means present, not recycled and at least 1 x 1.
	 */
	public boolean validImage(Bitmap bitmap) {
		return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0
				&& bitmap.getHeight() > 0;
	}

	/**
	 * Returns the 3D camera rotations set by rotate3d.
	 */
	public int getTextRotationX() {
		return RotationX;
	}

	public int getTextRotationY() {
		return RotationY;
	}

	public void rotate3d(int rotX, int rotY) {
		RotationX = rotX;
		RotationY = rotY;
		fullRedraw();
	}

	/**
	 * Grows the shape's alpha by the stroke radius with a square max filter, done as a vertical
	 * then a horizontal pass, and paints the result in the stroke colour.
	 */
	public Bitmap updateStroke(Bitmap originalOne, float renderScaleF) {
		Bitmap strokeImage = Bitmap.createBitmap((int) ((width_f + strokeRadius * 2) * renderScaleF), (int) ((height_f + strokeRadius * 2) * renderScaleF), Bitmap.Config.ARGB_8888);
		Bitmap alphaBmp = originalOne.extractAlpha();
		Canvas canvas = new Canvas(strokeImage);
		canvas.save();
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		canvas.translate(strokeRadius * renderScaleF, strokeRadius * renderScaleF);
		canvas.drawBitmap(alphaBmp, new Rect(0, 0, alphaBmp.getWidth(), alphaBmp.getHeight()), new Rect(0, 0, originalOne.getWidth(), originalOne.getHeight()), paint);

		int w = strokeImage.getWidth(),h=strokeImage.getHeight();

		int[] pixels = new int[w*h];

		strokeImage.getPixels(pixels, 0, w, 0, 0, w, h);

		// The reach in pixels is the radius times the render scale, at least 1; radius 3 at scale
		// 2 reaches 6 pixels each way.
		int strokeMarginSum=(int)Math.max(1, strokeRadius*Math.min(renderScaleF, renderScaleF));
		int alphaBk;
		//merge vertical by dilate
		for (int x=0;x<w;x++){
			for (int y=0;y<h;y++) {
				int index = (y * w) +x;
				alphaBk=Color.alpha(pixels[index]);
				int maxAlpha = alphaBk;

				int endY = Math.min(y + strokeMarginSum,h-1);
				int startY = Math.max(y - strokeMarginSum,0);

				for (int indexY = startY; indexY <= endY; indexY++) {
					maxAlpha=Math.max(maxAlpha, Color.alpha(pixels[indexY * w + x]));
					if (maxAlpha == 255) break;
				}

				// Alpha is written back unchanged, so later pixels in the column still read the
				// original; the vertical maximum goes into red.
				pixels[index]= Color.argb(alphaBk, maxAlpha, 255,255);//the vertical result is kept in red temporarily
			}
		}
		//merge horizontal by dilate
		for (int y=0;y<h;y++) {
			int yPart=(y * w);
			for (int x=0;x<w;x++){
				int colorIndex = yPart + x;
				int colBk = Color.red(pixels[colorIndex]);
				int maxAlpha=colBk;

				int endX = Math.min(x + strokeMarginSum,w-1);
				int startX = Math.max(x - strokeMarginSum,0);

				for (int indexX = startX; indexX <= endX; indexX++) {
					int index = yPart + indexX;
					maxAlpha=Math.max(maxAlpha, Color.red(pixels[index]));
					if (maxAlpha == 255) break;
				}
				// Red is kept as read so later pixels in the row see the vertical result; the
				// two-pass maximum goes into green.
				pixels[colorIndex]= Color.argb(255, colBk, maxAlpha,255);

			}
		}

		// recolorizing all into one color
		int res_r = Color.red(strokeColor);
		int res_g = Color.green(strokeColor);
		int res_b = Color.blue(strokeColor);
		for (int y=0;y<h;y++) {
			for (int x=0;x<w;x++) {
				int indx = (y * w) +x;
				// The dilated alpha from green becomes the alpha of a solid stroke-colour pixel.
				int colorToUse = Color.green(pixels[indx]);
				pixels[indx]= Color.argb(colorToUse,res_r,res_g,res_b);
			}
		}

		strokeImage.setPixels(pixels, 0, w, 0, 0, w, h);

		return strokeImage;
	}

	/**
	 * The bitmap is larger than the shape by twice the margin; the blurred alpha is drawn in the
	 * paint's default black and tinted later in onDraw. A 300-wide shape with radius 10 and no
	 * stroke gives 320 px.
	 */
	public Bitmap updateShadow(Bitmap originalOne, float renderScaleF) {
		float bmpPadding = 2 * (strokeEnabled ? (shadow_padding + strokeRadius) : shadow_padding);
		Bitmap shadow_Image = Bitmap.createBitmap((int) ((width_f + bmpPadding) * renderScaleF), (int) ((height_f + bmpPadding) * renderScaleF), Bitmap.Config.ARGB_8888);
		Bitmap alphaBmp = originalOne.extractAlpha();
		Canvas canvas = new Canvas(shadow_Image);
		canvas.save();
		canvas.translate(shadow_padding * renderScaleF, shadow_padding * renderScaleF);
		Paint paint = new Paint();
		paint.setDither(true);
		paint.setAntiAlias(true);
		// BlurMaskFilter needs a positive radius, so a zero radius becomes 0.1.
		paint.setMaskFilter(new BlurMaskFilter(Math.max(0.1f, shadow_radius * renderScaleF), BlurMaskFilter.Blur.NORMAL));
		canvas.drawBitmap(alphaBmp, new Rect(0, 0, alphaBmp.getWidth(), alphaBmp.getHeight()), new Rect(0, 0, originalOne.getWidth(), originalOne.getHeight()), paint);
		return shadow_Image;
	}

	/**
	 * Fills a black layer and draws the blurred, offset silhouette into it with SRC_OUT, then
	 * draws the silhouette at the inner colour's alpha and keeps it only where that layer has
	 * alpha (DST_IN).
	 */
	public Bitmap updateInnerShadow(Bitmap originalOne, float renderScaleF) {

		// generate shadow
		Bitmap shadow_image = Bitmap.createBitmap(originalOne.getWidth(),
				originalOne.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap inner_shadow_image = Bitmap.createBitmap(originalOne.getWidth(),
				originalOne.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap alpha_image = originalOne.extractAlpha();

		Canvas shadowCanvas = new Canvas(shadow_image);
		Paint shadowPaint = new Paint();
		shadowPaint.setDither(true);
		shadowPaint.setAntiAlias(true);
		shadowPaint.setFilterBitmap(true);
		float radius = Math.max(0.1f, shadow_inner_radius * renderScaleF);
		shadowCanvas.drawColor(Color.BLACK);
		shadowPaint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
		shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
		shadowCanvas.translate((shadow_inner_dx) * renderScaleF, (shadow_inner_dy)
				* renderScaleF);
		shadowCanvas.drawBitmap(alpha_image, new Rect(0, 0, alpha_image
						.getWidth(), alpha_image.getHeight()), new Rect(0, 0,
						originalOne.getWidth(), originalOne.getHeight()),
				shadowPaint);

		shadowPaint.setMaskFilter(null);
		/* now draw the result */
		shadowCanvas = new Canvas(inner_shadow_image);
		shadowPaint.setAlpha(Color.alpha(this.shadow_inner_color));
		shadowCanvas.drawBitmap(alpha_image, new Rect(0, 0, alpha_image
						.getWidth(), alpha_image.getHeight()), new Rect(0, 0,
						originalOne.getWidth(), originalOne.getHeight()),
				shadowPaint);
		shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		shadowCanvas.drawBitmap(shadow_image, new Rect(0, 0, shadow_image
						.getWidth(), shadow_image.getHeight()), new Rect(0, 0,
						originalOne.getWidth(), originalOne.getHeight()),
				shadowPaint);

		return inner_shadow_image;
	}

	/**
	 * Uses the embossed bitmap only when emboss is on and it has been built.
	 */
	public Bitmap getBitmapToDraw() {
		if ((EmbossEnabled && bitmap_emboss != null)) {
			return bitmap_emboss;
		}
		return bitmap_cache;
	}

	/**
	 * Light direction is (-cos, sin, intensity / 100) of the light angle; the blur is bevel *
	 * scale / 4, capped at 100, so bevel 40 at scale 1 gives 10.
	 */
	private EmbossMaskFilter getCurrEmbossEffect(float renderScaleF) {
		double radianAngle = Math.toRadians(EmbossLightAngle);

		if (EmbossEnabled) {
			return new EmbossMaskFilter(
					new float[]{
							(float) (-1 * Math.cos(radianAngle)),
							(float) Math.sin(radianAngle),
							EmbossIntensity / 100f
					},
					EmbossAmbient / 100f,
					EmbossHardness * 6f / 100f, Math.min(100f,
					EmbossBevel * renderScaleF * 25f / 100f)
			);
		}
		return null;
	}

	/**
	 * The 3D light uses a fixed blur of 10, and ambient is 1 minus shadow / 100, so shadow 10
	 * gives 0.9.
	 */
	private EmbossMaskFilter getCurr3DEmbossEffect() {
		double radianAngle = Math.toRadians(EmbossLightAngle);
		if (threeDLightingEnabled) {
			return new EmbossMaskFilter(
					new float[]{
							(float) (-1 * Math.cos(radianAngle)),
							(float) Math.sin(radianAngle),
							threeDLightingIntensity / 100f
					},
					(100 - threeDLightingShadow) / 100f,
					threeDLightingSpecularHardness * 6f / 100f, 10
			);
		}
		return null;
	}

	/**
	 * Draws the alpha mask through the emboss filter, filled with the image itself so its colours
	 * survive, or with a fixed depth colour or gradient in manual 3D mode.
	 */
	public Bitmap embossImage(Bitmap image, float renderScaleF, boolean enable3D) {
		/* Select the emboss option */
		Bitmap embossed = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Bitmap alphaMask = image.extractAlpha(new Paint(Paint.ANTI_ALIAS_FLAG), null);
		Canvas embcanvas = new Canvas(embossed);
		Paint embPaint = new Paint();
		embPaint.setMaskFilter(enable3D ? getCurr3DEmbossEffect() : getCurrEmbossEffect(renderScaleF));

		embPaint.setDither(true);
		embPaint.setAntiAlias(true);
		embPaint.setFilterBitmap(true);
		if (enable3D && !threeDDepthColorAutomatic) {
			if (threeDDepthFillType == unifiedColor_selector.TYPE_COLOR) {
				embPaint.setColor(threeDDepthColorFill);
			} else if (threeDDepthFillType == unifiedColor_selector.TYPE_GRADIENT) {
				// The gradient spans only rows that contain content, so it stretches across what
				// is visible rather than the whole bitmap.
				embPaint.setShader(threeDDepthGradientFill.getShader(
						new Rect(0,getBitmapTopPadding(image), image.getWidth(), image.getHeight() - getBitmapBottomPadding(image))));
			}
		} else {
			embPaint.setShader(new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		}
		// gradient depth fill is drawn without the emboss filter on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && enable3D && !threeDDepthColorAutomatic && threeDDepthFillType == unifiedColor_selector.TYPE_GRADIENT) {
			embPaint.setMaskFilter(null);
		}
		embcanvas.drawBitmap(alphaMask, 0, 0, embPaint);
		return embossed;
	}

	/**
	 * Screen blend per channel, 255 - (255 - a)(255 - b) / 255; two 128 values give 255 - 127 *
	 * 127 / 255 = 192, and alpha comes from the top pixel.
	 */
	public Bitmap screenBlend(Bitmap bottomBitmap, Bitmap topBitmap) {
		int width = bottomBitmap.getWidth();
		int height = bottomBitmap.getHeight();
		Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		int[] newBitmapPixels = new int[width * height];

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int pixelB = bottomBitmap.getPixel(x, y);
				int pixelT = topBitmap.getPixel(x, y);
				int r = 255 - ((255 - Color.red(pixelB)) * (255 - Color.red(pixelT))) / 255;
				int g = 255 - ((255 - Color.green(pixelB)) * (255 - Color.green(pixelT))) / 255;
				int b = 255 - ((255 - Color.blue(pixelB)) * (255 - Color.blue(pixelT))) / 255;
				int index = (y * width) + x;
				newBitmapPixels[index] =
						Color.argb(Color.alpha(pixelT), r, g, b);

			}
		}
		newBitmap.setPixels(newBitmapPixels, 0, width, 0, 0, width, height);
		return newBitmap;
	}

	/* ************************** EMBOSS *************************** */
	private int EmbossAmbient = 70;
	private int EmbossBevel = 40;
	private boolean EmbossEnabled = false;
	private int EmbossHardness = 20;
	private int EmbossIntensity = 80;
	/**
	 * Also used as the 3D lighting angle by set3dLighting and getCurr3DEmbossEffect.
	 */
	private int EmbossLightAngle = 90;
	private int RotationX = 0;
	private int RotationY = 0;
	/**
	 * Shared paint; onDraw resets several of its flags at the start of every draw.
	 */
	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Reused across cache passes; it is pointed at each new bitmap_cache.
	 */
	Canvas tmpCanvas = new Canvas();

	/* handle paints */
	Paint paintHandleRotate = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintHandleRotateBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintHandlesBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintHandlesHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintSelectedBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean perspectiveEnabled = false;
	/**
	 * Perspective corners as fractions of the size, clockwise from top-left; the defaults are the
	 * identity.
	 */
	public PointF perspectivePoint1 = new PointF(0, 0);
	public PointF perspectivePoint2 = new PointF(1f, 0);
	public PointF perspectivePoint3 = new PointF(1f, 1f);
	public PointF perspectivePoint4 = new PointF(0, 1f);

	public int getEmbossAmbient() {
		return EmbossAmbient;
	}

	public int getEmbossBevel() {
		return EmbossBevel;
	}

	public boolean isEmbossEnabled() {
		return EmbossEnabled;
	}

	public int getEmbossHardness() {
		return EmbossHardness;
	}

	public int getEmbossIntensity() {
		return EmbossIntensity;
	}

	public int getEmbossLightAngle() {
		return EmbossLightAngle;
	}

	public void setEmboss(boolean enabled, int lightAngle, int intensity,
						  int ambient, int hardness, int bevel) {
		EmbossEnabled = enabled;
		EmbossLightAngle = lightAngle;
		EmbossIntensity = intensity;
		EmbossAmbient = ambient;
		EmbossHardness = hardness;
		EmbossBevel = bevel;
		fullRedraw();
	}

	public boolean isEmptySticker() {
		if (imgSource.checkValid()) {
			// Checks the path only for a valid source, so an invalid source is never an empty
			// sticker.
			return imgSource.getPath().equals("misc/empty") && getShapeType() == SHAPE_TYPE_STICKER;
		} else {
			return false;
		}
	}

	public int getShapeType() {
		return shapeType;
	}

	public void setShapeType(int shapeType) {
		this.shapeType = shapeType;
	}

	// ########## RESOURCE LOADING FOR NEW OBJECT !!! ALSO TEMPS
	// #################################

	public void loadResources() {
		// An invalid source leaves currBitmap null, and onDraw then shows the placeholder; the
		// layers listener is notified after every attempt, including failures.
		if (imgSource.checkValid()) {
			//it's an asset
			if (imgSource.getSourceType() == ImageSource.SourceType.assets) {
				try {
					String[] lists = getContext().getAssets().list(imgSource.getPath());
					int targetSize = (int) (Math.max(width_f, height_f) * getRenderScaleF());
					String fileNameSelected = lists.length > 0 ? lists[0] : null;
					// This picks a listed file, other than names containing "thumb", whose larger
					// side reaches the target. If none does, the first listed file is kept. In
					// render mode only the crop is drawn, so the sizes are first reduced by the
					// crop percentage. A source that is a single file lists nothing and is loaded
					// itself.
					for (String list : lists) {
						if (!list.contains("thumb")) {
							int[] dimensionsFromAssets = commonFuncs
									.getDimensionsFromAssets(imgSource.getPath() + "/" + list, getContext());
							dimensionsFromAssets[0] *= renderMode ? bitmapPortion.width() / 100f : 1f;
							dimensionsFromAssets[1] *= renderMode ? bitmapPortion.height() / 100f : 1f;
							if (Math.max(dimensionsFromAssets[0], dimensionsFromAssets[1]) >= targetSize) {
								fileNameSelected = list;
								break;
							}
						}
					}
					String fileLoad = fileNameSelected == null ? imgSource.getPath() : imgSource.getPath() + "/" + fileNameSelected;
					currBitmap = commonFuncs.loadBitmapFromAsset(getContext(), fileLoad, 1);
				} catch (Exception e) {
					currBitmap = null;
				}
			}
			// it's a local file
			else if (imgSource.getSourceType() == ImageSource.SourceType.local_file) {
				try {
					/* load bitmap from path */
					int[] size = commonFuncs
							.getDimensionsFromPath(imgSource.getPath());
					size[0] *= renderMode ? bitmapPortion.width() / 100f : 1f;
					size[1] *= renderMode ? bitmapPortion.height() / 100f : 1f;
					// The sample size compares the source, reduced to the crop in render mode,
					// with the target view size in render pixels.
					currBitmap = commonFuncs.getBitmapFromPath(imgSource.getPath(),
							commonFuncs.getInSampleSize(size[0], size[1],
									(int) (width_f * getRenderScaleF()), (int) (height_f * getRenderScaleF())));
					storeImage(currBitmap);
					// Publishes the decoded bitmap in Utils.current.
					Utils.current = currBitmap;
				} catch (Exception e) {
					currBitmap = null;
				}
			}
		} else {
			currBitmap = null;
		}
		if (layersListener != null) {
			layersListener.imageChanged(renderMode);
		}
	}

	public float getRenderScaleF() {
		// Outside render mode everything works at view scale 1.
		return renderMode ? renderScaleF : 1f;
	}

	/**
	 * True only when none of the four unrotated layout corners lies inside the container, so a
	 * shape covering the container with every corner outside also counts; returns false when the
	 * helper check fails.
	 */
	public boolean isNotVisible() {
		if (!MainActivity.helperClass.safetyCheck()) {
			return false;
		}
		Rect r = new Rect(0, 0, MainActivity.helperClass.getContainerWidth(), MainActivity.helperClass.getContainerHeight());
		Point topLeft = new Point(getLeft(), getTop());
		Point bottomLeft = new Point(getLeft(), getBottom());
		Point topRight = new Point(getRight(), getTop());
		Point bottomRight = new Point(getRight(), getBottom());
		return !(r.contains(topLeft.x, topLeft.y)
				|| r.contains(bottomLeft.x, bottomLeft.y)
				|| r.contains(topRight.x, topRight.y) || r.contains(bottomRight.x, bottomRight.y));
	}

	public void visibilityCheck() {
		if (isNotVisible()) {
			makeMeVisible();
		}
	}

	private void makeMeVisible() {
		/* set the new position to the left top corner of the photo area */
		this.setX(0);
		this.setY(0);
	}

	/**
	 * Keeps the position proportional to the container: x 100 in a 500-wide container becomes 200
	 * at 1000 wide; the size is unchanged, and zero sizes skip the update.
	 */
	public void rearrange(int photoWidth, int photoHeight, int oldPhotoWidth, int oldPhotoHeight) {
		if (photoHeight != 0 && photoWidth != 0 && oldPhotoWidth != 0
				&& oldPhotoHeight != 0) {
			/* keep the relative position in the resized container */
			float expectedX = getX() / (float) oldPhotoWidth * photoWidth;
			float expectedY = getY() / (float) oldPhotoHeight * photoHeight;
			this.setX(expectedX);
			this.setY(expectedY);
		}

	}

	/**
	 * draw selection handles
	 */
	public void drawHandles(Canvas canvas) {
		//resize
		canvas.drawCircle(resizor.x, resizor.y, getBigRadius(), paintHandlesBorder);
		canvas.drawCircle(resizor.x, resizor.y, getBigRadius(), dragID == 0 ? paintHandlesHighlight : paintHandles);
		//rotate
		canvas.drawArc(new RectF(rotator.x - getBigRadius(), rotator.y
				- getBigRadius(), rotator.x + getBigRadius(), rotator.y
				+ getBigRadius()), 75f, 120f, false,
				paintHandleRotateBorder);
		canvas.drawArc(new RectF(rotator.x - getBigRadius(), rotator.y
				- getBigRadius(), rotator.x + getBigRadius(), rotator.y
				+ getBigRadius()), 75f, 120f, false,
				paintHandleRotate);
		if (enoughRoomWidthor()) {
			canvas.drawCircle(widthor.x, widthor.y, smallBallRadius, paintHandlesBorder);
			canvas.drawCircle(widthor.x, widthor.y, smallBallRadius, dragID == 2 ? paintHandlesHighlight : paintHandles);
		}
		if (enoughRoomHeightor()) {
			canvas.drawCircle(heightor.x, heightor.y, smallBallRadius, paintHandlesBorder);
			canvas.drawCircle(heightor.x, heightor.y, smallBallRadius, dragID == 3 ? paintHandlesHighlight : paintHandles);
		}
	}

	/**
	 * temporarily disable perspective or 2/3d rotations (the non selected will remain as is)
	 *
	 * @param disableRotations       - disable 2d rotations
	 * @param disable3DRotations     - disable 3d rotations
	 * @param disablePerspectivities - disable perspective effects
	 */
	public void tempDisableRotations(boolean disableRotations, boolean disable3DRotations, boolean disablePerspectivities) {
		tempDisablePerspective = disablePerspectivities;
		tempDisableRot = disableRotations;
		tempDisable3DRots = disable3DRotations;
		if (disableRotations) {
			//reapply the angle so the view rotation becomes 0
			rotateShape(angle);
		}
		invalidate();
	}

	public void restoreRotations() {
		tempDisable3DRots = false;
		tempDisablePerspective = false;
		// Reapplies the angle only if it was disabled, which restores the real rotation.
		if (tempDisableRot) {
			tempDisableRot = false;
			rotateShape(angle);
		}
		invalidate();
	}

	/**
	 * Returns null when the asset cannot be opened.
	 */
	private static Bitmap getBitmapFromAsset(Context context, String strName) {
		InputStream ims;
		try {
			ims = context.getAssets().open(strName);
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeStream(ims);
			ims.close();
			return bitmap;
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Does nothing when the size is unchanged; otherwise clamps each side to at least 1 and
	 * relayouts.
	 */
	public void setDims(float width, float height) {
		if (width_f != width || height_f != height) {
			width_f = Math.max(min_width, width);
			height_f = Math.max(min_height, height);
			requestLayout();
			fullRedraw();
		}
	}

	/**
	 * Masks are always erased, but the decoded bitmap is dropped only when the path or folder flag
	 * changes; only need_redraw is set, so the redraw waits for the next invalidate, as from
	 * UnFreezeFullRedraw in applyBundle.
	 */
	public void setNewImgSrc(ImageSource newImgSrc, int newShapeType) {
		ImageSource oldSrc = imgSource.copy();
		bmpMasks = null;//erase
		imgSource = newImgSrc;
		shapeType = newShapeType;
		if (!commonFuncs.compareStrings(oldSrc.getPath(), newImgSrc.getPath())
				|| (oldSrc.isAssetFolder() != newImgSrc.isAssetFolder())) {
			currBitmap = null;
		}
		need_redraw = true;
	}

	/**
	 * Unlike setCrop, this applies the crop without resizing the shape.
	 */
	public void setNewImgCropFromBundle(Bundle bundle) {
		CropInfo cropInfo = new CropInfo(bundle);
		bitmapPortion = cropInfo.getPortion();
		bitmapInRotation = cropInfo.getRot();
		circularCrop = cropInfo.isCircular();
		flipHor = cropInfo.isFlipH();
		flipVer = cropInfo.isFlipV();
		need_redraw = true;
	}

	/**
	 * @deprecated Use {@link #setNewImgSrc(ImageSource, int)} with ImageSource version 2 instead.
	 */
	@Deprecated
	public void setNewImgSrc(int newImgSrcType, String newImgSrc, int newShapeType) {
		// Type 1 builds a folder source and type 2 a plain one, other types do nothing, and an
		// empty path sets a blank source while keeping the current shape type.
		if (newImgSrc != null && !newImgSrc.isEmpty()) {
			if (newImgSrcType == 1) {
				setNewImgSrc(new ImageSource(newImgSrc, true), newShapeType);
			} else if (newImgSrcType == 2) {
				setNewImgSrc(new ImageSource(newImgSrc), newShapeType);
			}
		} else {
			setNewImgSrc(new ImageSource(), shapeType);//blank src
		}
	}

	/**
	 * Stores the pre-drag geometry with the "8PDnq" flag set, which makes applyBundle restore only
	 * size, position and rotation; the container size is saved so the values can be rescaled.
	 */
	private Bundle geometryToBundle(float oldX, float oldY, float oldWidth, float oldHeight, int oldAngle) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("8PDnq", true);
		bundle.putString("shapeReference", reference);
		bundle.putString("shapeRotation", String.valueOf(oldAngle));
		bundle.putInt("shapeX", (int) oldX);
		bundle.putInt("shapeY", (int) oldY);
		bundle.putString("shapeWidth", String.valueOf(oldWidth));
		bundle.putString("shapeHeight", String.valueOf(oldHeight));
		bundle.putInt("shapeOldContainerWidth", MainActivity.helperClass.getContainerWidth());
		bundle.putInt("shapeOldContainerHeight", MainActivity.helperClass.getContainerHeight());
		return bundle;
	}

	/**
	 * Size and rotation are stored as strings and position as truncated ints; a temporary hide is
	 * not saved, and optional data bundles are written only when present.
	 */
	public Bundle saveToBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("shapeReference", reference);
		bundle.putString("shapeRotation", String.valueOf(angle));
		bundle.putInt("shapeX", (int) getX());
		bundle.putInt("shapeY", (int) getY());
		bundle.putString("shapeWidth", String.valueOf(width_f));
		bundle.putString("shapeHeight", String.valueOf(height_f));
		bundle.putInt("shapeOldContainerWidth", MainActivity.helperClass.getContainerWidth());
		bundle.putInt("shapeOldContainerHeight", MainActivity.helperClass.getContainerHeight());
		bundle.putInt("shapeImageShapeType", shapeType);
		bundle.putBoolean("objectHidden", hidden && !tmpHidden);
		bundle.putBoolean("objectLocked", locked);
		bundle.putBoolean("shapeImageSrcV2", true);
		bundle.putBundle("shapeImageSrc", imgSource.toBundle());
		bundle.putBundle("shapeImageCropInfo", CropInfo.makeBundle(getBitmapPortion(false), getBitmapInRotation(), isBitmapCircularCrop(), flipHor, flipVer));

		bundle.putInt("shapeShadowColor", shadow_color);
		bundle.putString("shapeShadowRadius", String.valueOf(shadow_radius));
		bundle.putInt("shapeShadowDx", shadow_dx);
		bundle.putInt("shapeShadowDy", shadow_dy);
		bundle.putBoolean("shapeShadowEnabled", shadow_enabled);
		bundle.putInt("shapeInnerColor", shadow_inner_color);
		bundle.putInt("shapeInnerRadius", shadow_inner_radius);
		bundle.putInt("shapeInnerDx", shadow_inner_dx);
		bundle.putInt("shapeInnerDy", shadow_inner_dy);
		bundle.putBoolean("shapeInnerEnabled", shadow_inner_enabled);
		bundle.putBoolean("shapeEmbossEnabled", isEmbossEnabled());
		bundle.putInt("shapeEmbossLightAngle", getEmbossLightAngle());
		bundle.putInt("shapeEmbossIntensity", getEmbossIntensity());
		bundle.putInt("shapeEmbossAmbient", getEmbossAmbient());
		bundle.putInt("shapeEmbossHardness", getEmbossHardness());
		bundle.putInt("shapeEmbossBevel", getEmbossBevel());

		bundle.putBoolean("shapeStrokeEnabled", strokeEnabled);
		bundle.putInt("shapeStrokeWidth", strokeRadius);
		bundle.putInt("shapeStrokeColor", strokeColor);

		bundle.putBoolean("shapeColorOverlayEnabled", colorOverlayEnabled);
		bundle.putInt("shapeColorOverlayColor", colorOverlayColor);
		bundle.putInt("sCOfT", colorOverlayFillType);

		bundle.putString("sCOG", colorOverlayGradient.convertToStringV2());
		bundle.putInt("shapeRotationX", RotationX);
		bundle.putInt("shapeRotationY", RotationY);

		bundle.putBoolean("shapeRemoveColorEnabled", isRemoveColorEnabled());
		ArrayList<String> ctStr = new ArrayList<String>();
		for (ColorTolerance ct : removeColorColors) {
			ctStr.add(String.valueOf(ct.c));
			ctStr.add(String.valueOf(ct.t));
		}
		bundle.putStringArrayList("shapeRemoveColorCT", ctStr);
		bundle.putInt("shapeRemoveColorBlur", getRemoveColorBlur());

		bundle.putInt("shapeOpacity",getShapeOpacity());
		bundle.putBoolean("shapeOpacityShadowInclude",isShapeOpacityShadowInclude());
		//Perspective
		bundle.putBoolean("shapePerspectiveEnabled", isPerspectiveEnabled());
		// Perspective coordinates are stored as thousandths, truncated, matching the divide in
		// applyBundle.
		bundle.putInt("shapePerspectiveP1X", (int) (perspectivePoint1.x * floatPrecision));
		bundle.putInt("shapePerspectiveP2X", (int) (perspectivePoint2.x * floatPrecision));
		bundle.putInt("shapePerspectiveP3X", (int) (perspectivePoint3.x * floatPrecision));
		bundle.putInt("shapePerspectiveP4X", (int) (perspectivePoint4.x * floatPrecision));
		bundle.putInt("shapePerspectiveP1Y", (int) (perspectivePoint1.y * floatPrecision));
		bundle.putInt("shapePerspectiveP2Y", (int) (perspectivePoint2.y * floatPrecision));
		bundle.putInt("shapePerspectiveP3Y", (int) (perspectivePoint3.y * floatPrecision));
		bundle.putInt("shapePerspectiveP4Y", (int) (perspectivePoint4.y * floatPrecision));

		/*Save 3D effect */
		bundle.putBoolean("shapeThreeDEnabled", isThreeDEnabled());
		bundle.putInt("shapeThreeDViewType", getThreeDViewType());
		bundle.putInt("shapeThreeDDepth", getThreeDDepth());
		bundle.putInt("shapeThreeDDepthFillType", getThreeDDepthFillType());
		bundle.putInt("shapeThreeDDepthColorFill", getThreeDDepthColorFill());
		bundle.putString("shapeThreeDDepthGradientFillV2", getThreeDDepthGradientFill().convertToStringV2());
		bundle.putBoolean("shapeThreeDDepthColorAutomatic", isThreeDDepthColorAutomatic());
		bundle.putInt("shapeThreeDDepthDarken", getThreeDDepthDarken());
		bundle.putBoolean("shapeThreeDStokeInclude", isThreeDStrokeInclude());
		bundle.putInt("ShpThObAng", getThreeDObliqueAngle());//prev shapeThreeDOffsetX & shapeThreeDOffsetY
		bundle.putBoolean("shapeThreeDLightingEnabled", isThreeDLightingEnabled());
		bundle.putInt("shapeThreeDLightingIntensity", getThreeDLightingIntensity());
		bundle.putInt("shapeThreeDLightingShadow", getThreeDLightingShadow());
		bundle.putInt("shapeThreeDLightingSpecularHardness", getThreeDLightingSpecularHardness());

		bundle.putBoolean("sBmE43", bezierMaskEnabled);
		// Mask data is written only when the mask is enabled and has data.
		if (bezierMaskEnabled && bezierMaskBundle != null) {
			bundle.putBoolean("sBmI9O", bezierMaskIn);
			bundle.putBundle("sBmD21", bezierMaskBundle);
		}

		if (bmpMasks != null) bundle.putBundle("shapeBmpErMa", bmpMasks.toBundle());

		if (bezierShapeBundle != null) bundle.putBundle("DtF6Vu", bezierShapeBundle);

		if (arrowDataBundle != null) bundle.putBundle("cowrL", arrowDataBundle);

		if (shapeDataBundle != null) bundle.putBundle("qUDmYrz", shapeDataBundle);

		/* Textures */
		bundle.putBundle("sDFkd3", textureSrc.toBundle());
		bundle.putBundle("J4lv1", CropInfo.makeBundle(texturePortion, textureInRot, false, textureFlipH, textureFlipV));
		bundle.putBoolean("5cAUm", isTextureMaintainAspect());
		bundle.putInt("M3XGT", getTextureScale());

		//Effects
		bundle.putInt("DL4VOEC", getHue());
		bundle.putInt("Erasi", getSaturation());
		bundle.putInt("wYdWdLnz", getBrightness());
		bundle.putInt("gnnMUtYI", getContrast());
		return bundle;
	}

	/**
	 * Runs frozen so the many setters cause one layout and redraw at the end; sizes and positions
	 * are scaled by the ratio of the current to the saved container.
	 */
	public void applyBundle(Bundle bundle, boolean paste) {
		freezeFullRedraw();
		// Example: saved at 1000 px wide, shown at 500, factor 0.5, so a saved width of 300
		// restores as 150.
		float factorX = (float) MainActivity.helperClass.getContainerWidth()
				/ bundle.getInt("shapeOldContainerWidth");
		float factorY = (float) MainActivity.helperClass.getContainerHeight()
				/ bundle.getInt("shapeOldContainerHeight");
		float savedWidth = Float.parseFloat(bundle.getString("shapeWidth"));
		float savedHeight = Float.parseFloat(bundle.getString("shapeHeight"));
		this.width_f = Math.max(savedWidth * factorX, min_width);
		this.height_f = Math.max(savedHeight * factorY, min_height);
		// A paste keeps the position this view already has.
		if (paste == false) {
			this.setX(bundle.getInt("shapeX") * factorX);
			this.setY(bundle.getInt("shapeY") * factorY);
		}
		rotateShape(((int) Float.parseFloat(bundle.getString("shapeRotation"))));
		// geometry-only bundles stop here
		if (!bundle.getBoolean("8PDnq")) {
			// A pasted copy is never hidden or locked.
			hidden = !paste && bundle.getBoolean("objectHidden");
			locked = paste ? false : bundle.getBoolean("objectLocked");
			setShadow(bundle.getBoolean("shapeShadowEnabled"),
					Float.valueOf(bundle.getString("shapeShadowRadius")),
					bundle.getInt("shapeShadowDx"), bundle.getInt("shapeShadowDy"),
					bundle.getInt("shapeShadowColor"));
			setInnerShadow(bundle.getBoolean("shapeInnerEnabled"),
					bundle.getInt("shapeInnerRadius"), bundle.getInt("shapeInnerDx"),
					bundle.getInt("shapeInnerDy"), bundle.getInt("shapeInnerColor"));
			setEmboss(bundle.getBoolean("shapeEmbossEnabled", isEmbossEnabled())
					, bundle.getInt("shapeEmbossLightAngle", getEmbossLightAngle())
					, bundle.getInt("shapeEmbossIntensity", getEmbossIntensity())
					, bundle.getInt("shapeEmbossAmbient", getEmbossAmbient())
					, bundle.getInt("shapeEmbossHardness", getEmbossHardness())
					, bundle.getInt("shapeEmbossBevel", getEmbossBevel()));
			rotate3d(bundle.getInt("shapeRotationX", 0), bundle.getInt("shapeRotationY", 0));
			setColorOverlay(bundle.getBoolean("shapeColorOverlayEnabled", false),
					bundle.getInt("sCOfT", 1),
					bundle.getInt("shapeColorOverlayColor", Color.WHITE),
					new GradientMaker.GradientFill(bundle.getString("sCOG")));
			setStroke(bundle.getBoolean("shapeStrokeEnabled", strokeEnabled), bundle.getInt("shapeStrokeWidth", strokeRadius)
					, bundle.getInt("shapeStrokeColor", strokeColor));

			setShapeOpacity(bundle.getInt("shapeOpacity",getShapeOpacity()));
			setShapeOpacityShadowInclude(bundle.getBoolean("shapeOpacityShadowInclude",isShapeOpacityShadowInclude()));

			//REMOVE color options
			ArrayList<String> strColorsPack = null;
			// Newer bundles hold the pair list; older ones give one colour and tolerance, used
			// only when both are nonzero; otherwise null, which resets to white with tolerance
			// 100.
			if (bundle.getIntegerArrayList("shapeRemoveColorCT") != null) {
				strColorsPack = bundle.getStringArrayList("shapeRemoveColorCT");
			} else if (bundle.getInt("shapeRemoveColorColor") != 0 && bundle.getInt("shapeRemoveColorTolerance") != 0) {
				ArrayList<String> legacyPack = new ArrayList<String>();
				legacyPack.add(String.valueOf(bundle.getInt("shapeRemoveColorColor")));
				legacyPack.add(String.valueOf(bundle.getInt("shapeRemoveColorTolerance")));
				strColorsPack = legacyPack;
			}
			setRemoveColorOptionsPacked(bundle.getBoolean("shapeRemoveColorEnabled", isRemoveColorEnabled()), bundle.getInt("shapeRemoveColorBlur", getRemoveColorBlur()), strColorsPack);
			//Perspective
			setPerspectiveEnabled(bundle.getBoolean("shapePerspectiveEnabled", isPerspectiveEnabled()));
			// Points are read only when perspective is on; a missing key keeps the current value.
			if (isPerspectiveEnabled()) {
				setPerspectivePoints(
						new PointF(bundle.getInt("shapePerspectiveP1X", (int) (perspectivePoint1.x * floatPrecision)) / floatPrecision,
								bundle.getInt("shapePerspectiveP1Y", (int) (perspectivePoint1.y * floatPrecision)) / floatPrecision),
						new PointF(bundle.getInt("shapePerspectiveP2X", (int) (perspectivePoint2.x * floatPrecision)) / floatPrecision,
								bundle.getInt("shapePerspectiveP2Y", (int) (perspectivePoint2.y * floatPrecision)) / floatPrecision),
						new PointF(bundle.getInt("shapePerspectiveP3X", (int) (perspectivePoint3.x * floatPrecision)) / floatPrecision,
								bundle.getInt("shapePerspectiveP3Y", (int) (perspectivePoint3.y * floatPrecision)) / floatPrecision),
						new PointF(bundle.getInt("shapePerspectiveP4X", (int) (perspectivePoint4.x * floatPrecision)) / floatPrecision,
								bundle.getInt("shapePerspectiveP4Y", (int) (perspectivePoint4.y * floatPrecision)) / floatPrecision));
			}
			/* 3D effect */
			set3dEnabled(bundle.getBoolean("shapeThreeDEnabled", isThreeDEnabled()));
			// 3D settings are read only when enabled; quality is not saved and keeps its current
			// value.
			if (isThreeDEnabled()) {
				set3dViewType(bundle.getInt("shapeThreeDViewType", getThreeDViewType()));
				set3dDepth(bundle.getInt("shapeThreeDDepth"),
						bundle.getInt("shapeThreeDDepthDarken", getThreeDDepthDarken()),
						getThreeDQuality(),
						bundle.getBoolean("shapeThreeDStokeInclude", isThreeDStrokeInclude()));
				//now prepare 3d depth
				String v2String = bundle.getString("shapeThreeDDepthGradientFillV2");
				GradientMaker.GradientFill grad = v2String == null ? new GradientMaker.GradientFill(
						bundle.getInt("shapeThreeDDepthGradientFillType", getThreeDDepthGradientFill().getType()),
						bundle.getInt("shapeThreeDDepthGradientFillStart", getThreeDDepthGradientFill().getStartColor()),
						bundle.getInt("shapeThreeDDepthGradientFillEnd", getThreeDDepthGradientFill().getEndColor())
				) : new GradientMaker.GradientFill(v2String);

				set3dDepthColor(
						bundle.getInt("shapeThreeDDepthFillType", getThreeDDepthFillType()),
						bundle.getInt("shapeThreeDDepthColorFill", getThreeDDepthColorFill()),
						grad,
						bundle.getBoolean("shapeThreeDDepthColorAutomatic", isThreeDDepthColorAutomatic())
				);

				set3dLighting(
						bundle.getBoolean("shapeThreeDLightingEnabled", isThreeDLightingEnabled()),
						bundle.getInt("shapeEmbossLightAngle", getEmbossLightAngle()),
						bundle.getInt("shapeThreeDLightingIntensity", getThreeDLightingIntensity()),
						bundle.getInt("shapeThreeDLightingShadow", getThreeDLightingShadow()),
						bundle.getInt("shapeThreeDLightingSpecularHardness", getThreeDLightingSpecularHardness())
				);

				int threeDObliqueAngleSaved = bundle.getInt("ShpThObAng", -1);
				// Older bundles store offsets instead of an angle; the angle is atan2 of them in
				// degrees, and with both keys missing atan2(1, 1) gives 45.
				if (threeDObliqueAngleSaved == -1) {
					/* fetch from prev styles... */
					threeDObliqueAngleSaved = (int) Math.toDegrees(
							Math.atan2(
									bundle.getInt("shapeThreeDOffsetX", 1),
									bundle.getInt("shapeThreeDOffsetY", 1)
							)
					);
				}
				set3dObliqueAngle(threeDObliqueAngleSaved);
			}
			//texture
			CropInfo cropInfo = new CropInfo(bundle.getBundle("J4lv1"));
			// setNewTextureSrc resets scale and aspect, so the saved values are applied after it.
			setNewTextureSrc(new ImageSource(bundle.getBundle("sDFkd3")),
					cropInfo.getRot(),
					cropInfo.getPortion(),
					cropInfo.isFlipH(),
					cropInfo.isFlipV()
			);
			setTextureMaintainAspect(bundle.getBoolean("5cAUm", false));
			setTextureScale(bundle.getInt("M3XGT", 10));

			//source
			if (!bundle.getBoolean("shapeImageSrcV2")) {
				/* from old version of serializing img src data */
				setNewImgSrc(bundle.getInt("shapeImageFileType"),
						bundle.getString("shapeImageFileSrc"),
						bundle.getInt("shapeImageShapeType"));
			} else {
				setNewImgSrc(new ImageSource(bundle.getBundle("shapeImageSrc")),
						bundle.getInt("shapeImageShapeType"));
				setNewImgCropFromBundle(bundle.getBundle("shapeImageCropInfo"));
			}

			Bundle bmpErMaBundle = bundle.getBundle("shapeBmpErMa");
			setBmpPathMasks(bmpErMaBundle != null ? new BmpPathMasks(bmpErMaBundle) : null);

			setBezierShapeData(bundle.getBundle("DtF6Vu"));
			setArrowData(bundle.getBundle("cowrL"));
			setShapeData(bundle.getBundle("qUDmYrz"));

			// Assigned directly, and the path is cleared so the next cache pass rebuilds the mask
			// from the new bundle.
			bezierMaskEnabled = bundle.getBoolean("sBmE43");
			setBezierMaskIn(bundle.getBoolean("sBmI9O", true));
			setBezierMaskBundle(bundle.getBundle("sBmD21"));
			bezierMaskPath = null;

			// Missing effect keys read as 0, and all zeros clear the colour filter.
			setEffects(bundle.getInt("DL4VOEC"), bundle.getInt("Erasi"), bundle.getInt("wYdWdLnz"), bundle.getInt("gnnMUtYI"));
		}
		UnFreezeFullRedraw();
	}

	@Override
	public void requestLayout() {
		// Skipped while frozen; UnFreezeFullRedraw calls it again once unfrozen.
		if (!frozen) {
			super.requestLayout();
		}
	}

	@Override
	public void postInvalidate() {
		if (!frozen) {
			super.postInvalidate();
		}
	}

	@Override
	public void postInvalidate(int left, int top, int right, int bottom) {
		if (!frozen) {
			super.postInvalidate(left, top, right, bottom);
		}
	}

	/**
	 * On API levels below 19 the parent is also invalidated, and it is cast to textContainer.
	 */
	private void invalidateParent() {
		/* below API 19 the parent container is invalidated as well */
		if (Build.VERSION.SDK_INT < 19 && getParent() != null) {
			((textContainer)getParent()).invalidate();
		}
	}

	/**
	 * All three invalidate overrides do nothing while frozen and otherwise also run
	 * invalidateParent.
	 */
	@Override
	public void invalidate() {
		if (!frozen) {
			super.invalidate();
			invalidateParent();
		}
	}

	@Override
	public void invalidate(Rect dirty) {
		if (!frozen) {
			super.invalidate(dirty);
			invalidateParent();
		}
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		if (!frozen) {
			super.invalidate(l, t, r, b);
			invalidateParent();
		}
	}

	/* squared distance in YUV space */
	private int colorDist(int r1, int g1, int b1, int r2, int g2, int b2) {
		double red1 = r1;
		double green1 = g1;
		double blue1 = b1;
		double red2 = r2;
		double green2 = g2;
		double blue2 = b2;
		float dY = (int) (red1 * 0.299 + green1 * 0.587 + blue1 * 0.114) - (int) (0.299 * red2 + 0.587 * green2 + 0.114 * blue2);
		float dU = (int) (128.0 - red1 * 0.169 - green1 * 0.331 + blue1 * 0.5)
				- (int) (128.0 - 0.169 * red2 - 0.331 * green2 + blue2 * 0.5);
		double dV = (int) (red1 * 0.5 + 128.0 - green1 * 0.419 - blue1 * 0.081)
				- (int) (red2 * 0.5 + 128.0 - green2 * 0.419 - blue2 * 0.081);
		return (int) (1.4F * dY * dY + 0.8F * dU * dU + 0.8 * dV * dV);
	}

	/* weighted squared RGB distance, weights depend on the mean red */
	private int colorDist2(int r1, int g1, int b1, int r2, int g2, int b2) {
		float meanRed = (r1 + r2) / 2.0F;
		int dr = r1 - r2;
		int dg = g1 - g2;
		float db = b1 - b2;
		return (int) ((meanRed / 256.0F + 2.0F) * (dr * dr) + dg * dg * 4 + ((255.0F - meanRed) / 256.0F + 2.0F) * db * db);
	}

	/**
	 * Told when the source is reloaded and when selection changes.
	 */
	public interface OnShapeNotifyLayers {
		void imageChanged(boolean renderMode);

		void selectionChanged(boolean selected);
	}

	/**
	 * Receives selection requests by shape id and the pre-drag geometry bundle after a move or
	 * resize.
	 */
	public interface OnSelectEventListener_shape {
		void onEvent_SelectShape(int shapeId);

		void onEvent_ShapeGeometryChanged(Bundle oldGeometry, String reference);
	}

	/**
	 * A colour to remove and its tolerance; only the RGB of c is compared, and t is squared before
	 * comparing with colorDist2.
	 */
	public static class ColorTolerance {
		public int c;
		public int t;

		public ColorTolerance(int c, int t) {
			this.c = c;
			this.t = t;
		}

		public ColorTolerance copy() {
			return new ColorTolerance(c, t);
		}
	}
}
