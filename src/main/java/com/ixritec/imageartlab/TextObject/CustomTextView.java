/*
 * One static check of the platform level, used to choose whether letter spacing is set on the
 * paint.
 */
package com.ixritec.imageartlab.TextObject;

import android.os.Build;

/**
 * Text drawing switches shared by the text layer and its panels.
 */
public class CustomTextView {

	/**
	 * Paint.setLetterSpacing exists from API 21. With it, the spacing is applied by the paint
	 * while measuring, so a text can follow the spacing slider live.
	 */
	public static boolean useNewLetterSpacing() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	}
}
