/*
 * The constructor stacks a vertical layout: a hidden automatic toggle, a gradient toggle (only
 * when allowGradient is set), a solid swatch, and a gradient row of start swatch, end swatch and
 * type spinner. showMode makes exactly one of the solid swatch and the gradient row visible, going
 * by fillType. Every user edit runs through pick, then a field update, then notifyChange, which
 * passes fillType, color and gradient together. setParamsQuietly and setShowAutomatic hold quiet
 * true while they move the widgets, so notifyChange stays silent for any callback those moves set
 * off.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.ixritec.imageartlab.GradientMaker;
import com.ixritec.imageartlab.R;
import com.ixritec.imageartlab.colorPickerDialog;
import com.ixritec.imageartlab.commonFuncs;

/**
 * A fill picker for the option panels: a solid colour and, when allowed, a two-colour gradient,
 * plus an optional "automatic" switch. Each swatch opens colorPickerDialog. Every user change,
 * switching mode or automatic included, reports (type, colour, gradient); the last colour and the
 * last gradient are both kept, so both are always valid. setParamsQuietly reports nothing.
 */
public class unifiedColor_selector extends LinearLayout {
    public static final int TYPE_COLOR = 1;
    public static final int TYPE_GRADIENT = 2;

    public interface onColorChangeListener {
        void colorChanged(int type, int color, GradientMaker.GradientFill gradient);
    }

    /**
     * Holds TYPE_COLOR or TYPE_GRADIENT; showMode and the toggle test only for TYPE_GRADIENT, so
     * any other value shows the solid swatch.
     */
    int fillType;
    int color;
    /**
     * Never null after the constructor; setGradient and setParamsQuietly replace it whole and
     * never change it in place.
     */
    GradientMaker.GradientFill gradient;
    boolean automatic = false;
    /**
     * True only inside setParamsQuietly and setShowAutomatic; while it is set, notifyChange
     * reports nothing.
     */
    boolean quiet = false;
    onColorChangeListener listener = null;

    option_toggle gradientToggle = null;
    option_toggle automaticToggle;
    colorButton colorSwatch;
    LinearLayout gradientRow;
    colorButton startSwatch;
    colorButton endSwatch;
    Spinner gradientType;

