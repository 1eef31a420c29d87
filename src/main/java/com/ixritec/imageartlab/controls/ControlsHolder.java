/*
 * Fragment that hosts the editor's tabbed controls in a ViewPager with four pages: text, shapes,
 * background and effects, in that order. The list of four tab buttons uses the same order, so a
 * button's index is its page number and each page number maps back to a button for highlighting.
 * MainActivity reports selection changes through the inform methods, which refresh the matching
 * tab and jump to its page. When the user switches pages, the newly shown tab is refreshed from
 * the activity's textContainer.
 */
package com.ixritec.imageartlab.controls;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.ixritec.imageartlab.MainActivity;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.ShapeComponent;
import com.ixritec.imageartlab.textContainer;

import java.util.ArrayList;
import java.util.List;

public class ControlsHolder extends Fragment implements View.OnClickListener {
    public MainActivity callback;
    TabsAdapter pageAdapter;
    ViewPager pager;
    ImageView textButton;
    ImageView shapeButton;
    /**
     * Tint applied to the active tab button; unselectedColor tints the other three.
     */
    int selectedColor = Color.parseColor("#0079ff");
    int unselectedColor = Color.parseColor("#222222") ;
    ImageView bgButton;
    ImageView effectsButton;

    TextTab texttab;
    ShapesTab shapestab;
    ThemesTab themesTab;
    BgTab bgtab;

    /**
     * Holds the text, shape, background and effects buttons in pager-page order; indexOf and get
     * convert between buttons and pages.
     */
    ArrayList<ImageView> buttonArrayList;
    /**
     * Shows the text page and lets it switch between its selected and unselected panels. Any
     * exception from the tab or pager is printed and not rethrown.
     */
    public void informTextSelectionChanged(boolean selected){
        try{
            if (texttab!=null){
                texttab.togglePanels(selected);
                pager.setCurrentItem(0);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public Rect getTextStylesButtonRegion(){
        if (texttab!=null){
            return texttab.getTextStylesButtonRegion();
        }
        return null;
    }

    /**
     * Same as the text case, but it also passes shapeType so the shapes tab can show the edit
     * option for that kind of shape. It then moves to page 1.
     */
    public void informShapeSelectionChanged(boolean selected, int shapeType){
        try{
            if (shapestab!=null){
                shapestab.togglePanels(selected, shapeType);
                pager.setCurrentItem(1);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Page 2 is the background tab, per the order in getFragments.
     */
    public void informNothingClick(){
        pager.setCurrentItem(2);
    }

    public void informBgTypeChanged(boolean transparent){
        if (bgtab!=null){
            bgtab.toggleCropButton(transparent);
        }
    }

    /**
     * Returns the pager's current page index: 0 for text, 1 for shapes, 2 for background, 3 for
     * effects.
     */
    public int getTab(){
        return pager.getCurrentItem();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Requires an arguments bundle. currTab defaults to 0 and must be between 0 and 3, because
        // it also indexes buttonArrayList when the underline is set.
        int curTab = getArguments().getInt("currTab",0);
        View rootView = inflater.inflate(R.layout.fragment_controls_holder, container, false);
        // getFragments also fills the texttab, shapestab and bgtab fields, which the inform
        // methods rely on.
        pageAdapter = new TabsAdapter(getChildFragmentManager(), getFragments());
        pager = rootView.findViewById(R.id.viewpager);
        pager.setAdapter(pageAdapter);
        pager.setCurrentItem(curTab);
        textButton = rootView.findViewById(R.id.textTabButton);
        shapeButton = rootView.findViewById(R.id.shapeTabButton);
        bgButton = rootView.findViewById(R.id.bgTabButton);
        effectsButton = rootView.findViewById(R.id.effectsTabButton);
        buttonArrayList = new ArrayList<>();
        buttonArrayList.add(textButton);
        buttonArrayList.add(shapeButton);
        buttonArrayList.add(bgButton);
        buttonArrayList.add(effectsButton);
        initTabsLogic(rootView);
        underLineTab(buttonArrayList.get(curTab));
        return rootView;
    }

    private void initTabsLogic(View rootview){
        textButton.setOnClickListener(this);
        shapeButton.setOnClickListener(this);
        bgButton.setOnClickListener(this);
        effectsButton.setOnClickListener(this);
        // Only onPageSelected acts. It highlights the matching button and resyncs that tab, so a
        // tab that was off-screen during a selection change still shows the right panels.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                underLineTab(buttonArrayList.get(position));
                if (position == buttonArrayList.indexOf(shapeButton)){
                    if (shapestab!=null&&getSelectedShape()!=null&&getTextContainer()!=null){
                        // curr_id_shape and curr_id hold -1 when nothing is selected; any other
                        // value counts as a selection.
                        boolean isShapeSelected = getTextContainer().curr_id_shape!=-1;
                        shapestab.togglePanels(isShapeSelected, getSelectedShape().getShapeType());
                    }
                }else if (position == buttonArrayList.indexOf(textButton)){
                    if (texttab!=null&&getTextContainer()!=null){
                        texttab.togglePanels(getTextContainer().curr_id!=-1);
                    }
                }else if (position == buttonArrayList.indexOf(bgButton)){
                    if (bgtab!=null&&callback!=null){
                        // The background options are enabled only while the activity reports a
                        // bitmap background.
                        bgtab.toggleCropButton(callback.hasBitmapBg());
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Colours exactly one button with selectedColor, the one equal to selectedButton, and the rest
     * with unselectedColor.
     */
    public void underLineTab(ImageView selectedButton){
        textButton.setColorFilter(selectedButton.equals(textButton)?selectedColor:unselectedColor);
        shapeButton.setColorFilter(selectedButton.equals(shapeButton)?selectedColor:unselectedColor);
        bgButton.setColorFilter(selectedButton.equals(bgButton)?selectedColor:unselectedColor);
        effectsButton.setColorFilter(selectedButton.equals(effectsButton)?selectedColor:unselectedColor);
    }

    /**
     * The order added here fixes the page numbers used throughout the class.
     */
    private List<Fragment> getFragments(){
        List<Fragment> fragList = new ArrayList<Fragment>();
        texttab = new TextTab();
        shapestab = new ShapesTab();
        themesTab = new ThemesTab();
        bgtab = new BgTab();
        fragList.add(texttab);
        fragList.add(shapestab);
        fragList.add(bgtab);
        fragList.add(new EffectsTab());
        return fragList;
    }

    @Override
    public void onClick(View view) {
        // A click on the third button (bgButton) gives index 2 and opens the background page.
        pager.setCurrentItem(buttonArrayList.indexOf(view));
    }

    public void informPresetsChanged(){
        if (themesTab!=null)
            themesTab.updateCustomProjectsVisibility();
    }

    @Override
    public void onAttach (Activity activity) {
        // Stores the activity only if it is a MainActivity; otherwise callback stays null and
        // getSelectedShape and getTextContainer return null.
        this.callback = MainActivity.class.isAssignableFrom(activity.getClass())?(MainActivity)activity:null;
        super.onAttach(activity);
    }

    @Override
    public void onDetach () {
        this.callback = null;
        super.onDetach();
    }

    /**
     * Looks up the selected shape by using curr_id_shape as an index into the shapes list. It
     * returns null when detached or when curr_id_shape is -1.
     */
    public ShapeComponent getSelectedShape(){
        if (callback!=null&&callback.textContain.curr_id_shape!=-1){
            return callback.textContain.shapes.get(callback.textContain.curr_id_shape);
        }
        return null;
    }

    public textContainer getTextContainer(){
        return callback!=null?callback.textContain:null;
    }
}
