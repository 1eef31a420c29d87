/*
 * Pairs a font's file path with the Typeface loaded for it, exposing both through getters.
 */
package com.ixritec.imageartlab.font;

import android.graphics.Typeface;

public class customTypeface {
	Typeface typeface = Typeface.DEFAULT;
	String path = "";


	public customTypeface(String path, Typeface typeface) {
		this.path = path;
		this.typeface = typeface;
	}

	public String getPath() {
		return path;
	}

	public Typeface getTypeface() {
		return typeface;
	}
}
