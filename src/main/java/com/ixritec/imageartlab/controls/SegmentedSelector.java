/*
 * Custom segmented control that draws a row of equal-width segments inside a rounded outline; each
 * segment shows a drawable icon, an arrow head or a text label. The addItems overloads append
 * items, request a new layout and reset the selection to the first item. A press marks the segment
 * under the finger as hovered. The release selects it and notifies the OnSegmentedSelect listener
 * only if it lands on that same segment. The rectangles fullArea, aChoiceArea and anIconArea are
 * shared by layout, drawing and hit testing, and each of those steps repositions them before use.
 */
package com.ixritec.imageartlab.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.ShapeObject.ArrowPanel;
import com.ixritec.imageartlab.commonFuncs;

import java.util.ArrayList;

public class SegmentedSelector extends View {

    Paint pntStroke,pntText,pntFill,pntArrow;
    RectF fullArea,aChoiceArea;
    /**
     * Sizes are converted from dp once, when the view is constructed.
     */
    int radius = commonFuncs.dpToPxInt(4);
    RectF anIconArea = new RectF();
    int itemWidth = commonFuncs.dpToPxInt(24);
    int itemHeight = commonFuncs.dpToPxInt(24);
    int padding = commonFuncs.dpToPxInt(8);
    int additionalHorPadding = commonFuncs.dpToPxInt(8);
    int selectedColor = Color.BLACK;
    int unselectedColor = Color.parseColor("#f5f3f0");
    /**
     * hoverColor tints an unselected item while it is pressed. unselectedColor is the light tint
     * drawn over the filled selected segment.
     */
    int hoverColor = Color.parseColor("#9d9d9d");
    ArrayList<SegmentedItem> choices = new ArrayList<>();
    OnSegmentedSelect listener = null;
    /**
     * pressedItem is set from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; selectedItem is the
     * single item marked selected.
     */
    SegmentedItem pressedItem = null;
    SegmentedItem selectedItem = null;

