/*
 * A movable, rotatable text layer whose setters fall into three kinds: size-changing ones call
 * remeasure, which rebuilds the StaticLayout from the interval sets and recomputes the box;
 * look-changing ones call fullRedraw, which marks the caches stale; paint-only ones just
 * invalidate. onDraw rebuilds the caches through buildCaches when they are stale, then composes
 * background, reflection, shadows, depth, stroke, fill and inner shadow under the perspective and
 * camera transforms. Touch runs through OnCustomTouchEvent, which reports finished moves, resizes
 * and rotations with a bundle of the geometry from before the gesture. saveToBundle and
 * applyBundle round-trip the whole state, and applyBundle freezes layout and invalidation while it
 * assigns fields.
 */
package com.ixritec.imageartlab.TextObject;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.ScaleXSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.text.style.UpdateAppearance;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixritec.imageartlab.AbstractComponent;
import com.ixritec.imageartlab.CustomMotionEvent;
import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.Image.CropInfo;
import com.ixritec.imageartlab.ImageInfo.ImageSource;
import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.customBezier;
import com.ixritec.imageartlab.commonFuncs;
import com.ixritec.imageartlab.controls.functions.interval;
import com.ixritec.imageartlab.controls.functions.spansIntervals;
import com.ixritec.imageartlab.font.CustomTypefaceSpan;
import com.ixritec.imageartlab.font.customTypeface;

import java.util.ArrayList;

/**
 * A text object on the canvas, the text counterpart of ShapeComponent. The text is laid out with
 * its spans (colours, bold, italic, underline, fonts) and rendered into cached bitmaps (fill and
 * stroke, optionally bent along an arc); the effects are built from those caches and composed in
 * onDraw. The View's size is the text box (textWidth x textHeight); effects may draw outside it.
 */
public class TextComponent extends AbstractComponent {

	/* fill types, as unifiedColor_selector.TYPE_COLOR / TYPE_GRADIENT */
	private static final int FILL_COLOR = 1;
	/**
	 * The fill-type fields are tested against FILL_GRADIENT to pick a shader; FillColorSpan
	 * applies its colours only while fill_type is FILL_COLOR.
	 */
	private static final int FILL_GRADIENT = 2;

	/**
	 * Sent with each geometry change and written into every bundle; the constructors set it and
	 * nothing here parses it.
	 */
	public String reference = "0";
	/**
	 * The id handed to onEvent_SelectText when this text asks to be selected.
	 */
	public int assigned_id;
	/* the box of the text in container units; onMeasure reports it */
	public float textWidth = 1f;
	public float textHeight = 1f;

	private String text = "";
	/**
	 * In pixels; every setter and relativeScale keep it at 1 or more so the layout and the cache
	 * bitmaps stay non-empty.
	 */
	private float textSize = commonFuncs.dpToPx(30);
	private int textAlign = Gravity.CENTER;
	private boolean justify = false;
	private int inPaddingLeft = 0;
	private int inPaddingRight = 0;
	/**
	 * Hundredths of the text size; remeasure turns it into ems for the paint, or into space widths
	 * when spaceWords is set.
	 */
	private int letterSpacing = 0;
	private boolean spaceWords = false;
	private int lineSpacing = 0;
	/* bend in degrees, -180..180; 0 is straight */
	private int curve = 0;

	private int fill_type = FILL_COLOR;
	/**
	 * Character ranges [start, end) over text. colors carries a colour and fonts a typeface per
	 * interval; the three style sets only use the range. Ranges past the text end are clamped when
	 * the spans are built.
	 */
	private spansIntervals colors = new spansIntervals();
	private GradientMaker.GradientFill gradientFill = new GradientMaker.GradientFill();
	private spansIntervals bolds = new spansIntervals();
	private spansIntervals italics = new spansIntervals();
	private spansIntervals unders = new spansIntervals();
	private spansIntervals fonts = new spansIntervals();

	/**
	 * Percent; 100 leaves paint alpha untouched, anything else replaces it through
	 * applyAlphaToPaint.
	 */
	private int textOpacity = 100;
	/**
	 * When true, shadow paints built by effectPaint also take textOpacity.
	 */
	private boolean textOpacityShadowInclude = false;

	/* background box */
	private boolean background_enabled = false;
	private int background_usedType = FILL_COLOR;
	private int background_color = Color.WHITE;
	private GradientMaker.GradientFill background_usedGradient = new GradientMaker.GradientFill();
	/**
	 * Pixels added around the content on each side, and counted in textWidth and textHeight only
	 * while background_enabled is true.
	 */
	private float background_addHorizontalL = commonFuncs.dpToPx(10);
	private float background_addHorizontalR = commonFuncs.dpToPx(10);
	private float background_addVerticalT = commonFuncs.dpToPx(5);
	private float background_addVerticalB = commonFuncs.dpToPx(5);
	/**
	 * Used for both corner radii of the rounded background box.
	 */
	private int background_border_radius = 0;

	/* stroke */
	private boolean strokeEnabled = false;
	/**
	 * Half the stroke width: the stroke paint draws 2 * strokeRadius centred on the glyph edges,
	 * so strokeRadius ends up outside them. remeasure also adds it to the cache margin.
	 */
	private int strokeRadius = 2;
	private int strokeFillType = FILL_COLOR;
	private int strokeColor = Color.WHITE;
	private GradientMaker.GradientFill strokeGradient = new GradientMaker.GradientFill();

	/* outer shadow or glow; the opacity is the colour's alpha */
	private boolean outerShadowEnabled = false;
	private boolean outerGlowEnabled = false;
	/**
	 * Blur radius in container units; buildCaches rounds it up to get the padding of the shadow
	 * bitmap.
	 */
	private float outer_shadow_radius = 10;
	private int outer_shadow_dx = 0;
	private int outer_shadow_dy = 0;
	private int outerShadowColor = Color.BLACK;

	/* inner shadow */
	private boolean innerEnabled = false;
	private int innerRadius = 10;
	private int innerDx = 0;
	private int innerDy = 0;
	private int innerColor = Color.BLACK;

	/* 3D shadow: a long shadow stretched `expand` units down and right */
	private boolean shadow_3d_enabled = false;
	private int shadow_3d_color = Color.BLACK;
	/**
	 * Percent, turned into an alpha of 0 to 255 when the 3D shadow is drawn.
	 */
	private int shadow_3d_transparency = 50;
	private int shadow_3d_radius = 0;
	/**
	 * Number of one-unit diagonal stamps of the outline in the 3D shadow, and part of its padding.
	 */
	private int shadow_3d_expand = 10;

	/* emboss */
	private boolean EmbossEnabled = false;
	/**
	 * Degrees; set3dLighting writes this same field, so the emboss and the 3D lighting share one
	 * light direction.
	 */
	private int EmbossLightAngle = 90;
	private int EmbossIntensity = 80;
	private int EmbossAmbient = 70;
	private int EmbossHardness = 20;
	/**
	 * Turned into the emboss blur radius as bevel * scale / 4, capped at 100.
	 */
	private int EmbossBevel = 40;
	private boolean embossIncludeStroke = true;

	/* 3D extrusion, as in ShapeComponent */
	int threeDDepth = 25;
	boolean threeDDepthColorAutomatic = true;
	int threeDDepthColorFill = Color.BLUE;
	int threeDDepthDarken = 30;
	int threeDDepthFillType = FILL_COLOR;
	GradientMaker.GradientFill threeDDepthGradientFill = new GradientMaker.GradientFill();
	boolean threeDEnabled = false;
	boolean threeDLightingEnabled = true;
	int threeDLightingIntensity = 80;
	int threeDLightingShadow = 10;
	int threeDLightingSpecularHardness = 80;
	int threeDObliqueAngle = 45;
	/**
	 * Copies per unit of depth in drawDepth: quality 2 draws two copies per pixel of depth.
	 */
	int threeDQuality = 1;
	boolean threeDStrokeInclude = true;
	/**
	 * View type 3 draws the depth as a flat oblique offset and turns the camera rotations off; any
	 * other value draws depth along the camera.
	 */
	int threeDViewType = 1;
	/**
	 * Degrees for the camera; clipAngle limits them to -80..80 while 3D is on.
	 */
	private int RotationX = 0;
	private int RotationY = 0;

	private boolean perspectiveEnabled = false;
	/**
	 * Corner targets as fractions of the box, clockwise from top-left; these defaults map the box
	 * onto itself.
	 */
	public PointF perspectivePoint1 = new PointF(0, 0);
	public PointF perspectivePoint2 = new PointF(1f, 0);
	public PointF perspectivePoint3 = new PointF(1f, 1f);
	public PointF perspectivePoint4 = new PointF(0, 1f);

	/**
	 * Keys map to string lists: "BcR2" holds the reference rect, every other key one path.
	 */
	public Bundle bezierMaskBundle = null;
	public boolean bezierMaskEnabled = false;
	public boolean bezierMaskIn = true;
	/**
	 * null means the paths are rebuilt from bezierMaskBundle at the next cache build.
	 */
	private ArrayList<Path> bezierMaskPath = null;
	/**
	 * The box the paths were drawn against; applyBezierMask scales from it to the current box.
	 */
	private RectF bezierMaskRect = new RectF();

	public boolean reflectionEnabled = false;
	/**
	 * Gap between the bottom of the content and the top of its mirror image.
	 */
	public int reflection_dy = 0;

	/* texture of the glyphs */
	private ImageSource textureSrc = new ImageSource();
	/**
	 * Decoded lazily in buildCaches; setting it to null forces a new decode, for example after a
	 * render-scale change.
	 */
	private Bitmap textureBmp = null;
	private int textureInRot = 0;
	/**
	 * Percentages of the source image, passed to cropRotBitmap.
	 */
	private RectF texturePortion = new RectF(0, 0, 100, 100);
	private boolean textureFlipH = false;
	private boolean textureFlipV = false;
	/**
	 * Tenths: 10 draws the texture at the stretched size, 20 twice as large.
	 */
	private int textureScale = 10;
	private boolean textureMaintainAspect = false;

	private boolean isSelected = false;
	private boolean hidden = false;
	/** hide text without impacting properties. will unhide when requesting to unhide */
	private boolean tmpHidden = false;
	private boolean locked = false;
	/* while frozen, requestLayout and invalidate are skipped; UnFreezeFullRedraw() resumes them */
	private boolean frozen = false;
	/**
	 * While on, caches are built at renderScaleF and the selection frame is not drawn.
	 */
	private boolean renderMode = false;
	private float renderScaleF = 1f;
	/**
	 * These flags zero a transform at draw time without touching the stored angles or points.
	 */
	private boolean tempDisable3DRots;
	private boolean tempDisablePerspective;
	private boolean tempDisableRot;

	/* layout and caches */
	private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Rebuilt by remeasure; buildCaches draws it once for the fill and once for the stroke. Both
	 * constructors run remeasure, so it is set before the first draw.
	 */
	private StaticLayout layout;
	/* true while the fill is drawn, so colour spans apply to the fill only */
	private boolean drawingFill;
	/* layout offset in the flat text, flat text size, margin around the caches */
	private float flatWidth = 1f;
	private float flatHeight = 1f;
	/**
	 * Border around the cache bitmaps so italic overhangs and the stroke are not cut off.
	 */
	private float margin = 0f;
	/* the content (text without background box) size and its offset in the box */
	private float contentWidth = 1f;
	private float contentHeight = 1f;
	private float contentX = 0f;
	private float contentY = 0f;
	/* arc mesh for a bent text, in content coordinates */
	private static final int MESH_W = 48;
	private static final int MESH_H = 6;
	private float[] meshVerts = null;
	/**
	 * Set by fullRedraw, cleared at the end of buildCaches.
	 */
	private boolean need_redraw = true;
	private Bitmap bitmap_fill = null;
	private Bitmap bitmap_stroke = null;
	private Bitmap bitmap_shadow = null;
	private Bitmap bitmap_shadow_3d = null;
	private Bitmap bitmap_inner_shadow = null;
	private Bitmap bitmap_emboss = null;
	private Bitmap bitmap_emboss_stroke = null;
	private Bitmap bitmap_3d = null;
	/**
	 * Container units; multiplied by the render scale when the shadow bitmaps are sized.
	 */
	private int shadowPadding = 0;
	private int shadow3dPadding = 0;

