/*
 * Draws a tiled noise texture over the whole view area. The texture is decoded from the app assets
 * once at construction and reused by every draw. Each onDraw first lays a translucent plain layer
 * over the view, then draws the texture repeated so that numberToRepeat tiles span the longer
 * side. The setters store a value and invalidate, so the next draw uses it.
 */
package com.ixritec.imageartlab.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class noise_bg extends View {

	/**
	 * Alpha of the textured layer, from 0 to 255; the plain layer gets 1.5 times this, so 50 gives
	 * 75.
	 */
	int effectAlpha = 50;
	int numberToRepeat = 7;
	
	public noise_bg(Context context) {
		super(context);
		init();
	}

	public noise_bg(
			Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	Bitmap originalRes;

	public void init() {	
		originalRes = getBitmapFromAsset(getContext(), "effects/noise.png");
	}

	public int getEffectAlpha() {
		return effectAlpha;
	}

	public void setEffectAlpha(int effectAlpha) {
		this.effectAlpha = effectAlpha;
		invalidate();
	}

	public int getNumberToRepeat() {
		return numberToRepeat;
	}

	public void setNumberToRepeat(int numberToRepeat) {
		this.numberToRepeat = numberToRepeat;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		Matrix matrix = canvas.getMatrix();
		float[] values = new float[9];
		matrix.getValues(values);
		float scaleX = Math.max(1, values[Matrix.MSCALE_X]);
		float scaleY = Math.max(1, values[Matrix.MSCALE_Y]);
		// Scale per tile, for example a 700x1000 view with 7 repeats and a 100 px texture:
		// 1000/7/100 ≈ 1.43, so each tile is about 143 px.
		float scale = Math.max(getWidth(), getHeight());
		scale = scale / numberToRepeat;
		scale = scale / originalRes.getWidth();
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		// The paint keeps its default black color, so this first layer darkens the view.
		paint.setAlpha((int)(effectAlpha * 1.5f));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
		
		BitmapShader shader = new BitmapShader(originalRes, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Matrix matrixS = new Matrix();
		matrixS.setScale(scale, scale);
		shader.setLocalMatrix(matrixS);
		paint.setShader(shader);	
		paint.setAlpha(effectAlpha);
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}

	private static Bitmap getBitmapFromAsset(Context context, String fileName) {
		Bitmap bitmap;
		InputStream istr;
		try {
			istr = context.getAssets().open(fileName);
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inDither = true;
			bitmap = BitmapFactory.decodeStream(istr);
			istr.close();
		} catch (IOException e) {
			return null;
		}
		return bitmap;
	}
}
