/*
 * Holds one entry of the font list, either a font or a section header, told apart by type. The
 * constructor leaves both position fields unset.
 */
package com.ixritec.imageartlab.font;

public class fontItem {
	public static final int ITEM = 0;
	public static final int SECTION = 1;

	public final String font_name;
	public final String font_path;
	public final String category_name;
	public final int type;
	public int listPosition;
	public int sectionPosition;
	public boolean deletable;

	public fontItem(int type, String category_name,  String font_name, String font_path, boolean deletable) {
		this.type = type;

		this.font_name = font_name;
		this.font_path = font_path;
		this.category_name = category_name;
		this.deletable = deletable;
	}

	@Override
	public String toString() {
		// Headers print a fixed marker instead of their category name, and fonts print their name.
		return type == SECTION ? ":\"" : font_name;
	}

}