	/* touch */
	OnSelectEventListener SelectListener;
	private OnTextNotifyLayers layersListener;
	/* -1 none, 0 resize, 4 move, 5 rotate */
	private int dragID = -1;
	/**
	 * Handle centres in view coordinates, refreshed by updateHandlePos on every draw and
	 * touch-down.
	 */
	PointF resizor = new PointF();
	PointF rotator = new PointF();
	/**
	 * Reused buffers for the rotated centre before and after a resize step.
	 */
	float[] tmpPointPost = new float[2];
	float[] tmpPointPre = new float[2];
	/**
	 * Raw coordinates of the last move event; moves are measured from them.
	 */
	float previousX;
	float previousY;
	/**
	 * Geometry captured at touch-down, compared at touch-up to detect a change and reported as the
	 * old geometry.
	 */
	float oldPosX;
	float oldPosY;
	float oldTextSize;
	int oldAngle;
	/**
	 * Uptime of the last tap on the body that changed nothing; 0 means none counts.
	 */
	private long lastTapUp = 0;
	/**
	 * Normalized degrees; it keeps the value even while the view rotation is zeroed.
	 */
	public int angle;

	/* radius of the resize and rotate handles */
	float bigBallRadius = commonFuncs.dpToPx(10);
	private final Matrix mMatrix = new Matrix();
	Paint paintHandleRotate = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintHandleRotateBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintHandles = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintHandlesBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintHandlesHighlight = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);
	Paint paintSelectedBorder = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * A new text. The int is its colour (the dummy text passes Color.BLACK).
	 */
	public TextComponent(Context context, int textColor, String reference) {
		super(context);
		init();
		this.reference = reference;
		text = context.getString(R.string.new_text);
		// One colour interval over the whole default text; remeasure then builds the layout that
		// onDraw needs.
		colors.addInterval(new interval(0, text.length(), textColor));
		remeasure();
	}

	/**
	 * A text restored from saveToBundle(). Its reference is always the one given: a pasted copy
	 * gets a new one, undo passes the original one.
	 */
	public TextComponent(Context context, Bundle bundle, boolean paste, String reference) {
		super(context);
		init();
		this.reference = reference;
		// applyBundle ends with remeasure, so the layout exists after this constructor too.
		applyBundle(bundle, paste);
	}

	private void init() {
		// Makes sure onDraw runs for this view.
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);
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
		paintHandleRotate.setStrokeCap(Paint.Cap.ROUND);
		// The border paint copies the rotate paint and is drawn first, wider and darker, so the
		// arc shows an outline.
		paintHandleRotateBorder.set(paintHandleRotate);
		paintHandleRotateBorder.setStrokeWidth(commonFuncs.dpToPx(4));
		paintHandleRotateBorder.setColor(paintHandlesBorder.getColor());
	}

	public void setTouchEventListener(OnSelectEventListener listener) {
		SelectListener = listener;
	}

	public void setLayersListener(OnTextNotifyLayers layersListener) {
		this.layersListener = layersListener;
	}

	// ################################## text and layout ##########################################

	public String returnText() {
		return text;
	}

	/**
	 * Replaces the text. With keepStyles the span ranges follow the edit: the changed part is found
	 * from the common start and end of both texts, spans after it shift, spans over it cover the
	 * new part, and text typed right after a span takes its style. Without, the text gets a
	 * single colour (the last one used) and no styles.
	 */
	public void setText(String newText, boolean keepStyles) {
		if (newText == null) newText = "";
		if (keepStyles) {
			int oldLen = text.length(), newLen = newText.length();
			// p is the length of the common prefix.
			int p = 0;
			while (p < oldLen && p < newLen && text.charAt(p) == newText.charAt(p)) p++;
			int s = 0;
			// The common suffix is bounded by oldLen - p and newLen - p so it cannot overlap the
			// prefix; "aa" to "aaa" gives p = 2, s = 0 and the edit [2, 2) to [2, 3).
			while (s < oldLen - p && s < newLen - p
					&& text.charAt(oldLen - 1 - s) == newText.charAt(newLen - 1 - s)) s++;
			// Example: "abcd" to "abXYd" gives p = 2, s = 1, so the edit is old [2, 3) to new [2,
			// 4) and every span is moved through shiftSpans with delta +1.
			colors = shiftSpans(colors, p, oldLen - s, newLen - s);
			bolds = shiftSpans(bolds, p, oldLen - s, newLen - s);
			italics = shiftSpans(italics, p, oldLen - s, newLen - s);
			unders = shiftSpans(unders, p, oldLen - s, newLen - s);
			fonts = shiftSpans(fonts, p, oldLen - s, newLen - s);
		} else {
			// Without styles the text takes one colour, the one from colors.getLastAttr(), or
			// black when there is none.
			interval last = colors.getLastAttr();
			colors = new spansIntervals();
			colors.addInterval(new interval(0, newText.length(), last != null ? last.getColor() : Color.BLACK));
			bolds = new spansIntervals();
			italics = new spansIntervals();
			unders = new spansIntervals();
			fonts = new spansIntervals();
		}
		text = newText;
		remeasure();
		if (layersListener != null) {
			layersListener.textChanged();
		}
	}

	/**
	 * Maps each interval through the edit [p, oldEnd) -> [p, newEnd) and drops the empty ones.
	 */
	private static spansIntervals shiftSpans(spansIntervals spans, int p, int oldEnd, int newEnd) {
		// delta is the length change of the edited part; it moves every boundary at or after the
		// old end.
		int delta = newEnd - oldEnd;
		spansIntervals result = new spansIntervals();
		for (interval i : spans.getIntervals()) {
			// A start before the edit stays, a start at or after the old end shifts by delta, and
			// a start inside the edit snaps to p.
			int start = i.getStart() < p ? i.getStart() : i.getStart() >= oldEnd ? i.getStart() + delta : p;
			int end;
			// An end at p is kept only when text was removed or replaced there (oldEnd > p); for a
			// pure insertion at p it extends, so typing after a span takes its style. Example: [0,
			// 2) with the insertion [2, 2) to [2, 3) becomes [0, 3).
			if (i.getEnd() < p || (i.getEnd() == p && oldEnd > p)) {
				end = i.getEnd();
			} else {
				// An end inside the edit moves to the new end, so a span over replaced text covers
				// the replacement.
				end = i.getEnd() >= oldEnd ? i.getEnd() + delta : newEnd;
			}
			// Spans whose range was deleted collapse and are dropped: deleting "b" from "abc" maps
			// [1, 2) to [1, 1).
			if (end > start) result.addInterval(newInterval(i, start, end));
		}
		return result;
	}

	/**
	 * Removes [from, to) from every interval, splitting those that cover it.
	 */
	private static spansIntervals cutSpans(spansIntervals spans, int from, int to) {
		// Each interval keeps its part before from and its part after to. [0, 10) cut by [3, 5)
		// gives [0, 3) and [5, 10); [3, 4) inside the cut yields nothing.
		spansIntervals result = new spansIntervals();
		for (interval i : spans.getIntervals()) {
			if (i.getStart() < from) result.addInterval(newInterval(i, i.getStart(), Math.min(i.getEnd(), from)));
			if (i.getEnd() > to) result.addInterval(newInterval(i, Math.max(i.getStart(), to), i.getEnd()));
		}
		return result;
	}

	/**
	 * A fresh interval with the given range, taking the colour and font of attrs.
	 */
	private static interval newInterval(interval attrs, int start, int end) {
		interval n = new interval(start, end);
		n.setColor(attrs.getColor());
		n.setFont(attrs.getFont());
		return n;
	}

	/**
	 * The getters hand out copies, so edits made by a caller reach this text only through a
	 * setter.
	 */
	private static spansIntervals copySpans(spansIntervals spans) {
		spansIntervals copy = new spansIntervals();
		for (interval i : spans.getIntervals()) {
			copy.addInterval(i.copy());
		}
		return copy;
	}

	public float getTextSize() {
		return textSize;
	}

	public void setTextSize(float textSize) {
		// The floor of 1 keeps the layout and cache sizes positive.
		this.textSize = Math.max(1f, textSize);
		remeasure();
	}

	public int getTextAlign() {
		return textAlign;
	}

	/**
	 * Gravity.LEFT, CENTER or RIGHT: the alignment of the lines inside the box.
	 */
	public void setTextAlign(int gravity) {
		textAlign = gravity;
		remeasure();
	}

	public boolean getTextJustify() {
		return justify;
	}

	public void setJustify(boolean justify) {
		this.justify = justify;
		remeasure();
	}

	public int getInPaddingLeft() {
		return inPaddingLeft;
	}

	public int getInPaddingRight() {
		return inPaddingRight;
	}

	public void setInPadding(int left, int right) {
		inPaddingLeft = left;
		inPaddingRight = right;
		remeasure();
	}

	public int getLetterSpacing() {
		return letterSpacing;
	}

	/**
	 * Extra space in hundredths of the text size, after each letter or, with spaceWords, in each
	 * space. An unchanged value does nothing.
	 */
	public void setLetterSpacing(int letterSpacing) {
		if (this.letterSpacing != letterSpacing) {
			this.letterSpacing = letterSpacing;
			remeasure();
		}
	}

	public boolean isSpaceWords() {
		return spaceWords;
	}

	/**
	 * Stores the flag only; the layout picks it up on the next call that remeasures.
	 */
	public void setSpaceWords(boolean spaceWords) {
		this.spaceWords = spaceWords;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
		remeasure();
	}

	public int getCurve() {
		return curve;
	}

	public void setCurve(int curve) {
		// Clamped to -180..180: 200 becomes 180.
		this.curve = Math.max(-180, Math.min(180, curve));
		remeasure();
	}

	/**
	 * Rebuilds the spans from the interval sets and measures again.
	 */
	public void updateSpans(boolean stylesChanged) {
		remeasure();
	}

	private Spannable buildSpannable() {
		// Order: fonts, bold, italic, underline, then fill colours; each range is clamped to the
		// text length and skipped when empty.
		SpannableString sp = new SpannableString(text);
		int len = text.length();
		for (interval i : fonts.getIntervals()) {
			// Intervals without a font are skipped.
			if (i.getFont() != null && clampStart(i, len) < clampEnd(i, len)) {
				sp.setSpan(new CustomTypefaceSpan(i.getFont().getTypeface()), clampStart(i, len), clampEnd(i, len), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		setStyleSpans(sp, bolds, Typeface.BOLD);
		setStyleSpans(sp, italics, Typeface.ITALIC);
		setStyleSpans(sp, unders, -1);
		for (interval i : colors.getIntervals()) {
			if (clampStart(i, len) < clampEnd(i, len)) {
				sp.setSpan(new FillColorSpan(i.getColor()), clampStart(i, len), clampEnd(i, len), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if (spaceWords) {
			// A space is about a quarter of the text size wide, so scaling it by 1 + k/25 adds k
			// hundredths of the size, like the letter spacing does per letter.
			float scale = Math.max(0f, 1f + letterSpacing / 25f);
			// Every space gets its own scale span; a spacing of -10 gives 0.6, and -25 or lower
			// gives 0 width.
			for (int c = text.indexOf(' '); c >= 0; c = text.indexOf(' ', c + 1)) {
				sp.setSpan(new ScaleXSpan(scale), c, c + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return sp;
	}

	/**
	 * A style of -1 stands for underline; other values go to StyleSpan.
	 */
	private static void setStyleSpans(SpannableString sp, spansIntervals spans, int style) {
		int len = sp.length();
		for (interval i : spans.getIntervals()) {
			if (clampStart(i, len) < clampEnd(i, len)) {
				sp.setSpan(style == -1 ? new UnderlineSpan() : new StyleSpan(style), clampStart(i, len), clampEnd(i, len), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	/**
	 * Example on a text of length 8: [5, 12) becomes [5, 8) and [10, 12) becomes the empty [8, 8).
	 */
	private static int clampStart(interval i, int len) {
		return Math.max(0, Math.min(i.getStart(), len));
	}

	private static int clampEnd(interval i, int len) {
		return Math.max(0, Math.min(i.getEnd(), len));
	}

	/**
	 * Colours a range of the fill; the stroke and the gradient fill ignore it.
	 */
	private class FillColorSpan extends CharacterStyle implements UpdateAppearance {
		private final int color;

		FillColorSpan(int color) {
			this.color = color;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			// With a gradient fill the paint colour is left alone, so the shader decides the
			// colour.
			if (drawingFill && fill_type == FILL_COLOR) {
				tp.setColor(color);
			}
		}
	}

	/**
	 * Lays the text out again and computes the box: the layout, the inner paddings, the bend and
	 * the background paddings. Called by every setter that changes the size.
	 */
	private void remeasure() {
		textPaint.setTextSize(textSize);
		// The base typeface is reset each time; fonts and styles come only from the spans.
		textPaint.setTypeface(Typeface.DEFAULT);
		// Paint letter spacing is in ems, so 10 hundredths become 0.1. With spaceWords it is 0
		// here and the spacing goes into the space scale spans.
		textPaint.setLetterSpacing(spaceWords ? 0f : letterSpacing / 100f);
		Spannable sp = buildSpannable();
		// The desired width is the widest line when split only at newlines, so the layout never
		// wraps on its own.
		int layoutWidth = Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(sp, textPaint)));
		Layout.Alignment alignment = textAlign == Gravity.LEFT ? Layout.Alignment.ALIGN_NORMAL
				: textAlign == Gravity.RIGHT ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
		// Justification mode needs the Builder API from Android O; the older constructor lays the
		// text out without justify.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layout = StaticLayout.Builder.obtain(sp, 0, sp.length(), textPaint, layoutWidth)
					.setAlignment(alignment).setLineSpacing(lineSpacing, 1f).setIncludePad(true)
					.setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE)
					.build();
		} else {
			// Arguments: line spacing multiplier 1 and extra spacing lineSpacing in pixels, with
			// font padding included.
			layout = new StaticLayout(sp, textPaint, layoutWidth, alignment, 1f, lineSpacing, true);
		}
		// The inner paddings widen the flat text; buildCaches shifts the text right by
		// inPaddingLeft.
		flatWidth = Math.max(1f, layoutWidth + inPaddingLeft + inPaddingRight);
		flatHeight = Math.max(1f, layout.getHeight());
		// room for italic overhangs and the stroke
		margin = (float) Math.ceil(textSize * 0.2f) + (strokeEnabled ? strokeRadius : 0);
		// Straight text: the content is the flat size; buildMesh replaces it when there is a bend.
		contentWidth = flatWidth;
		contentHeight = flatHeight;
		// meshVerts stays null for straight text, which buildCaches reads as no bend.
		meshVerts = null;
		if (curve != 0) {
			buildMesh();
		}
		// The content sits inside the box after the left and top background paddings.
		contentX = background_enabled ? background_addHorizontalL : 0f;
		contentY = background_enabled ? background_addVerticalT : 0f;
		// Box = content plus the background paddings, rounded up: content 200.4 wide with 10 + 10
		// gives 221.
		textWidth = (float) Math.max(1, Math.ceil(contentWidth + (background_enabled ? background_addHorizontalL + background_addHorizontalR : 0f)));
		textHeight = (float) Math.max(1, Math.ceil(contentHeight + (background_enabled ? background_addVerticalT + background_addVerticalB : 0f)));
		// onMeasure reports textWidth and textHeight, so the new box reaches the parent through
		// this call.
		requestLayout();
		fullRedraw();
	}

	/**
	 * Bends the flat text (with its margin) along an arc whose middle line keeps the text's
	 * length: curve > 0 arches up, curve < 0 sags. The mesh is moved so its bounds start at
	 * -margin, and the content size becomes the bounds less the margins.
	 */
	private void buildMesh() {
		// The bend angle is taken as an absolute value; the sign of curve only picks the side.
		float theta = (float) Math.toRadians(Math.abs(curve));
		// Radius = arc length / angle keeps the middle line as long as the flat text: 300 wide at
		// 90 degrees gives about 191.
		float radius = flatWidth / theta;
		float[] verts = new float[(MESH_W + 1) * (MESH_H + 1) * 2];
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		int k = 0;
		for (int row = 0; row <= MESH_H; row++) {
			// Rows cover the cache including the margin, from -margin to flatHeight + margin.
			float y = -margin + (flatHeight + 2 * margin) * row / MESH_H;
			for (int col = 0; col <= MESH_W; col++) {
				float x = -margin + (flatWidth + 2 * margin) * col / MESH_W;
				// phi is the angle from the middle of the text: 0 at flatWidth / 2, plus or minus
				// theta / 2 at the ends of the text.
				float phi = (x - flatWidth / 2f) / radius;
				// Distance from the arc centre: arching up, the top of the text lies farther out.
				// Rows that would fall past the centre are clamped to it.
				float r = Math.max(0f, curve > 0 ? radius + flatHeight / 2f - y : radius + y - flatHeight / 2f);
				verts[k] = (float) (r * Math.sin(phi));
				// Arching up, the points lie above the centre (negative y); sagging, below it.
				verts[k + 1] = (float) (curve > 0 ? -r * Math.cos(phi) : r * Math.cos(phi));
				minX = Math.min(minX, verts[k]);
				maxX = Math.max(maxX, verts[k]);
				minY = Math.min(minY, verts[k + 1]);
				maxY = Math.max(maxY, verts[k + 1]);
				k += 2;
			}
		}
		// Shifting by minX + margin puts the bounds at -margin, and bend translates by +margin, so
		// they start at the edge of the output bitmap.
		for (k = 0; k < verts.length; k += 2) {
			verts[k] -= minX + margin;
			verts[k + 1] -= minY + margin;
		}
		meshVerts = verts;
		// The bent content size is the mesh bounds less the margin on each side.
		contentWidth = Math.max(1f, maxX - minX - 2 * margin);
		contentHeight = Math.max(1f, maxY - minY - 2 * margin);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both box sizes are already whole numbers from remeasure, so the casts lose nothing.
		setMeasuredDimension((int) textWidth, (int) textHeight);
	}

	// ################################## fill and styles ##########################################

	public int getFill_type() {
		return fill_type;
	}

	public spansIntervals getColors() {
		return copySpans(colors);
	}

	/**
	 * Stores the set as is; updateSpans rebuilds the layout with it.
	 */
	public void setColors(spansIntervals colors) {
		this.colors = colors;
	}

	/**
	 * A solid colour on [start, end); the fill becomes a colour fill.
	 */
	public void setColorFill(int color, int start, int end) {
		fill_type = FILL_COLOR;
		// The interval is added to the current set; remeasure then rebuilds the spans.
		colors.addInterval(new interval(start, end, color));
		remeasure();
	}

	public GradientMaker.GradientFill getGradientFill() {
		return gradientFill.copy();
	}

	/**
	 * A gradient over the whole text; the fill becomes a gradient fill.
	 */
	public void setGradientFill(GradientMaker.GradientFill gradientFill) {
		// Only the caches change, not the size, so fullRedraw is enough; the colour intervals stay
		// and apply again when the fill returns to a colour.
		fill_type = FILL_GRADIENT;
		this.gradientFill = gradientFill;
		fullRedraw();
	}

	public spansIntervals getBolds() {
		return copySpans(bolds);
	}

	public spansIntervals getItalics() {
		return copySpans(italics);
	}

	public spansIntervals getUnders() {
		return copySpans(unders);
	}

	public void setBolds(spansIntervals bolds) {
		this.bolds = bolds;
	}

	public void setItalics(spansIntervals italics) {
		this.italics = italics;
	}

	public void setUnders(spansIntervals unders) {
		this.unders = unders;
	}

	public void setBold(int start, int end) {
		bolds.addInterval(new interval(start, end));
		remeasure();
	}

	public void setItalic(int start, int end) {
		italics.addInterval(new interval(start, end));
		remeasure();
	}

	public void setUnderline(int start, int end) {
		unders.addInterval(new interval(start, end));
		remeasure();
	}

	/**
	 * Removes bold, italic and underline from [start, end).
	 */
	public void clearStyles(int start, int end) {
		bolds = cutSpans(bolds, start, end);
		italics = cutSpans(italics, start, end);
		unders = cutSpans(unders, start, end);
		remeasure();
	}

	/**
	 * The font intervals (copies), as the font dialog edits them.
	 */
	public spansIntervals getFonts() {
		return copySpans(fonts);
	}

	public void setFonts(spansIntervals fonts) {
		// null becomes an empty set.
		this.fonts = fonts != null ? fonts : new spansIntervals();
		remeasure();
	}

	public int getTextOpacity() {
		return textOpacity;
	}

	public void setTextOpacity(int textOpacity) {
		// Opacity is applied to the paints at draw time, so the caches stay valid.
		this.textOpacity = textOpacity;
		invalidate();
	}

	public boolean isTextOpacityShadowInclude() {
		return textOpacityShadowInclude;
	}

	public void setTextOpacityShadowInclude(boolean textOpacityShadowInclude) {
		this.textOpacityShadowInclude = textOpacityShadowInclude;
		invalidate();
	}

	private void applyAlphaToPaint(Paint paint) {
		if (textOpacity != 100) {
			// Replaces the paint's alpha: 50 gives (int) 127.5 = 127.
			paint.setAlpha((int) (textOpacity / 100f * 255f));
		}
	}

	// ################################## texture ##################################################

	public ImageSource getTextureSrc() {
		return textureSrc.copy();
	}

	public boolean isTextureMaintainAspect() {
		return textureMaintainAspect;
	}

	public int getTextureScale() {
		return textureScale;
	}

	public void setTextureScale(int textureScale) {
		this.textureScale = textureScale;
		fullRedraw();
	}

	public void setTextureMaintainAspect(boolean textureMaintainAspect) {
		this.textureMaintainAspect = textureMaintainAspect;
		fullRedraw();
	}

	public void setNewTextureSrc(ImageSource src, int rotation, RectF texturePortionPercentage,
								 boolean flipHor, boolean flipVer) {
		// A new source resets scale and aspect, and drops the decoded bitmap so the next cache
		// build decodes it again.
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
		textureBmp = null;
		textureSrc = new ImageSource();
		fullRedraw();
	}

	private void loadTexture() {
		// Only local files are decoded here; other sources leave textureBmp null.
		if (textureSrc.getSourceType() == ImageSource.SourceType.local_file) {
			try {
				int[] dims = commonFuncs.getDimensionsFromPath(textureSrc.getPath());
				// The sample size is chosen for the box at the render scale, so a large image is
				// decoded no larger than needed.
				Bitmap bmp = commonFuncs.getBitmapFromPath(textureSrc.getPath(),
						commonFuncs.getInSampleSize(dims[0], dims[1], (int) (textWidth * getRenderScaleF()),
								(int) (textHeight * getRenderScaleF())));
				textureBmp = commonFuncs.cropRotBitmap(bmp, texturePortion, textureInRot, textureFlipH, textureFlipV);
			} catch (Exception e) {
				// On any failure the fill stays plain; buildCaches tries again on the next build.
				textureBmp = null;
			}
		}
	}

	// ################################## background box ###########################################

	public boolean getBackground_enabled() {
		return background_enabled;
	}

	public int getBackground_usedType() {
		return background_usedType;
	}

	public int getBackground_color() {
		return background_color;
	}

	public GradientMaker.GradientFill getBackground_usedGradient() {
		return background_usedGradient.copy();
	}

	public float getBackground_addHorizontalL() {
		return background_addHorizontalL;
	}

	public float getBackground_addHorizontalR() {
		return background_addHorizontalR;
	}

	public float getBackground_addVerticalT() {
		return background_addVerticalT;
	}

	public float getBackground_addVerticalB() {
		return background_addVerticalB;
	}

	public int getBackground_border_radius() {
		return background_border_radius;
	}

	/**
	 * A rounded box behind the text. Its paddings enlarge the text's box; the values are kept
	 * while it is disabled.
	 */
	public void updateBackground(boolean enabled, int fillType, int color, GradientMaker.GradientFill gradient,
								 float paddingL, float paddingR, float paddingT, float paddingB, int radius) {
		background_enabled = enabled;
		background_usedType = fillType;
		background_color = color;
		// A null gradient keeps the previous one.
		if (gradient != null) background_usedGradient = gradient;
		background_addHorizontalL = paddingL;
		background_addHorizontalR = paddingR;
		background_addVerticalT = paddingT;
		background_addVerticalB = paddingB;
		background_border_radius = radius;
		remeasure();
	}

	// ################################## effects ##################################################

	public boolean getStrokeEnabled() {
		return strokeEnabled;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getStrokeRadius() {
		return strokeRadius;
	}

	public int getStrokeFillType() {
		return strokeFillType;
	}

	public GradientMaker.GradientFill getStrokeGradient() {
		return strokeGradient.copy();
	}

	public void setStroke(boolean strokeEnabled, int strokeRadius, int fillType, int strokeColor,
						  GradientMaker.GradientFill gradient) {
		this.strokeEnabled = strokeEnabled;
		this.strokeRadius = strokeRadius;
		this.strokeFillType = fillType;
		this.strokeColor = strokeColor;
		if (gradient != null) strokeGradient = gradient;
		// remeasure, because strokeRadius and strokeEnabled change the cache margin.
		remeasure();
	}

	public boolean getOuterShadowEnabled() {
		return outerShadowEnabled;
	}

	public boolean getOuterGlowEnabled() {
		return outerGlowEnabled;
	}

	public int getOuterShadowColor() {
		return outerShadowColor;
	}

	public float getOuter_shadow_radius() {
		return outer_shadow_radius;
	}

	public int getOuter_shadow_dx() {
		return outer_shadow_dx;
	}

	public int getOuter_shadow_dy() {
		return outer_shadow_dy;
	}

	/**
	 * A blurred copy behind the text, offset by dx/dy. As a glow it surrounds the text instead:
	 * no offset, only the blur outside the glyphs.
	 */
	public void setOuterShadow(boolean enabled, boolean glow, float radius, int dx, int dy, int color) {
		outerShadowEnabled = enabled;
		outerGlowEnabled = glow;
		outer_shadow_radius = radius;
		outer_shadow_dx = dx;
		outer_shadow_dy = dy;
		outerShadowColor = color;
		// The blur is baked into bitmap_shadow, so the caches must be rebuilt; a colour change
		// alone only needs invalidate.
		fullRedraw();
	}

	public void setOuterShadowColor(int color) {
		outerShadowColor = color;
		invalidate();
	}

	public boolean getInnerEnabled() {
		return innerEnabled;
	}

	public int getInnerColor() {
		return innerColor;
	}

	public int getInnerRadius() {
		return innerRadius;
	}

	public int getInnerDx() {
		return innerDx;
	}

	public int getInnerDy() {
		return innerDy;
	}

	public void setInnerShadow(boolean enabled, int radius, int dx, int dy, int color) {
		innerEnabled = enabled;
		// When disabled, the previous parameters are kept for the next enable.
		if (enabled) {
			innerRadius = radius;
			innerDx = dx;
			innerDy = dy;
			innerColor = color;
		}
		fullRedraw();
	}

	public boolean isShadow_3d_enabled() {
		return shadow_3d_enabled;
	}

	public int getShadow_3d_color() {
		return shadow_3d_color;
	}

	public int getShadow_3d_transparency() {
		return shadow_3d_transparency;
	}

	public int getShadow_3d_radius() {
		return shadow_3d_radius;
	}

	public int getShadow_3d_expand() {
		return shadow_3d_expand;
	}

	public void setShadow_3d_enabled(boolean enabled) {
		shadow_3d_enabled = enabled;
		fullRedraw();
	}

	/**
	 * The 3D shadow colour and transparency are applied by the paint at draw time; radius and
	 * expand change the bitmap and rebuild it.
	 */
	public void setShadow_3d_color(int color) {
		shadow_3d_color = color;
		invalidate();
	}

	public void setShadow_3d_transparency(int transparency) {
		shadow_3d_transparency = transparency;
		invalidate();
	}

	public void setShadow_3d_radius(int radius) {
		shadow_3d_radius = radius;
		fullRedraw();
	}

	public void setShadow_3d_expand(int expand) {
		shadow_3d_expand = expand;
		fullRedraw();
	}

	public boolean isEmbossEnabled() {
		return EmbossEnabled;
	}

	public int getEmbossLightAngle() {
		return EmbossLightAngle;
	}

	public int getEmbossIntensity() {
		return EmbossIntensity;
	}

	public int getEmbossAmbient() {
		return EmbossAmbient;
	}

	public int getEmbossHardness() {
		return EmbossHardness;
	}

	public int getEmbossBevel() {
		return EmbossBevel;
	}

	public void setEmboss(boolean enabled, int lightAngle, int intensity, int ambient, int hardness, int bevel) {
		EmbossEnabled = enabled;
		EmbossLightAngle = lightAngle;
		EmbossIntensity = intensity;
		EmbossAmbient = ambient;
		EmbossHardness = hardness;
		EmbossBevel = bevel;
		fullRedraw();
	}

	public boolean isEmbossIncludeStroke() {
		return embossIncludeStroke;
	}

	public void setEmbossIncludeStroke(boolean embossIncludeStroke) {
		this.embossIncludeStroke = embossIncludeStroke;
		fullRedraw();
	}

	public boolean isThreeDEnabled() {
		return threeDEnabled;
	}

	public int getThreeDViewType() {
		return threeDViewType;
	}

	public int getThreeDDepth() {
		return threeDDepth;
	}

	public int getThreeDDepthFillType() {
		return threeDDepthFillType;
	}

	public int getThreeDDepthColorFill() {
		return threeDDepthColorFill;
	}

	/**
	 * Returns the stored object itself, not a copy.
	 */
	public GradientMaker.GradientFill getThreeDDepthGradientFill() {
		return threeDDepthGradientFill;
	}

	public boolean isThreeDDepthColorAutomatic() {
		return threeDDepthColorAutomatic;
	}

	public int getThreeDDepthDarken() {
		return threeDDepthDarken;
	}

	public boolean isThreeDStrokeInclude() {
		return threeDStrokeInclude;
	}

	public int getThreeDObliqueAngle() {
		return threeDObliqueAngle;
	}

	public boolean isThreeDLightingEnabled() {
		return threeDLightingEnabled;
	}

	public int getThreeDLightingIntensity() {
		return threeDLightingIntensity;
	}

	public int getThreeDLightingShadow() {
		return threeDLightingShadow;
	}

	public int getThreeDLightingSpecularHardness() {
		return threeDLightingSpecularHardness;
	}

	public int getThreeDQuality() {
		return threeDQuality;
	}

	public void set3dEnabled(boolean threeDEnabled) {
		this.threeDEnabled = threeDEnabled;
		fullRedraw();
	}

	public void set3dViewType(int threeDViewType) {
		this.threeDViewType = threeDViewType;
		fullRedraw();
	}

	public void set3dDepth(int depth, int darken, int quality, boolean includeStroke) {
		threeDDepth = depth;
		threeDDepthDarken = darken;
		threeDQuality = quality;
		threeDStrokeInclude = includeStroke;
		fullRedraw();
	}

	public void set3dDepthColor(int fillType, int color, GradientMaker.GradientFill gradientFill, boolean automatic) {
		threeDDepthFillType = fillType;
		threeDDepthColorFill = color;
		if (gradientFill != null) threeDDepthGradientFill = gradientFill;
		threeDDepthColorAutomatic = automatic;
		fullRedraw();
	}

	public void set3dLighting(boolean enabled, int angle, int intensity, int shadow, int hardness) {
		threeDLightingEnabled = enabled;
		// This writes the emboss light angle, shared by both effects.
		EmbossLightAngle = angle;
		threeDLightingIntensity = intensity;
		threeDLightingShadow = shadow;
		threeDLightingSpecularHardness = hardness;
		fullRedraw();
	}

	public void set3dObliqueAngle(int threeDObliqueAngle) {
		this.threeDObliqueAngle = threeDObliqueAngle;
		fullRedraw();
	}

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

	public boolean isPerspectiveEnabled() {
		return perspectiveEnabled;
	}

	public void setPerspectiveEnabled(boolean perspectiveEnabled) {
		this.perspectiveEnabled = perspectiveEnabled;
		invalidate();
	}

	public void setPerspectivePoints(PointF p1, PointF p2, PointF p3, PointF p4) {
		// Coordinates are copied, so the caller may reuse its points.
		perspectivePoint1.set(p1.x, p1.y);
		perspectivePoint2.set(p2.x, p2.y);
		perspectivePoint3.set(p3.x, p3.y);
		perspectivePoint4.set(p4.x, p4.y);
		invalidate();
	}

	public void restorePerspectivePoints() {
		perspectivePoint1.set(0f, 0f);
		perspectivePoint2.set(1f, 0f);
		perspectivePoint3.set(1f, 1f);
		perspectivePoint4.set(0f, 1f);
		invalidate();
	}

	public void setReflection(boolean enabled, int dy) {
		reflectionEnabled = enabled;
		reflection_dy = dy;
		invalidate();
	}

	// ################################## bezier mask ##############################################

	public boolean isBezierMaskEnabled() {
		return bezierMaskEnabled;
	}

	public boolean isBezierMaskIn() {
		return bezierMaskIn;
	}

	public void setBezierMaskEnabled(boolean bezierMaskEnabled) {
		// Only a real change rebuilds the caches.
		if (this.bezierMaskEnabled != bezierMaskEnabled) {
			this.bezierMaskEnabled = bezierMaskEnabled;
			fullRedraw();
		}
	}

	public void setBezierMaskIn(boolean bezierMaskIn) {
		if (this.bezierMaskIn != bezierMaskIn) {
			this.bezierMaskIn = bezierMaskIn;
			fullRedraw();
		}
	}

	/**
	 * store bezier mask data so the mask path can be rebuilt from it
	 */
	public void setBezierMaskBundle(Bundle bezierMaskBundle) {
		this.bezierMaskBundle = bezierMaskBundle;
	}

	/**
	 * The paths are in the coordinates of the current bounds; null rebuilds them from the bundle
	 * on the next draw.
	 */
	public void setBezierMaskPath(ArrayList<Path> bezierMaskPath) {
		this.bezierMaskPath = bezierMaskPath;
		// The current bounds become the reference rect that applyBezierMask scales from.
		bezierMaskRect.set(getBoundsRect());
		fullRedraw();
	}

	private void recreateBezierMaskPath() {
		// Nothing is rebuilt without the "BcR2" rect.
		if (bezierMaskBundle != null && bezierMaskBundle.getStringArrayList("BcR2") != null) {
			bezierMaskPath = new ArrayList<Path>();
			// The key order of a Bundle is not defined; it does not matter because each path is
			// only cleared out of the cache.
			for (String key : bezierMaskBundle.keySet()) {
				ArrayList<String> pathStrArrList = bezierMaskBundle.getStringArrayList(key);
				if (key.equals("BcR2")) {
					bezierMaskRect = commonFuncs.arrToRectF(pathStrArrList);
				} else {
					bezierMaskPath.add(customBezier.getPathFromStringArrayList(pathStrArrList));
				}
			}
		}
	}

	// ################################## geometry #################################################

	public RectF getBoundsRect() {
		// The unrotated box in the parent's coordinates.
		return new RectF(getX(), getY(), getX() + textWidth, getY() + textHeight);
	}

	public void rotateText(int newRot) {
		rotateText(newRot, false);
	}

	private void rotateText(float newRot, boolean raiseEvent) {
		int normalizedAngle = commonFuncs.normalizeAngle(newRot);
		if (raiseEvent) {
			// Snapping applies only to touch rotations, which also notify the listener.
			normalizedAngle = snapAngle(normalizedAngle);
		}
		// The view rotation is 0 while rotations are temporarily disabled; angle keeps the value.
		setRotation(tempDisableRot ? 0 : normalizedAngle);
		// angle always keeps the real value, even when the view rotation was set to 0.
		angle = normalizedAngle;
		if (raiseEvent && rotationListener != null)
			rotationListener.rotated(angle);
	}

	/**
	 * Scales the text size and the distances that go with it; the caller repositions after.
	 */
	public void relativeScale(float factor) {
		// Paddings and line spacing are truncated to int, so repeated small factors drift: a
		// padding of 5 times 0.9 becomes 4.
		textSize = Math.max(1f, textSize * factor);
		inPaddingLeft = (int) (inPaddingLeft * factor);
		inPaddingRight = (int) (inPaddingRight * factor);
		lineSpacing = (int) (lineSpacing * factor);
		background_addHorizontalL *= factor;
		background_addHorizontalR *= factor;
		background_addVerticalT *= factor;
		background_addVerticalB *= factor;
		remeasure();
	}

	public void rearrange(int photoWidth, int photoHeight, int oldPhotoWidth, int oldPhotoHeight) {
		// Zero sizes are skipped to avoid a division by zero. Example: x = 100 in a 500 wide
		// container becomes 200 when it grows to 1000.
		if (photoHeight != 0 && photoWidth != 0 && oldPhotoWidth != 0 && oldPhotoHeight != 0) {
			/* keep the relative position in the resized container */
			setX(getX() / (float) oldPhotoWidth * photoWidth);
			setY(getY() / (float) oldPhotoHeight * photoHeight);
		}
	}

	/**
	 * temporarily disable perspective or 2/3d rotations (the non selected will remain as is)
	 */
	public void tempDisableRotations(boolean disableRotations, boolean disable3DRotations, boolean disablePerspectivities) {
		tempDisablePerspective = disablePerspectivities;
		tempDisableRot = disableRotations;
		tempDisable3DRots = disable3DRotations;
		if (disableRotations) {
			// Re-applies the stored angle, which now sets the view rotation to 0.
			rotateText(angle);
		}
		invalidate();
	}

	public void restoreRotations() {
		tempDisable3DRots = false;
		tempDisablePerspective = false;
		// Only a text whose rotation was zeroed needs its view rotation restored.
		if (tempDisableRot) {
			tempDisableRot = false;
			rotateText(angle);
		}
		invalidate();
	}

	// ################################## selection, hide, lock ####################################

	@Override
	public boolean isSelected() {
		return isSelected;
	}

	public void toggleSelect(boolean b) {
		if (isSelected != b) {
			isSelected = b;
			if (layersListener != null) {
				layersListener.selectionChanged(isSelected);
			}
			// The selection frame and handles are drawn in onDraw, so the view is laid out and
			// drawn again.
			requestLayout();
			invalidate();
		}
	}

	public void selectMe() {
		// isSelected is not changed here; only toggleSelect changes it.
		if (SelectListener != null && !isSelected) {
			SelectListener.onEvent_SelectText(assigned_id);
		}
	}

	/*hide text without impacting properties*/
	public void hideTemp() {
		if (!hidden) {
			setHidden(true);
			tmpHidden = true;
		}
	}

	/*unhide a text hidden by hideTemp*/
	public void unhideTemp() {
		if (tmpHidden) {
			setHidden(false);
			tmpHidden = false;
		}
	}

	public void setHidden(boolean hidden) {
		// A hidden text still takes touches while it is selected, so it can be moved back.
		if (this.hidden != hidden) {
			this.hidden = hidden;
			invalidate();
		}
	}

	public void setLocked(boolean locked) {
		if (this.locked != locked) {
			this.locked = locked;
			invalidate();
		}
	}

	public boolean isHidden() {
		return hidden;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setRenderMode(boolean renderMode, float renderScaleF) {
		this.renderMode = renderMode;
		this.renderScaleF = renderScaleF;
		// The texture is decoded again at the new scale.
		textureBmp = null;
		fullRedraw();
	}

	public float getRenderScaleF() {
		return renderMode ? renderScaleF : 1f;
	}

	// ################################## touch ####################################################

	public float getBigRadius() {
		float maxReferenceDim = Math.max(textWidth, textHeight);
		// Large boxes get the full handle radius; smaller ones 0.3 of their longer side: a box 30
		// tall and 20 wide with a radius of 20 gets 9.
		return maxReferenceDim > 2f * bigBallRadius ? bigBallRadius : 0.3f * maxReferenceDim;
	}

	private void updateHandlePos() {
		resizor.set(textWidth, textHeight);
		// The rotate handle sits just outside the bottom-left corner, 0.3 of a radius out on each
		// axis.
		rotator.set(-getBigRadius() * 0.3f, textHeight + getBigRadius() * 0.3f);
	}

	/**
	 * Same gestures as a shape: a drag on the body moves, the corner handle changes the text size,
	 * the rotate handle turns it. A second tap on a selected text asks for the editor.
	 */
	@Override
	public boolean OnCustomTouchEvent(CustomMotionEvent customMotionEvent) {
		// Returning false lets the touch reach the components below.
		if (locked || (isHidden() && !isSelected)) {
			return false;
		}
		// Raw coordinates measure the moves and are independent of the view's rotation; the
		// relative ones hit-test the handles.
		float rawX = customMotionEvent.getRawX(), rawY = customMotionEvent.getRawY(),
				touchX = customMotionEvent.getRelX(), touchY = customMotionEvent.getRelY();
		switch (customMotionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				updateHandlePos();
				previousX = rawX;
				previousY = rawY;
				oldPosX = getX();
				oldPosY = getY();
				oldTextSize = textSize;
				oldAngle = angle;
				float rad = getBigRadius();
				// Body test in the text's own coordinates.
				boolean inRegion = touchX <= textWidth && touchY <= textHeight && touchY >= 0 && touchX >= 0;
				// Order of tests: the resize handle at its own radius, then the body, then a wider
				// ring of twice the radius for resize and rotate, so a handle overlapping the body
				// wins only when touched closely.
				if (isSelected && commonFuncs.dist(touchX, touchY, resizor.x, resizor.y) <= rad) {
					dragID = 0;
				} else if (inRegion) {
					dragID = 4;
				} else if (isSelected && commonFuncs.dist(touchX, touchY, resizor.x, resizor.y) <= 2 * rad) {
					dragID = 0;
				} else if (isSelected && commonFuncs.dist(touchX, touchY, rotator.x, rotator.y) <= 2 * rad) {
					dragID = 5;
				} else {
					// touched nothing, go to the below components
					return false;
				}
				// The first touch on an unselected text selects it; a body touch on a selected
				// text within the double-tap timeout after a plain tap asks for the editor.
				if (SelectListener != null) {
					if (!isSelected) {
						SelectListener.onEvent_SelectText(assigned_id);
					} else if (dragID == 4 && lastTapUp > 0 && SystemClock.uptimeMillis() - lastTapUp <= ViewConfiguration.getDoubleTapTimeout()) {
						SelectListener.onEvent_doubleTapText();
					}
				}
				invalidate();
				break;
			}
			case MotionEvent.ACTION_MOVE:
				switch (dragID) {
					case 4: {
						// Screen pixels are divided by the zoom factor to get container units.
						float dX = (rawX - previousX) / MainActivity.helperClass.getZoomFactor();
						float dY = (rawY - previousY) / MainActivity.helperClass.getZoomFactor();
						previousX = rawX;
						previousY = rawY;
						setX(MainActivity.helperClass.snapPosX(getX() + dX, textWidth * 0.5f, true));
						setY(MainActivity.helperClass.snapPosY(getY() + dY, textHeight * 0.5f, true));
						break;
					}
					case 5: {
						// The angle swept from the rotate handle to the finger around the box
						// centre; steps under one degree are ignored.
						float rotationDegrees = commonFuncs.getAngleThreePoints(rotator.x, rotator.y,
								textWidth / 2f, textHeight / 2f, touchX, touchY);
						if (Math.abs(rotationDegrees) >= 1f) {
							rotateText(angle - rotationDegrees, true);
						}
						break;
					}
					case 0: {
						// The size follows the corner like a shape keeping its ratio; the rotated
						// centre stays in place.
						if (angle == 0) {
							// Snapping to guides is used only while the text is unrotated.
							touchX = MainActivity.helperClass.snapPosX(touchX + getX(), false) - getX();
							touchY = MainActivity.helperClass.snapPosY(touchY + getY(), false) - getY();
						}
						// The centre is placed before and after the size change, and the
						// difference is added to the position so the centre stays still.
						commonFuncs.rotateAroundFloat(0, 0, textWidth * 0.5f, textHeight * 0.5f, angle, tmpPointPre);
						// The smaller ratio keeps the proportions: a 200 x 100 box dragged to
						// (300, 120) gives min(1.5, 1.2) = 1.2. The touch is held at 1 or more so
						// the size never reaches zero.
						float factor = Math.min(Math.max(1f, touchX) / textWidth, Math.max(1f, touchY) / textHeight);
						setTextSize(textSize * factor);
						commonFuncs.rotateAroundFloat(0, 0, textWidth * 0.5f, textHeight * 0.5f, angle, tmpPointPost);
						setX(getX() + (tmpPointPre[0] - tmpPointPost[0]));
						setY(getY() + (tmpPointPre[1] - tmpPointPost[1]));
						if (resizeListener != null) {
							resizeListener.resized();
						}
						break;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				MainActivity.helperClass.motionActionUp();
				// Any difference from the touch-down state counts as a change.
				boolean changed = getX() != oldPosX || getY() != oldPosY || oldTextSize != textSize || oldAngle != angle;
				if (changed) {
					if (dragID == 5 && rotationListener != null) {
						rotationListener.rotated(angle);
					}
					if (SelectListener != null) {
						// The bundle holds the geometry from before the gesture.
						SelectListener.onEvent_TextGeometryChanged(geometryToBundle(oldPosX, oldPosY, oldTextSize, oldAngle), reference);
					}
				}
				// Only a body tap that changed nothing arms the double tap.
				lastTapUp = !changed && dragID == 4 ? SystemClock.uptimeMillis() : 0;
				dragID = -1;
				// Rebuilds the caches that were stretched during a resize.
				fullRedraw();
				break;
			}
		}
		return true;
	}

	// ################################## drawing ##################################################

	public void fullRedraw() {
		// need_redraw makes the next onDraw rebuild every cache.
		need_redraw = true;
		invalidate();
	}

	public void freezeFullRedraw() {
		// Until UnFreezeFullRedraw, layout and invalidate requests are dropped.
		frozen = true;
	}

	public void UnFreezeFullRedraw() {
		// The skipped layout and redraw are made up in one go.
		frozen = false;
		requestLayout();
		fullRedraw();
	}

	/**
	 * Renders the text into the fill and stroke caches (content coordinates with the margin, at
	 * the render scale), bends them, and builds the effect bitmaps from them.
	 */
	private void buildCaches() {
		// Cache sizes are the flat text plus the margin at the render scale: 300 x 60 with a
		// margin of 22 at scale 2 gives 688 x 208.
		float s = getRenderScaleF();
		int w = Math.max(1, (int) ((flatWidth + 2 * margin) * s));
		int h = Math.max(1, (int) ((flatHeight + 2 * margin) * s));
		bitmap_fill = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap_fill);
		// Scale first, then translate, so the drawing below is in container units.
		canvas.scale(s, s);
		canvas.translate(margin + inPaddingLeft, margin);
		Rect textRect = new Rect(0, 0, layout.getWidth(), layout.getHeight());
		textPaint.setStyle(Paint.Style.FILL);
		// Black is the base colour; FillColorSpan overrides it per range, or the gradient shader
		// covers the whole layout rect.
		textPaint.setColor(Color.BLACK);
		textPaint.setShader(fill_type == FILL_GRADIENT ? gradientFill.getShader(textRect) : null);
		// drawingFill is true only during this draw, so the colour spans leave the stroke pass
		// alone.
		drawingFill = true;
		layout.draw(canvas);
		drawingFill = false;
		textPaint.setShader(null);

		// The texture is decoded on first use.
		if (textureSrc.checkValid() && textureBmp == null) {
			loadTexture();
		}
		if (textureBmp != null && textureSrc.checkValid()) {
			// fill the text's alpha with the tiled texture
			BitmapShader bitmapShader = new BitmapShader(textureBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			Matrix matrix = new Matrix();
			// The texture is stretched to the flat text, or fitted keeping its ratio, then scaled
			// by the render scale and textureScale / 10 and tiled.
			float scaleX = flatWidth / textureBmp.getWidth();
			float scaleY = flatHeight / textureBmp.getHeight();
			if (!textureMaintainAspect) {
				matrix.preScale(scaleX, scaleY);
			} else {
				matrix.preScale(Math.min(scaleX, scaleY), Math.min(scaleX, scaleY));
			}
			matrix.postScale(s * textureScale / 10f, s * textureScale / 10f);
			bitmapShader.setLocalMatrix(matrix);
			Paint paintShader = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			paintShader.setShader(bitmapShader);
			// The extracted alpha is an ALPHA_8 bitmap, so drawing it paints the texture shader
			// only where the glyphs are.
			new Canvas(bitmap_fill).drawBitmap(bitmap_fill.extractAlpha(), 0, 0, paintShader);
		}

		bitmap_stroke = null;
		if (strokeEnabled) {
			// The stroke has its own bitmap of the same size, so both can be bent and masked the
			// same way.
			bitmap_stroke = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap_stroke);
			canvas.scale(s, s);
			canvas.translate(margin + inPaddingLeft, margin);
			textPaint.setStyle(Paint.Style.STROKE);
			textPaint.setStrokeJoin(Paint.Join.ROUND);
			// The stroke is centred on the glyph edges, so twice the radius leaves strokeRadius
			// outside them.
			textPaint.setStrokeWidth(strokeRadius * 2f);
			textPaint.setColor(strokeColor);
			textPaint.setShader(strokeFillType == FILL_GRADIENT ? strokeGradient.getShader(textRect) : null);
			layout.draw(canvas);
			textPaint.setShader(null);
			textPaint.setStyle(Paint.Style.FILL);
		}

		// Both bitmaps are bent after drawing flat; the bent copies replace them.
		if (meshVerts != null) {
			bitmap_fill = bend(bitmap_fill, s);
			bitmap_stroke = bitmap_stroke != null ? bend(bitmap_stroke, s) : null;
		}

		// The mask is applied after bending, in bent content coordinates.
		if (bezierMaskEnabled) {
			if (bezierMaskPath == null) recreateBezierMaskPath();
			if (bezierMaskPath != null && commonFuncs.isValidRect(bezierMaskRect)) {
				applyBezierMask(bitmap_fill, s);
				if (bitmap_stroke != null) applyBezierMask(bitmap_stroke, s);
			}
		}

		// Shadows follow the outer edge, so with a stroke they use stroke and fill together.
		Bitmap outline = bitmap_stroke != null ? union(bitmap_stroke, bitmap_fill) : bitmap_fill;
		// The shadow bitmap grows by the blur radius, rounded up, on each side: 10.2 gives 11.
		shadowPadding = (int) Math.ceil(outer_shadow_radius);
		bitmap_shadow = outerShadowEnabled
				? blurred(outline, outer_shadow_radius, shadowPadding, 0, outerGlowEnabled ? BlurMaskFilter.Blur.OUTER : BlurMaskFilter.Blur.NORMAL, s)
				: null;
		// The 3D shadow needs room for the blur and the diagonal stamps.
		shadow3dPadding = shadow_3d_radius + shadow_3d_expand;
		bitmap_shadow_3d = shadow_3d_enabled
				? blurred(outline, shadow_3d_radius, shadow3dPadding, shadow_3d_expand, BlurMaskFilter.Blur.NORMAL, s)
				: null;
		bitmap_inner_shadow = innerEnabled ? innerShadow(bitmap_fill, s) : null;
		// The emboss is the fill's own colours drawn through the emboss filter.
		bitmap_emboss = EmbossEnabled ? filled(bitmap_fill, embossFilter(false, s), new BitmapShader(bitmap_fill, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)) : null;
		bitmap_emboss_stroke = EmbossEnabled && embossIncludeStroke && bitmap_stroke != null
				? filled(bitmap_stroke, embossFilter(false, s), new BitmapShader(bitmap_stroke, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)) : null;
		bitmap_3d = null;
		if (threeDEnabled) {
			Shader depthShader;
			// Automatic depth colour reuses the fill; otherwise a gradient shader or the solid
			// depth colour is used.
			if (threeDDepthColorAutomatic) {
				depthShader = new BitmapShader(bitmap_fill, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			} else if (threeDDepthFillType == FILL_GRADIENT) {
				depthShader = threeDDepthGradientFill.getShader(new Rect(0, 0, bitmap_fill.getWidth(), bitmap_fill.getHeight()));
			} else {
				depthShader = null;
			}
			// With lighting off embossFilter returns null, so the depth is drawn unlit.
			bitmap_3d = depthShader == null ? solid(bitmap_fill, threeDDepthColorFill, embossFilter(true, s))
					: filled(bitmap_fill, embossFilter(true, s), depthShader);
		}
		need_redraw = false;
	}

	/* draws src through the arc mesh into a bitmap of the bent content size */
	private Bitmap bend(Bitmap src, float s) {
		// The output holds the bent content plus the margin at the render scale.
		Bitmap out = Bitmap.createBitmap(Math.max(1, (int) ((contentWidth + 2 * margin) * s)),
				Math.max(1, (int) ((contentHeight + 2 * margin) * s)), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.scale(s, s);
		// The mesh bounds start at -margin, so this places them at the bitmap edge.
		canvas.translate(margin, margin);
		// The mesh has MESH_W x MESH_H cells, which needs (MESH_W + 1) * (MESH_H + 1) vertex
		// pairs: 49 * 7 = 343.
		canvas.drawBitmapMesh(src, MESH_W, MESH_H, meshVerts, 0, null, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
		return out;
	}

	/* cuts the bezier paths (stored in container coordinates of bezierMaskRect) out of a cache */
	private void applyBezierMask(Bitmap cache, float s) {
		// Cache pixels are mapped back to container units, then from the content to the box, then
		// from the current box to the reference rect in which the paths were drawn.
		Canvas canvas = new Canvas(cache);
		canvas.scale(s, s);
		canvas.translate(margin - contentX, margin - contentY);
		// A reference rect 400 wide on a box now 200 wide scales the paths by 0.5.
		canvas.scale(textWidth / bezierMaskRect.width(), textHeight / bezierMaskRect.height());
		canvas.translate(-bezierMaskRect.left, -bezierMaskRect.top);
		Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		// In-mode clears the inside of each path; out-mode clears the inverse of all paths within
		// the reference rect.
		if (bezierMaskIn) {
			for (Path bezierPath : bezierMaskPath) {
				canvas.drawPath(bezierPath, clearPaint);
			}
		} else {
			canvas.drawPath(commonFuncs.invertPath(bezierMaskPath, bezierMaskRect.left, bezierMaskRect.top,
					bezierMaskRect.right, bezierMaskRect.bottom), clearPaint);
		}
	}

	private static Bitmap union(Bitmap a, Bitmap b) {
		// A copy of a with b drawn over it; neither input is changed.
		Bitmap out = a.copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(out).drawBitmap(b, 0, 0, null);
		return out;
	}

	/**
	 * The blurred alpha of src on a bitmap larger by pad on each side. With repeat > 0 the alpha
	 * is stamped at every offset 1..repeat down and right first (the 3D shadow).
	 */
	private static Bitmap blurred(Bitmap src, float radius, int pad, int repeat, BlurMaskFilter.Blur style, float s) {
		// The output is larger by pad at the render scale on each side: pad 11 at scale 2 adds 44
		// to each dimension.
		Bitmap out = Bitmap.createBitmap(src.getWidth() + (int) (2 * pad * s), src.getHeight() + (int) (2 * pad * s), Bitmap.Config.ARGB_8888);
		Bitmap alpha = src.extractAlpha();
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// BlurMaskFilter needs a radius above 0, hence 0.1; with radius 0 and NORMAL there is no
		// filter and the shadow is hard.
		if (radius > 0 || style != BlurMaskFilter.Blur.NORMAL) {
			paint.setMaskFilter(new BlurMaskFilter(Math.max(0.1f, radius * s), style));
		}
		// repeat 0 draws once at offset pad; repeat 3 draws the stamps at pad + 1, pad + 2 and pad
		// + 3.
		for (int i = repeat > 0 ? 1 : 0; i <= repeat; i++) {
			canvas.drawBitmap(alpha, (pad + i) * s, (pad + i) * s, paint);
		}
		return out;
	}

	/* the alpha of src filled with the shader through the mask filter */
	private static Bitmap filled(Bitmap src, MaskFilter filter, Shader shader) {
		// The alpha-only source draws the shader through the mask filter; a null filter draws it
		// plain.
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setMaskFilter(filter);
		paint.setShader(shader);
		new Canvas(out).drawBitmap(src.extractAlpha(), 0, 0, paint);
		return out;
	}

	/**
	 * As filled, with a single colour in place of a shader.
	 */
	private static Bitmap solid(Bitmap src, int color, MaskFilter filter) {
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setMaskFilter(filter);
		paint.setColor(color);
		new Canvas(out).drawBitmap(src.extractAlpha(), 0, 0, paint);
		return out;
	}

	/**
	 * The emboss of the glyphs, or the lighting of the 3D depth, with the parameters a shape uses.
	 */
	private MaskFilter embossFilter(boolean threeD, float s) {
		double radianAngle = Math.toRadians(EmbossLightAngle);
		// Light direction from the angle: 90 degrees with intensity 80 gives about (0, 1, 0.8).
		float[] direction = {(float) -Math.cos(radianAngle), (float) Math.sin(radianAngle),
				(threeD ? threeDLightingIntensity : EmbossIntensity) / 100f};
		if (threeD) {
			// Ambient is 1 - shadow / 100 (10 gives 0.9); hardness times 0.06 is the specular
			// value (80 gives 4.8); the blur is fixed at 10.
			return threeDLightingEnabled ? new EmbossMaskFilter(direction, (100 - threeDLightingShadow) / 100f,
					threeDLightingSpecularHardness * 6f / 100f, 10) : null;
		}
		// Hardness 20 gives a specular of 1.2; a bevel of 40 at scale 1 gives a blur of 10.
		return new EmbossMaskFilter(direction, EmbossAmbient / 100f, EmbossHardness * 6f / 100f,
				Math.min(100f, EmbossBevel * s * 25f / 100f));
	}

	/**
	 * Darkness outside the offset, blurred glyphs, kept only inside the glyphs: a shadow along the
	 * inner edge opposite the offset. The colour is applied when drawn.
	 */
	private Bitmap innerShadow(Bitmap src, float s) {
		Bitmap alpha = src.extractAlpha();
		Bitmap outside = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(outside);
		// Start from a solid black sheet.
		canvas.drawColor(Color.BLACK);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setMaskFilter(new BlurMaskFilter(Math.max(0.1f, innerRadius * s), BlurMaskFilter.Blur.NORMAL));
		// Cutting out the blurred glyphs, shifted by the offset, leaves darkness outside the
		// shifted glyph edges.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(alpha, innerDx * s, innerDy * s, paint);
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(out);
		canvas.drawBitmap(alpha, 0, 0, new Paint());
		paint = new Paint();
		// DST_IN keeps that darkness only inside the unshifted glyphs.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(outside, 0, 0, paint);
		return out;
	}

	private int clipAngle(int angle) {
		// Example with 3D on and a perspective view: 120 gives 80. The oblique view and the
		// temporary disable give 0.
		if (tempDisable3DRots) return 0;
		if (!threeDEnabled) return angle;
		if (threeDViewType == 3) return 0;
		return angle > 80 ? 80 : angle < -80 ? -80 : angle;
	}

	private void applyCamera(Canvas canvas, Camera camera) {
		camera.getMatrix(mMatrix);
		// The camera turns about the box centre, not the top-left corner.
		mMatrix.preTranslate(-textWidth / 2f, -textHeight / 2f);
		mMatrix.postTranslate(textWidth / 2f, textHeight / 2f);
		canvas.concat(mMatrix);
	}

	private Paint effectPaint(int color, boolean shadow) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// SRC_ATOP replaces every pixel's colour with the RGB while keeping the bitmap's alpha;
		// the colour's own alpha becomes the paint alpha.
		paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_ATOP));
		paint.setAlpha(Color.alpha(color));
		// Shadows take the text opacity only when textOpacityShadowInclude is set.
		if (!shadow || textOpacityShadowInclude) applyAlphaToPaint(paint);
		return paint;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Handles follow the current box size.
		updateHandlePos();
		canvas.save();
		// The perspective maps the box corners to the stored fractions of the box.
		if (perspectiveEnabled && !tempDisablePerspective) {
			Matrix matrix = new Matrix();
			float[] src = {0, 0, textWidth, 0, textWidth, textHeight, 0, textHeight};
			float[] dst = {perspectivePoint1.x * textWidth, perspectivePoint1.y * textHeight,
					perspectivePoint2.x * textWidth, perspectivePoint2.y * textHeight,
					perspectivePoint3.x * textWidth, perspectivePoint3.y * textHeight,
					perspectivePoint4.x * textWidth, perspectivePoint4.y * textHeight};
			matrix.setPolyToPoly(src, 0, dst, 0, 4);
			canvas.concat(matrix);
		}
		// Rotations are applied about the box centre on top of the perspective.
		Camera camera = new Camera();
		camera.rotateY(clipAngle(RotationY));
		camera.rotateX(clipAngle(RotationX));
		applyCamera(canvas, camera);

		// The caches are not rebuilt during a resize; the old ones are stretched until the drag ends.
		if (need_redraw && (dragID != 0 || bitmap_fill == null)) {
			buildCaches();
		}
		if (!hidden) {
			// The background fills the whole box under every other layer.
			if (background_enabled) {
				Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				if (background_usedType == FILL_GRADIENT) {
					bgPaint.setShader(background_usedGradient.getShader(new Rect(0, 0, (int) textWidth, (int) textHeight)));
				} else {
					bgPaint.setColor(background_color);
				}
				applyAlphaToPaint(bgPaint);
				canvas.drawRoundRect(new RectF(0, 0, textWidth, textHeight), background_border_radius, background_border_radius, bgPaint);
			}
			// From here on, coordinates are content coordinates.
			canvas.translate(contentX, contentY);
			// Caches at any render scale are drawn back into the content rect plus the margin.
			RectF cacheRect = new RectF(-margin, -margin, contentWidth + margin, contentHeight + margin);

			if (reflectionEnabled) {
				canvas.save();
				// Translating by 2 * contentHeight + dy and flipping places the mirror of [0, h]
				// at [h + dy, 2h + dy], so it starts dy below the content.
				canvas.translate(0, 2 * contentHeight + reflection_dy);
				canvas.scale(1f, -1f);
				Paint reflectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				// The reflection alpha is 90 / 255 at full opacity, scaled by textOpacity.
				reflectionPaint.setAlpha((int) (textOpacity / 100f * 90f));
				if (bitmap_stroke != null) canvas.drawBitmap(bitmap_stroke, null, cacheRect, reflectionPaint);
				canvas.drawBitmap(bitmap_fill, null, cacheRect, reflectionPaint);
				canvas.restore();
			}
			if (bitmap_shadow_3d != null) {
				// Transparency percent to alpha: 50 gives 127.
				int transparentColor = Color.argb((int) (shadow_3d_transparency / 100f * 255f), Color.red(shadow_3d_color), Color.green(shadow_3d_color), Color.blue(shadow_3d_color));
				// The shadow bitmap is larger by shadow3dPadding, so its rect is widened by the
				// same amount.
				canvas.drawBitmap(bitmap_shadow_3d, null, new RectF(cacheRect.left - shadow3dPadding, cacheRect.top - shadow3dPadding,
						cacheRect.right + shadow3dPadding, cacheRect.bottom + shadow3dPadding), effectPaint(transparentColor, true));
			}
			if (bitmap_shadow != null) {
				// A glow is centred; only a shadow takes the offset.
				float dx = outerGlowEnabled ? 0 : outer_shadow_dx, dy = outerGlowEnabled ? 0 : outer_shadow_dy;
				canvas.drawBitmap(bitmap_shadow, null, new RectF(cacheRect.left - shadowPadding + dx, cacheRect.top - shadowPadding + dy,
						cacheRect.right + shadowPadding + dx, cacheRect.bottom + shadowPadding + dy), effectPaint(outerShadowColor, true));
			}
			if (threeDEnabled && bitmap_3d != null) {
				drawDepth(canvas, cacheRect);
			}
			// The stroke goes under the fill, each as its embossed version when one exists.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
			applyAlphaToPaint(paint);
			if (bitmap_stroke != null) {
				canvas.drawBitmap(bitmap_emboss_stroke != null ? bitmap_emboss_stroke : bitmap_stroke, null, cacheRect, paint);
			}
			canvas.drawBitmap(bitmap_emboss != null ? bitmap_emboss : bitmap_fill, null, cacheRect, paint);
			if (bitmap_inner_shadow != null) {
				canvas.drawBitmap(bitmap_inner_shadow, null, cacheRect, effectPaint(innerColor, false));
			}
		}
		canvas.restore();
		// The frame is drawn after the restore, outside the perspective and camera transforms.
		if (isSelected && !renderMode && !hidden) {
			canvas.drawRect(0, 0, textWidth, textHeight, paintSelectedBorder);
			canvas.drawRect(0, 0, textWidth, textHeight, paintSelected);
			drawHandles(canvas);
		}
	}

	/**
	 * The 3D depth: darkened copies from the back to the text, along the camera's depth
	 * (perspective view) or along the oblique angle.
	 */
	private void drawDepth(Canvas canvas, RectF cacheRect) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		applyAlphaToPaint(paint);
		// Depth copies are darkened by up to 220 / 255: a darken of 30 gives alpha 66.
		paint.setColorFilter(new PorterDuffColorFilter(Color.argb((int) (threeDDepthDarken / 100f * 220f), 0, 0, 0), PorterDuff.Mode.SRC_ATOP));
		// Example: depth 25 dp at density 2 is 50 px; quality 2 gives a step of 0.5 and 100
		// copies.
		int depth = Math.max(1, commonFuncs.dpToPxInt(threeDDepth));
		float step = 1f / Math.max(threeDQuality, 1);
		int steps = (int) Math.ceil(depth / step);
		boolean withStroke = threeDStrokeInclude && bitmap_stroke != null;
		// Oblique: the canvas starts at the full offset and steps back toward the text, so the
		// last copy lies on the text.
		if (threeDViewType == 3) {
			float vx = depth * (float) Math.cos(Math.toRadians(threeDObliqueAngle));
			// y is negated so a positive angle points up: 45 degrees with a depth of 50 gives
			// about (35, -35).
			float vy = -depth * (float) Math.sin(Math.toRadians(threeDObliqueAngle));
			canvas.save();
			canvas.translate(vx, vy);
			for (int i = 0; i < steps; i++) {
				canvas.translate(-vx / steps, -vy / steps);
				if (withStroke) canvas.drawBitmap(bitmap_stroke, null, cacheRect, paint);
				canvas.drawBitmap(bitmap_3d, null, cacheRect, paint);
			}
			canvas.restore();
		} else {
			// Largest distance first, so nearer copies cover farther ones.
			for (int i = steps; i > 0; i--) {
				Camera depthCamera = new Camera();
				depthCamera.rotateY(clipAngle(RotationY));
				depthCamera.rotateX(clipAngle(RotationX));
				// Each copy is pushed i * step along the camera's z axis.
				depthCamera.translate(0, 0, i * step);
				canvas.save();
				// the front camera is already applied; the depth camera adds the distance
				camera3dOffset(canvas, depthCamera);
				if (withStroke) canvas.drawBitmap(bitmap_stroke, null, cacheRect, paint);
				canvas.drawBitmap(bitmap_3d, null, cacheRect, paint);
				canvas.restore();
			}
		}
	}

	/* applies the difference between a depth camera and the front camera around the centre */
	private void camera3dOffset(Canvas canvas, Camera depthCamera) {
		Camera front = new Camera();
		front.rotateY(clipAngle(RotationY));
		front.rotateX(clipAngle(RotationX));
		Matrix frontMatrix = new Matrix();
		front.getMatrix(frontMatrix);
		Matrix inverse = new Matrix();
		// The inverse of the front camera cancels the camera onDraw already applied, so only the
		// extra depth transform remains.
		frontMatrix.invert(inverse);
		Matrix depthMatrix = new Matrix();
		depthCamera.getMatrix(depthMatrix);
		inverse.preConcat(depthMatrix);
		// The centre is given in content coordinates because the canvas was translated by contentX
		// and contentY.
		float cx = textWidth / 2f - contentX, cy = textHeight / 2f - contentY;
		inverse.preTranslate(-cx, -cy);
		inverse.postTranslate(cx, cy);
		canvas.concat(inverse);
	}

	/**
	 * draw selection handles
	 */
	public void drawHandles(Canvas canvas) {
		float r = getBigRadius();
		canvas.drawCircle(resizor.x, resizor.y, r, paintHandlesBorder);
		canvas.drawCircle(resizor.x, resizor.y, r, dragID == 0 ? paintHandlesHighlight : paintHandles);
		RectF arc = new RectF(rotator.x - r, rotator.y - r, rotator.x + r, rotator.y + r);
		// A 120 degree arc from 75 degrees, drawn border first.
		canvas.drawArc(arc, 75f, 120f, false, paintHandleRotateBorder);
		canvas.drawArc(arc, 75f, 120f, false, paintHandleRotate);
	}

	@Override
	public void requestLayout() {
		// While frozen, layout requests are dropped; applyBundle relies on this so its setters
		// trigger one layout at the end.
		if (!frozen) {
			super.requestLayout();
		}
	}

	@Override
	public void invalidate() {
		if (!frozen) {
			super.invalidate();
		}
	}

	@Override
	public void invalidate(Rect dirty) {
		if (!frozen) {
			super.invalidate(dirty);
		}
	}

	@Override
	public void invalidate(int l, int t, int r, int b) {
		if (!frozen) {
			super.invalidate(l, t, r, b);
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

	// ################################## bundles ##################################################

	private Bundle geometryToBundle(float oldX, float oldY, float oldSize, int oldAngle) {
		Bundle bundle = new Bundle();
		// This flag marks a geometry-only bundle; applyBundle then restores only size, position
		// and rotation.
		bundle.putBoolean("8PDnq", true);
		bundle.putString("textReference", reference);
		bundle.putInt("textRotation", oldAngle);
		// The position is truncated to whole units.
		bundle.putInt("textX", (int) oldX);
		bundle.putInt("textY", (int) oldY);
		// The size is stored as a string so the float survives exactly.
		bundle.putString("textSize", String.valueOf(oldSize));
		// The container size lets applyBundle scale position and size to a resized container.
		bundle.putInt("textOldContainerWidth", MainActivity.helperClass.getContainerWidth());
		bundle.putInt("textOldContainerHeight", MainActivity.helperClass.getContainerHeight());
		return bundle;
	}

	private static ArrayList<String> spansToList(spansIntervals spans) {
		ArrayList<String> list = new ArrayList<>();
		for (interval i : spans.getIntervals()) {
			// Entries are "start,end,value", with a font path for fonts and the colour int
			// otherwise: black gives "0,5,-16777216".
			list.add(i.getStart() + "," + i.getEnd() + "," + (i.getFont() != null ? i.getFont().getPath() : String.valueOf(i.getColor())));
		}
		return list;
	}

	private spansIntervals spansFromList(ArrayList<String> list, boolean isFont) {
		spansIntervals spans = new spansIntervals();
		if (list == null) return spans;
		for (String entry : list) {
			// A limit of 3 keeps any comma in a font path inside the third part.
			String[] parts = entry.split(",", 3);
			int start = Integer.parseInt(parts[0]), end = Integer.parseInt(parts[1]);
			if (isFont) {
				// Each font is loaded again from its path; a failed load keeps the path with a
				// null typeface.
				spans.addInterval(new interval(start, end, new customTypeface(parts[2], loadFont(parts[2]))));
			} else {
				spans.addInterval(new interval(start, end, Integer.parseInt(parts[2])));
			}
		}
		return spans;
	}

	/* a font from the assets, else from a file; null keeps the default */
	private Typeface loadFont(String path) {
		try {
			// Assets are tried first, then the path as a file; failing both gives null.
			return Typeface.createFromAsset(getContext().getAssets(), path);
		} catch (RuntimeException e) {
			try {
				return Typeface.createFromFile(path);
			} catch (RuntimeException e2) {
				return null;
			}
		}
	}

	public Bundle saveToBundle() {
		Bundle bundle = geometryToBundle(getX(), getY(), textSize, angle);
		// Without the marker the bundle restores the whole text.
		bundle.remove("8PDnq");
		// Only user hiding is saved. A text hidden by hideTemp is saved as visible.
		bundle.putBoolean("objectHidden", hidden && !tmpHidden);
		bundle.putBoolean("objectLocked", locked);
		bundle.putString("textString", text);
		bundle.putInt("textAlign", textAlign);
		bundle.putBoolean("textJustify", justify);
		bundle.putInt("textInPaddingL", inPaddingLeft);
		bundle.putInt("textInPaddingR", inPaddingRight);
		bundle.putInt("textLetterSpacing", letterSpacing);
		bundle.putBoolean("textSpaceWords", spaceWords);
		bundle.putInt("textLineSpacing", lineSpacing);
		bundle.putInt("textCurve", curve);
		bundle.putInt("textFillType", fill_type);
		bundle.putStringArrayList("textColors", spansToList(colors));
		bundle.putString("textGradient", gradientFill.convertToStringV2());
		bundle.putStringArrayList("textBolds", spansToList(bolds));
		bundle.putStringArrayList("textItalics", spansToList(italics));
		bundle.putStringArrayList("textUnders", spansToList(unders));
		bundle.putStringArrayList("textFonts", spansToList(fonts));
		bundle.putInt("textOpacity", textOpacity);
		bundle.putBoolean("textOpacityShadowInclude", textOpacityShadowInclude);

		bundle.putBoolean("textBgEnabled", background_enabled);
		bundle.putInt("textBgType", background_usedType);
		bundle.putInt("textBgColor", background_color);
		bundle.putString("textBgGradient", background_usedGradient.convertToStringV2());
		// Floats are stored as strings and parsed back in applyBundle.
		bundle.putString("textBgL", String.valueOf(background_addHorizontalL));
		bundle.putString("textBgR", String.valueOf(background_addHorizontalR));
		bundle.putString("textBgT", String.valueOf(background_addVerticalT));
		bundle.putString("textBgB", String.valueOf(background_addVerticalB));
		bundle.putInt("textBgRadius", background_border_radius);

		bundle.putBoolean("textStrokeEnabled", strokeEnabled);
		bundle.putInt("textStrokeWidth", strokeRadius);
		bundle.putInt("textStrokeFillType", strokeFillType);
		bundle.putInt("textStrokeColor", strokeColor);
		bundle.putString("textStrokeGradient", strokeGradient.convertToStringV2());

		bundle.putBoolean("textShadowEnabled", outerShadowEnabled);
		bundle.putBoolean("textGlowEnabled", outerGlowEnabled);
		bundle.putString("textShadowRadius", String.valueOf(outer_shadow_radius));
		bundle.putInt("textShadowDx", outer_shadow_dx);
		bundle.putInt("textShadowDy", outer_shadow_dy);
		bundle.putInt("textShadowColor", outerShadowColor);

		bundle.putBoolean("textInnerEnabled", innerEnabled);
		bundle.putInt("textInnerRadius", innerRadius);
		bundle.putInt("textInnerDx", innerDx);
		bundle.putInt("textInnerDy", innerDy);
		bundle.putInt("textInnerColor", innerColor);

		bundle.putBoolean("textShadow3dEnabled", shadow_3d_enabled);
		bundle.putInt("textShadow3dColor", shadow_3d_color);
		bundle.putInt("textShadow3dTransparency", shadow_3d_transparency);
		bundle.putInt("textShadow3dRadius", shadow_3d_radius);
		bundle.putInt("textShadow3dExpand", shadow_3d_expand);

		bundle.putBoolean("textEmbossEnabled", EmbossEnabled);
		bundle.putInt("textEmbossLightAngle", EmbossLightAngle);
		bundle.putInt("textEmbossIntensity", EmbossIntensity);
		bundle.putInt("textEmbossAmbient", EmbossAmbient);
		bundle.putInt("textEmbossHardness", EmbossHardness);
		bundle.putInt("textEmbossBevel", EmbossBevel);
		bundle.putBoolean("textEmbossIncludeStroke", embossIncludeStroke);

		bundle.putBoolean("textThreeDEnabled", threeDEnabled);
		bundle.putInt("textThreeDViewType", threeDViewType);
		bundle.putInt("textThreeDDepth", threeDDepth);
		bundle.putInt("textThreeDDepthFillType", threeDDepthFillType);
		bundle.putInt("textThreeDDepthColorFill", threeDDepthColorFill);
		bundle.putString("textThreeDDepthGradientFill", threeDDepthGradientFill.convertToStringV2());
		bundle.putBoolean("textThreeDDepthColorAutomatic", threeDDepthColorAutomatic);
		bundle.putInt("textThreeDDepthDarken", threeDDepthDarken);
		bundle.putInt("textThreeDQuality", threeDQuality);
		bundle.putBoolean("textThreeDStokeInclude", threeDStrokeInclude);
		bundle.putInt("textThreeDObliqueAngle", threeDObliqueAngle);
		bundle.putBoolean("textThreeDLightingEnabled", threeDLightingEnabled);
		bundle.putInt("textThreeDLightingIntensity", threeDLightingIntensity);
		bundle.putInt("textThreeDLightingShadow", threeDLightingShadow);
		bundle.putInt("textThreeDLightingSpecularHardness", threeDLightingSpecularHardness);
		bundle.putInt("textRotationX", RotationX);
		bundle.putInt("textRotationY", RotationY);

		bundle.putBoolean("textPerspectiveEnabled", perspectiveEnabled);
		// The four perspective points are packed into two RectF as (x1, y1, x2, y2) and (x3, y3,
		// x4, y4).
		bundle.putStringArrayList("textPerspectivePoints", commonFuncs.rectFToArr(new RectF(perspectivePoint1.x, perspectivePoint1.y, perspectivePoint2.x, perspectivePoint2.y)));
		bundle.putStringArrayList("textPerspectivePoints2", commonFuncs.rectFToArr(new RectF(perspectivePoint3.x, perspectivePoint3.y, perspectivePoint4.x, perspectivePoint4.y)));

		bundle.putBoolean("sBmE43", bezierMaskEnabled);
		// Mask data is written only when the mask is on and has a bundle.
		if (bezierMaskEnabled && bezierMaskBundle != null) {
			bundle.putBoolean("sBmI9O", bezierMaskIn);
			bundle.putBundle("sBmD21", bezierMaskBundle);
		}

		bundle.putBoolean("textReflectionEnabled", reflectionEnabled);
		bundle.putInt("textReflectionDy", reflection_dy);

		// Texture source and crop go as nested bundles.
		bundle.putBundle("sDFkd3", textureSrc.toBundle());
		bundle.putBundle("J4lv1", CropInfo.makeBundle(texturePortion, textureInRot, false, textureFlipH, textureFlipV));
		bundle.putBoolean("5cAUm", textureMaintainAspect);
		bundle.putInt("M3XGT", textureScale);
		return bundle;
	}

	/**
	 * Restores a saveToBundle() state, or only the geometry from a bundle marked "8PDnq". Size and
	 * position follow the container's size change since the bundle was made. A paste keeps the
	 * current position and comes unhidden and unlocked.
	 */
	public void applyBundle(Bundle bundle, boolean paste) {
		// Everything below only stores values and marks the caches; the final remeasure and
		// unfreeze do the work once.
		freezeFullRedraw();
		int oldW = bundle.getInt("textOldContainerWidth"), oldH = bundle.getInt("textOldContainerHeight");
		// Missing sizes read as 0 and leave the factor at 1. Example: saved in a 1000 wide
		// container, now 500, gives 0.5.
		float factorX = oldW > 0 ? (float) MainActivity.helperClass.getContainerWidth() / oldW : 1f;
		float factorY = oldH > 0 ? (float) MainActivity.helperClass.getContainerHeight() / oldH : 1f;
		// The size follows the smaller factor so the text still fits after a non-uniform resize.
		textSize = Math.max(1f, Float.parseFloat(bundle.getString("textSize", String.valueOf(textSize))) * Math.min(factorX, factorY));
		// A paste keeps the current position.
		if (!paste) {
			setX(bundle.getInt("textX") * factorX);
			setY(bundle.getInt("textY") * factorY);
		}
		// Rotates without snapping or notifying the listener.
		rotateText(bundle.getInt("textRotation"));
		if (!bundle.getBoolean("8PDnq")) {
			// A pasted copy always comes visible and unlocked.
			hidden = !paste && bundle.getBoolean("objectHidden");
			locked = !paste && bundle.getBoolean("objectLocked");
			text = bundle.getString("textString", "");
			textAlign = bundle.getInt("textAlign", Gravity.CENTER);
			justify = bundle.getBoolean("textJustify");
			inPaddingLeft = bundle.getInt("textInPaddingL");
			inPaddingRight = bundle.getInt("textInPaddingR");
			letterSpacing = bundle.getInt("textLetterSpacing");
			spaceWords = bundle.getBoolean("textSpaceWords");
			lineSpacing = bundle.getInt("textLineSpacing");
			curve = bundle.getInt("textCurve");
			fill_type = bundle.getInt("textFillType", FILL_COLOR);
			colors = spansFromList(bundle.getStringArrayList("textColors"), false);
			gradientFill = new GradientMaker.GradientFill(bundle.getString("textGradient"));
			bolds = spansFromList(bundle.getStringArrayList("textBolds"), false);
			italics = spansFromList(bundle.getStringArrayList("textItalics"), false);
			unders = spansFromList(bundle.getStringArrayList("textUnders"), false);
			fonts = spansFromList(bundle.getStringArrayList("textFonts"), true);
			// Setters called here only store values and mark need_redraw, because invalidate is
			// dropped while frozen.
			setTextOpacity(bundle.getInt("textOpacity", 100));
			setTextOpacityShadowInclude(bundle.getBoolean("textOpacityShadowInclude"));

			background_enabled = bundle.getBoolean("textBgEnabled");
			background_usedType = bundle.getInt("textBgType", FILL_COLOR);
			background_color = bundle.getInt("textBgColor", Color.WHITE);
			background_usedGradient = new GradientMaker.GradientFill(bundle.getString("textBgGradient"));
			background_addHorizontalL = Float.parseFloat(bundle.getString("textBgL", "0"));
			background_addHorizontalR = Float.parseFloat(bundle.getString("textBgR", "0"));
			background_addVerticalT = Float.parseFloat(bundle.getString("textBgT", "0"));
			background_addVerticalB = Float.parseFloat(bundle.getString("textBgB", "0"));
			background_border_radius = bundle.getInt("textBgRadius");

			strokeEnabled = bundle.getBoolean("textStrokeEnabled");
			strokeRadius = bundle.getInt("textStrokeWidth", strokeRadius);
			strokeFillType = bundle.getInt("textStrokeFillType", FILL_COLOR);
			strokeColor = bundle.getInt("textStrokeColor", strokeColor);
			strokeGradient = new GradientMaker.GradientFill(bundle.getString("textStrokeGradient"));

			// The radius falls back to the current one when the key is missing.
			setOuterShadow(bundle.getBoolean("textShadowEnabled"), bundle.getBoolean("textGlowEnabled"),
					Float.parseFloat(bundle.getString("textShadowRadius", String.valueOf(outer_shadow_radius))),
					bundle.getInt("textShadowDx"), bundle.getInt("textShadowDy"), bundle.getInt("textShadowColor", outerShadowColor));
			innerEnabled = bundle.getBoolean("textInnerEnabled");
			innerRadius = bundle.getInt("textInnerRadius", innerRadius);
			innerDx = bundle.getInt("textInnerDx");
			innerDy = bundle.getInt("textInnerDy");
			innerColor = bundle.getInt("textInnerColor", innerColor);

			shadow_3d_enabled = bundle.getBoolean("textShadow3dEnabled");
			shadow_3d_color = bundle.getInt("textShadow3dColor", shadow_3d_color);
			shadow_3d_transparency = bundle.getInt("textShadow3dTransparency", shadow_3d_transparency);
			shadow_3d_radius = bundle.getInt("textShadow3dRadius", shadow_3d_radius);
			shadow_3d_expand = bundle.getInt("textShadow3dExpand", shadow_3d_expand);

			setEmboss(bundle.getBoolean("textEmbossEnabled"), bundle.getInt("textEmbossLightAngle", EmbossLightAngle),
					bundle.getInt("textEmbossIntensity", EmbossIntensity), bundle.getInt("textEmbossAmbient", EmbossAmbient),
					bundle.getInt("textEmbossHardness", EmbossHardness), bundle.getInt("textEmbossBevel", EmbossBevel));
			embossIncludeStroke = bundle.getBoolean("textEmbossIncludeStroke", embossIncludeStroke);

			threeDEnabled = bundle.getBoolean("textThreeDEnabled");
			threeDViewType = bundle.getInt("textThreeDViewType", threeDViewType);
			// set3dDepth and set3dDepthColor store their values and mark the caches like the other
			// setters here.
			set3dDepth(bundle.getInt("textThreeDDepth", threeDDepth), bundle.getInt("textThreeDDepthDarken", threeDDepthDarken),
					bundle.getInt("textThreeDQuality", threeDQuality), bundle.getBoolean("textThreeDStokeInclude", threeDStrokeInclude));
			set3dDepthColor(bundle.getInt("textThreeDDepthFillType", threeDDepthFillType), bundle.getInt("textThreeDDepthColorFill", threeDDepthColorFill),
					new GradientMaker.GradientFill(bundle.getString("textThreeDDepthGradientFill")),
					bundle.getBoolean("textThreeDDepthColorAutomatic", threeDDepthColorAutomatic));
			threeDObliqueAngle = bundle.getInt("textThreeDObliqueAngle", threeDObliqueAngle);
			threeDLightingEnabled = bundle.getBoolean("textThreeDLightingEnabled", threeDLightingEnabled);
			threeDLightingIntensity = bundle.getInt("textThreeDLightingIntensity", threeDLightingIntensity);
			threeDLightingShadow = bundle.getInt("textThreeDLightingShadow", threeDLightingShadow);
			threeDLightingSpecularHardness = bundle.getInt("textThreeDLightingSpecularHardness", threeDLightingSpecularHardness);
			// Missing rotation keys read as 0.
			rotate3d(bundle.getInt("textRotationX"), bundle.getInt("textRotationY"));

			perspectiveEnabled = bundle.getBoolean("textPerspectiveEnabled");
			if (bundle.getStringArrayList("textPerspectivePoints") != null) {
				RectF p12 = commonFuncs.arrToRectF(bundle.getStringArrayList("textPerspectivePoints"));
				RectF p34 = commonFuncs.arrToRectF(bundle.getStringArrayList("textPerspectivePoints2"));
				setPerspectivePoints(new PointF(p12.left, p12.top), new PointF(p12.right, p12.bottom),
						new PointF(p34.left, p34.top), new PointF(p34.right, p34.bottom));
			}

			// Assigned directly; clearing the path makes the next draw rebuild it from the bundle.
			bezierMaskEnabled = bundle.getBoolean("sBmE43");
			bezierMaskIn = bundle.getBoolean("sBmI9O", true);
			bezierMaskBundle = bundle.getBundle("sBmD21");
			bezierMaskPath = null;

			setReflection(bundle.getBoolean("textReflectionEnabled"), bundle.getInt("textReflectionDy"));

			// setNewTextureSrc resets scale and aspect, so the saved values are restored after it.
			CropInfo cropInfo = new CropInfo(bundle.getBundle("J4lv1"));
			setNewTextureSrc(new ImageSource(bundle.getBundle("sDFkd3")), cropInfo.getRot(), cropInfo.getPortion(),
					cropInfo.isFlipH(), cropInfo.isFlipV());
			textureMaintainAspect = bundle.getBoolean("5cAUm");
			textureScale = bundle.getInt("M3XGT", 10);
			if (layersListener != null) {
				layersListener.textChanged();
			}
		}
		// The direct assignments above skip remeasure, so it runs once here before unfreezing.
		remeasure();
		// Makes up the layout and redraw that were dropped while frozen.
		UnFreezeFullRedraw();
	}

	/**
	 * Gets selection requests, the double tap and finished gestures with their old geometry.
	 */
	public interface OnSelectEventListener {
		void onEvent_SelectText(int id);

		void onEvent_doubleTapText();

		void onEvent_TextGeometryChanged(Bundle oldGeometry, String reference);
	}

	/**
	 * Gets text changes and selection changes.
	 */
	public interface OnTextNotifyLayers {
		void textChanged();

		void selectionChanged(boolean selected);
	}
}