    public unifiedColor_selector(Context ctx, boolean allowGradient, int fillType, int color, GradientMaker.GradientFill gradient) {
        super(ctx);
        setOrientation(VERTICAL);
        this.fillType = fillType;
        this.color = color;
        // A null gradient becomes a default GradientFill, so the swatch listeners and
        // getCurrGradient can read it without a null check.
        this.gradient = gradient != null ? gradient : new GradientMaker.GradientFill();

        automaticToggle = new option_toggle(ctx, false, (b, checked) -> {
            automatic = checked;
            notifyChange();
        });
        automaticToggle.setToggleLabel(ctx.getString(R.string.automatic));
        // Stays hidden until setShowAutomatic shows it.
        automaticToggle.setVisibility(GONE);
        addView(automaticToggle);

        // Without allowGradient, gradientToggle stays null, and setParamsQuietly checks for that
        // before moving it.
        if (allowGradient) {
            gradientToggle = new option_toggle(ctx, fillType == TYPE_GRADIENT, (b, checked) -> {
                // The field must be written through this: the constructor parameter fillType hides
                // it, and a lambda may not assign a parameter.
                this.fillType = checked ? TYPE_GRADIENT : TYPE_COLOR;
                showMode();
                notifyChange();
            });
            gradientToggle.setToggleLabel(ctx.getString(R.string.gradient));
            addView(gradientToggle);
        }

        LayoutParams swatchParams = new LayoutParams(commonFuncs.dpToPxInt(48), commonFuncs.dpToPxInt(40));
        colorSwatch = new colorButton(ctx, TYPE_COLOR, color, null, false);
        // this.color is read at click time, so the dialog opens on the last picked colour; the
        // bare name would give the constructor's first colour.
        colorSwatch.setOnClickListener(v -> pick(this.color, picked -> {
            this.color = picked;
            colorSwatch.setDisplayColor(picked);
            notifyChange();
        }));
        addView(colorSwatch, swatchParams);

        gradientRow = new LinearLayout(ctx);
        gradientRow.setOrientation(HORIZONTAL);
        startSwatch = new colorButton(ctx, TYPE_COLOR, this.gradient.getStartColor(), null, false);
        // Each pick builds a new GradientFill that keeps the type and the other colour, and
        // setGradient swaps it in whole.
        startSwatch.setOnClickListener(v -> pick(this.gradient.getStartColor(), picked -> setGradient(
                new GradientMaker.GradientFill(this.gradient.getType(), picked, this.gradient.getEndColor()))));
        endSwatch = new colorButton(ctx, TYPE_COLOR, this.gradient.getEndColor(), null, false);
        endSwatch.setOnClickListener(v -> pick(this.gradient.getEndColor(), picked -> setGradient(
                new GradientMaker.GradientFill(this.gradient.getType(), this.gradient.getStartColor(), picked))));
        gradientType = new Spinner(ctx);
        gradientType.setAdapter(ArrayAdapter.createFromResource(ctx, R.array.gradient_types, android.R.layout.simple_spinner_dropdown_item));
        // Any callback for this position finds it equal to the current type and reports nothing.
        gradientType.setSelection(typeIndex(this.gradient), false);
        gradientType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only a real change of type is reported. A selection made by code, here or in
                // setParamsQuietly, is set after gradient itself, so its callback finds the same
                // index. For example, a gradient of type 7 shows as position 0, and a callback for
                // 0 is then ignored.
                if (position != typeIndex(unifiedColor_selector.this.gradient))
                    setGradient(new GradientMaker.GradientFill(position, unifiedColor_selector.this.gradient.getStartColor(),
                            unifiedColor_selector.this.gradient.getEndColor()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // Copies of swatchParams give the gradient swatches the same 48 by 40 dp as the solid
        // swatch, with a separate params object for each child.
        gradientRow.addView(startSwatch, new LayoutParams(swatchParams));
        gradientRow.addView(endSwatch, new LayoutParams(swatchParams));
        gradientRow.addView(gradientType, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(gradientRow);
        // Runs last, once both colorSwatch and gradientRow exist, to show the side that matches
        // the starting fillType.
        showMode();
    }

    /**
     * Opens the picker on initial; onPicked receives the chosen colour and does the field update
     * and the report.
     */
    private void pick(int initial, colorPickerDialog.OnColorSelectedListener onPicked) {
        new colorPickerDialog(getContext(), initial, onPicked).show();
    }

    /**
     * Both gradient swatches are repainted from g before the report, so the display and the
     * listener agree.
     */
    private void setGradient(GradientMaker.GradientFill g) {
        gradient = g;
        startSwatch.setDisplayColor(g.getStartColor());
        endSwatch.setDisplayColor(g.getEndColor());
        notifyChange();
    }

    /**
     * The spinner lists types 0 to 3; GradientFill draws any other type as 0.
     */
    private static int typeIndex(GradientMaker.GradientFill g) {
        return g.getType() >= 0 && g.getType() <= 3 ? g.getType() : 0;
    }

    private void showMode() {
        colorSwatch.setVisibility(fillType == TYPE_GRADIENT ? GONE : VISIBLE);
        gradientRow.setVisibility(fillType == TYPE_GRADIENT ? VISIBLE : GONE);
    }

    /**
     * Sends all three values whatever changed, so a listener that switches mode already has the
     * other value.
     */
    private void notifyChange() {
        if (!quiet && listener != null)
            listener.colorChanged(fillType, color, gradient);
    }

    public void setOnColorChangeListener(onColorChangeListener l) {
        listener = l;
    }

    public int getCurrColor() {
        return color;
    }

    public int getFillType() {
        return fillType;
    }

    public GradientMaker.GradientFill getCurrGradient() {
        return gradient;
    }

    /**
     * Shows the given state without telling the listener.
     */
    public void setParamsQuietly(int type, int color, GradientMaker.GradientFill g) {
        // quiet is set before any widget moves.
        quiet = true;
        this.color = color;
        colorSwatch.setDisplayColor(color);
        if (g != null) {
            gradient = g;
            startSwatch.setDisplayColor(g.getStartColor());
            endSwatch.setDisplayColor(g.getEndColor());
            // The spinner moves after gradient is replaced, so its callback compares against the
            // new type and stays silent.
            gradientType.setSelection(typeIndex(g), false);
        }
        // fillType is set before the toggle moves, so any callback from the toggle writes the same
        // value back.
        fillType = type;
        if (gradientToggle != null)
            gradientToggle.toggle(type == TYPE_GRADIENT);
        showMode();
        quiet = false;
    }

    /**
     * Sets only the field; the switch is not moved and nothing is reported.
     */
    public void setIsAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /**
     * Shows or hides the automatic switch; its state starts as given, without a report.
     */
    public void setShowAutomatic(boolean show, boolean automaticState) {
        quiet = true;
        // The toggle is moved under quiet; automatic is then set directly, whatever the toggle's
        // callback did.
        automaticToggle.toggle(automaticState);
        automatic = automaticState;
        quiet = false;
        // Visibility is set after quiet is cleared, since changing it sends no report.
        automaticToggle.setVisibility(show ? VISIBLE : GONE);
    }

    public boolean isAutomatic() {
        return automatic;
    }
}