    public SegmentedSelector(Context context){
        super(context);
        fullArea = new RectF();
        aChoiceArea  = new RectF();
        pntText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public SegmentedSelector(Context context, AttributeSet attrs){
        super(context, attrs);
        fullArea = new RectF();
        aChoiceArea  = new RectF();
        pntText = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        pntArrow = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public void setListener(OnSegmentedSelect listener) {
        this.listener = listener;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's measure specs. Each gap is padding plus additionalHorPadding
        // (16dp), with two outer gaps plus one between each pair of items. With 3 items the width
        // is 16*4 + 24*3 = 136dp and the height is 24 + 16 = 40dp. With no items the width is 16*2
        // + 24 = 56dp.
        setMeasuredDimension(
                (padding+additionalHorPadding)*(2+Math.max(choices.size()-1,0)) + itemWidth * Math.max(1,choices.size()),
                itemHeight + padding *2);
    }

    /**
     * pntFill copies pntStroke's colour and width and switches to a fill style, so the selected
     * segment matches the outline colour.
     */
    public void init(){
        pntStroke.setColor(ContextCompat.getColor(getContext(),R.color.main));
        pntStroke.setStyle(Paint.Style.STROKE);
        pntStroke.setStrokeWidth(commonFuncs.dpToPx(1));
        pntFill = new Paint(pntStroke);
        pntFill.setStyle(Paint.Style.FILL);
        pntText.setTextSize(commonFuncs.spToPx(14));
        pntText.setTextAlign(Paint.Align.CENTER);
        selectedColor = ContextCompat.getColor(getContext(),R.color.main);
    }

    public void updateAreas(){
        fullArea.set(0,0,getWidth(),getHeight());
        // Insets by the stroke width so the 1dp outline is not clipped at the view edges.
        fullArea.inset(pntStroke.getStrokeWidth(),pntStroke.getStrokeWidth());
        // Each segment gets an equal share of the inner width. Math.max avoids dividing by zero
        // when there are no items.
        aChoiceArea.set(fullArea.left,fullArea.top,fullArea.left+fullArea.width()/ Math.max(1,choices.size()),fullArea.bottom);
        // The icon box is a square of side itemWidth, centred on the first segment; onDraw shifts
        // it to each later segment.
        anIconArea.set(0,0,itemWidth,itemWidth);
        anIconArea.offset(aChoiceArea.centerX()-anIconArea.centerX(),aChoiceArea.centerY()-anIconArea.centerY());
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateAreas();
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawRoundRect(fullArea, radius,radius,pntStroke);
        // Resets the segment rectangle to the first slot, because getItemAtPos also moves it.
        aChoiceArea.offsetTo(fullArea.left,fullArea.top);
        anIconArea.offset(aChoiceArea.centerX()-anIconArea.centerX(),aChoiceArea.centerY()-anIconArea.centerY());
        for (int i=0;i<choices.size();i++){
            if (choices.get(i).isSelected()){
                // Rounds only the outer corners: the left ones on the first segment and the right
                // ones on the last.
                commonFuncs.drawRoundedRectCustom(aChoiceArea,radius,i==0,i==choices.size()-1,pntFill,canvas);
            }else{
                // Unselected segments draw a divider on their right edge, except the last one,
                // whose right edge is the outline.
                if (i!=choices.size()-1){
                    canvas.drawLine(aChoiceArea.right,aChoiceArea.top,aChoiceArea.right,aChoiceArea.bottom,pntStroke);
                }
            }
            SegmentedItem segmentedItem = choices.get(i);
            segmentedItem.drawIcon(canvas,anIconArea);
            aChoiceArea.offset(aChoiceArea.width(),0);
            anIconArea.offset(aChoiceArea.centerX()-anIconArea.centerX(),aChoiceArea.centerY()-anIconArea.centerY());
        }
    }

    /**
     * Walks aChoiceArea from the first slot and returns the first segment containing the point. It
     * returns null outside the inset outline, including the thin stroke band at the edges.
     */
    public SegmentedItem getItemAtPos(float x, float y){
        if (fullArea.contains(x,y)){
            aChoiceArea.offsetTo(fullArea.left,fullArea.top);
            for (int i=0;i<choices.size();i++){
                if (aChoiceArea.contains(x,y)){
                    return  choices.get(i);
                }
                aChoiceArea.offset(aChoiceArea.width(),0);
            }
        }
        return null;

    }


    /**
     * Selects and reports the item only when the release point hits the same item as the press.
     * Dragging off the item before release changes nothing.
     */
    private void actionClick(float x, float y){
        if (pressedItem!=null){
            SegmentedItem item = getItemAtPos(x,y);
            if (item== pressedItem){
                int index = choices.indexOf(pressedItem);
                setSelected(index);
                if (listener!=null)
                    listener.selected(index);
            }
        }
    }


    /**
     * The local variable shadows the field, so a press outside every segment leaves the field
     * untouched.
     */
    private void actionPress(float x,float y){
        SegmentedItem pressedItem = getItemAtPos(x,y);
        if (pressedItem!=null){
            playSoundEffect(SoundEffectConstants.CLICK);
            pressedItem.setHovered(true);
            this.pressedItem = pressedItem;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        int action = event.getActionMasked();
        switch (action){
            case MotionEvent.ACTION_DOWN:
                actionPress(x,y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL goes through the same path, so a cancel reported over the pressed
                // segment also selects it.
                actionClick(x,y);
                if (pressedItem!=null){
                    pressedItem.setHovered(false);
                }
                pressedItem=null;
                invalidate();
                break;
        }
        // Returns true for every event so the view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        return true;
    }

    public void addItems(int... resources){
        for (int resource: resources){
            choices.add(new SegmentedItem(resource));
        }
        // The measured width depends on the item count, so layout must run again. setSelected(0)
        // then moves the selection to the first item without calling the listener.
        requestLayout();
        setSelected(0);
    }

    public void addItems(String... items){
        for (String item: items){
            choices.add(new SegmentedItem(item));
        }
        requestLayout();
        setSelected(0);
    }

    public void addItems(ArrowPanel.ArrowHead... items){
        for (ArrowPanel.ArrowHead item: items){
            choices.add(new SegmentedItem(item));
        }
        requestLayout();
        setSelected(0);
    }



    /**
     * Clamps the index into range; with 3 items, 5 becomes 2 and -1 becomes 0. It does nothing
     * when there are no items and never notifies the listener.
     */
    public void setSelected(int index){
        if (choices.isEmpty()) return;
        selectedItem = choices.get(Math.min(choices.size()-1,Math.max(0,index)));
        for (SegmentedItem item: choices){
            item.setSelected(item==selectedItem);
        }
        invalidate();
    }

    /**
     * The index is not clamped. An item that holds no arrow head yields a new ArrowHead1.
     */
    public ArrowPanel.ArrowHead getArrowHeadFromId(int index){
        ArrowPanel.ArrowHead arrow = choices.get(index).arrowHead;
        return arrow==null?new ArrowPanel.ArrowHead1():arrow;
    }



    /**
     * Only one of the three content kinds is drawn, checked in order: drawable, then arrow head,
     * then text.
     */
    private class SegmentedItem{
        ArrowPanel.ArrowHead arrowHead = null;
        int iconRes;
        boolean hovered = false;
        public boolean isSelected(){
            return selected;
        }

        public void setSelected(boolean selected){
            this.selected = selected;
        }

        public boolean isHovered(){
            return hovered;
        }

        public void setHovered(boolean hovered){
            this.hovered = hovered;
        }

        public void drawIcon(Canvas canvas, RectF area){
            // A selected item uses the light unselectedColor so it stands out on the filled
            // segment. An unselected item uses hoverColor while pressed and the main colour
            // otherwise.
            int col = !selected?(hovered?hoverColor:selectedColor):unselectedColor;
            if (iconD!=null){
                iconD.setBounds((int)area.left,(int)area.top,(int)area.right,(int)area.bottom);
                iconD.setColorFilter(col, PorterDuff.Mode.SRC_ATOP);
                iconD.draw(canvas);
                // Clears the filter because the same Drawable may be reused wherever that resource
                // is used.
                iconD.setColorFilter(null);
            }else if (arrowHead!=null){
                pntArrow.setColor(col);
                arrowHead.draw(canvas,pntArrow,new PointF(area.centerX(),area.centerY()),area.width());
            }else if (text!=null){
                pntText.setColor(col);
                pntText.setTextSize(area.height()*0.8f);
                // Ascent is negative and descent positive, so shifting down by half their sum
                // centres the glyphs. For example, ascent -15 and descent 4 put the baseline 5.5
                // below the centre.
                float baseline = pntText.getFontMetrics().ascent + pntText.getFontMetrics().descent;
                canvas.drawText(text,area.centerX(),area.centerY()-0.5f*baseline,pntText);
            }
        }

        Drawable iconD = null;
        boolean selected = false;
        String text = null;


        SegmentedItem(int iconRes){
            this.iconRes = iconRes;
            try{
                // If loading fails, iconD stays null, and because text and arrowHead are also null
                // the segment draws no content.
                this.iconD = ContextCompat.getDrawable(getContext(),iconRes);
            }catch (Exception e){
                this.iconD = null;
            }
        }

        SegmentedItem(String text){
            iconRes = 0;
            this.iconD = null;
            this.text = text;
        }

        SegmentedItem(ArrowPanel.ArrowHead arrowHead){
            iconRes = 0;
            this.iconD = null;
            this.text = null;
            this.arrowHead = arrowHead;
        }

        public float getTextWidth(){
            return text==null?0:pntText.measureText(text);
        }

    }

    public interface OnSegmentedSelect{
        void selected(int which);
    }
}
