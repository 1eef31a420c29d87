/*
 * Shows a full-screen dialog that previews text with font spans and lets the user change them
 * through a tabbed font picker. The caller must call setInitParams before the activity is created,
 * or the dialog closes itself, and can register a result receiver with setInterface. onCreateView
 * inflates the layout and wires the buttons. onActivityCreated then loads the text and spans into
 * the textSelector and attaches a pager whose pages write font choices into that same widget. OK
 * reads the spans back from that widget.
 */
package com.ixritec.imageartlab.font;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.ixritec.imageartlab.GoogleTabStrip.SlidingTabLayout;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.controls.functions.spansIntervals;
import com.ixritec.imageartlab.controls.widgets.textSelector;

public class fontDialogFragment extends DialogFragment {
	private String previewText;
	private spansIntervals previewFonts;
	private ViewPager viewPager;
	private SlidingTabLayout titleStrip;
	private View view;
	public interface fontDialogInterface {
		void onOkButton(spansIntervals fontSpans);
	}
	fontDialogInterface callback = null;

	public fontDialogFragment() {}

	/**
	 * Only stores the values, and onActivityCreated loads them into the preview. They are not
	 * saved to the bundle, so a recreated dialog has neither and dismisses itself.
	 */
	public void setInitParams(String previewText, spansIntervals fonts){
		this.previewText = previewText;
		this.previewFonts = fonts;
	}

	@Override
	public void onStart(){
		super.onStart();
		// The window exists by onStart, so the size and flags are set here. Any exception is
		// swallowed and leaves the default size.
		try {
			getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}catch (Exception e){}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void setInterface(fontDialogInterface callback){
		this.callback = callback;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.view =  inflater.inflate(R.layout.font_dialog, container);
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		((textSelector)view.findViewById(R.id.textFont)).setParentTouchInterceptor(view.findViewById(R.id.textFontScroll));
		Button cancel = view.findViewById(R.id.font_dialog_cancel);
		Button ok = view.findViewById(R.id.font_dialog_ok);
		// Passes the spans the preview holds to the callback, if one is set, and closes the dialog
		// either way.
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(fontDialogFragment.this.callback != null)
					fontDialogFragment.this.callback.onOkButton(fontDialogFragment.this.getResultingFonts());
				fontDialogFragment.this.dismiss();
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fontDialogFragment.this.dismiss();
			}
		});

		return view;
	}

	public spansIntervals getResultingFonts(){
		// Reads the spans straight from the preview widget, so this needs the view from
		// onCreateView.
		return ((textSelector)view.findViewById(R.id.textFont)).getFontsIds();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Saves no state and skips the superclass call.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without text and spans there is nothing to preview, so the dialog closes before any view
		// is filled.
		if (previewFonts == null || previewText == null){
			dismiss();
			return;
		}

		viewPager = view.findViewById(R.id.fonts_pager);
		titleStrip = view.findViewById(R.id.fonts_titleStrip);
		((textSelector)view.findViewById(R.id.textFont)).setFonts(previewFonts);
		((textSelector)view.findViewById(R.id.textFont)).updateText(previewText);

		// The pages get the same textSelector as the preview, so a tapped font changes the
		// previewed text at once.
		viewPager.setAdapter(new FontDialogPagerAdapter(getChildFragmentManager(), getActivity().getApplicationContext(), view.findViewById(R.id.textFont)));
		titleStrip.setDistributeEvenly(true);
		titleStrip.setViewPager(viewPager);
	}

}
