/*
 * Draws a stripe texture tiled across the whole view. The texture is decoded from the app assets
 * once at construction and reused by each draw. onDraw scales the tile so that numberToRepeat
 * copies span the view width, applies the same scale vertically, and draws the result in one layer
 * at effectAlpha. The setters store a value and invalidate to trigger a redraw.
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

public class stripes_bg extends View {

	/**
	 * Alpha, from 0 to 255, of the single textured layer.
	 */
	int effectAlpha = 90;
	int numberToRepeat = 10;

	public stripes_bg(Context context) {
		super(context);
		init();
	}

	public stripes_bg(
			Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	Bitmap originalRes;

	public void init() {	
		originalRes = getBitmapFromAsset(getContext(), "effects/stripe.png");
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
		//We have to have scale-dependent on width as we are going to repeat texture
		float scale = getWidth();
		scale = scale / numberToRepeat;
		scale = scale / originalRes.getWidth();
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		
		paint.setAlpha(effectAlpha);
		// REPEAT on both axes lets the scaled tile fill a view of any size.
		BitmapShader shader = new BitmapShader(originalRes, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		Matrix matrixS = new Matrix();
		matrixS.setScale(scale, scale);
		shader.setLocalMatrix(matrixS);
		paint.setShader(shader);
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
