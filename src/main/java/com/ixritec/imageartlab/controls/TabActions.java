/*
 * Fixed integer codes for the direct buttons of the tool tabs, grouped in tens by what they act
 * on. Text codes start at 100, the selected object at 110, shapes and images at 120, multiple
 * selection at 130 and the background at 140. The codes are only compared against each other and
 * against panel ids. Each one must therefore stay unique and above the panel id range, and a new
 * code belongs next in its own group.
 */
package com.ixritec.imageartlab.controls;

/**
 * Action codes of the tool tabs' direct buttons (app:optionAction in fragment_*_tab), which
 * MainActivity.doActionFor(action, type) receives. The other buttons carry the option id of the
 * panel optionExpand builds for them, so these stay clear of those ids (-84..92). The type passed
 * with the code tells text, shape and background apart where one code serves several.
 */
public class TabActions {
    // text
    public static final int ADD_TEXT = 100;
    public static final int EDIT_TEXT = 101;
    public static final int QUOTES = 102;
    public static final int TEXT_STYLES = 103;
    public static final int SAVE_TEXT_STYLE = 104;
    public static final int FONT = 105;
    // the selected text or shape
    public static final int DUPLICATE = 110;
    public static final int DELETE = 111;
    public static final int TO_FRONT = 112;
    public static final int TO_BACK = 113;
    // shapes (the new drawing, arrow, shape and bezier buttons use their panel ids -30, -84, -60, -82)
    public static final int NEW_STICKER = 120;
    public static final int GALLERY_IMAGE = 121;
    public static final int RESELECT = 122;
    public static final int EDIT_ARROW = 123;
    public static final int EDIT_SHAPE = 124;
    public static final int EDIT_BEZIER = 125;
    public static final int CROP = 126;
    public static final int ERASE = 127;
    // multiple selection
    public static final int MERGE = 130;
    public static final int HIDE = 131;
    public static final int LOCK = 132;
    // background
    public static final int PHOTO_BG = 140;
    public static final int BLUR_BG = 142;
    public static final int RESIZE = 143;
    public static final int ROTATE = 144;
}
