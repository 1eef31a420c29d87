/*
 * Supplies the pages of the font dialog's pager, keeping a context for tab titles and the text
 * widget that each font page it creates will apply fonts to.
 */
package com.ixritec.imageartlab.font;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.controls.widgets.textSelector;

public class FontDialogPagerAdapter extends FragmentPagerAdapter {
	private Context context;
	private final textSelector refToText;

	FontDialogPagerAdapter(FragmentManager fm, Context context, textSelector refToText) {
		super(fm);
		this.context = context;
		this.refToText = refToText;
	}

	@Override
	public Fragment getItem(int position) {
		// Every position gets a main font section page, whatever its index, and the pager asks
		// only for the one page that getCount allows.
		return fontFragment.newInstance(fontFragment.SECTION_FONTS, refToText);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case fontFragment.SECTION_FONTS:
				return context.getString(R.string.title_section1);
			// The recent section and any unknown position fall through to the recent-fonts title.
			case fontFragment.SECTION_RECENT:
			default:
				return context.getString(R.string.recent);
		}
	}

	@Override
	public int getCount() {
		return 1;
	}
}
