/*
 * Builds a card that inflates its layout into itself and shows a quote in a text view, with
 * caller-supplied click and long-click handlers; setQuote replaces the text later.
 */
package com.ixritec.imageartlab.controls.widgets;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixritec.imageartlab.R;

public class quoteCard extends RelativeLayout {
    TextView quoteHolder;
    public quoteCard(Context context, String qText, View.OnClickListener onClick, View.OnLongClickListener onLong){
        super(context);
        // The layout must be inflated before findViewById, or quoteHolder would be null and the
        // setText calls would throw.
        View.inflate(getContext(), R.layout.quote_card,this);
        quoteHolder = findViewById(R.id.quoteText);
        quoteHolder.setText(qText);
        setOnClickListener(onClick);
        setOnLongClickListener(onLong);
    }
    public void setQuote(String nQuote){
        quoteHolder.setText(nQuote);
    }
}
