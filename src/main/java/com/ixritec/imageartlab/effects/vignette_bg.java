/*
 * Draws one rectangle over the whole view, filled with a radial gradient centred on it. The
 * setters store a value and call invalidate, so onDraw rebuilds the shader with the new value.
 */
package com.ixritec.imageartlab.effects;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Vignette overlay: clear in the middle, shading to the vignette colour towards the corners. On and
 * off is the view's visibility.
 */
public class vignette_bg extends View {

	int vignetteColor = Color.BLACK;
	/**
	 * An alpha from 0 to 255, used at the corners in place of the colour's own alpha.
	 */
	int vignetteAlpha = 150;
	Paint paint = new Paint();

	public vignette_bg(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getVignetteColor() {
		return vignetteColor;
	}

	public void setVignetteColor(int vignetteColor) {
		this.vignetteColor = vignetteColor;
		invalidate();
	}

	public int getVignetteColorAlpha() {
		return vignetteAlpha;
	}

	public void setVignetteAlpha(int vignetteAlpha) {
		this.vignetteAlpha = vignetteAlpha;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// A view that is not laid out yet would give radius 0, which RadialGradient rejects.
		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		// The shade starts halfway out and reaches the colour, at vignetteAlpha, in the corners.
		int edge = Color.argb(vignetteAlpha, Color.red(vignetteColor), Color.green(vignetteColor), Color.blue(vignetteColor));
		// Half the diagonal reaches the corners: a 400 by 300 view gives radius 250. The shader is
		// rebuilt on every draw, so it follows size changes.
		float radius = (float) Math.hypot(getWidth(), getHeight()) / 2f;
		paint.setShader(new RadialGradient(getWidth() / 2f, getHeight() / 2f, radius,
				new int[]{Color.TRANSPARENT, Color.TRANSPARENT, edge}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
		canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
	}
}
