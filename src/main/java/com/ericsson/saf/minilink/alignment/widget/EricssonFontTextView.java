/*
 * A TextView whose constructors all apply a bold style of a font loaded from the app's assets, so
 * any layout or code that creates it gets the same typeface without setting it.
 */
package com.ericsson.saf.minilink.alignment.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class EricssonFontTextView extends TextView {

    public EricssonFontTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        applyCustomFont(context);
    }

    public EricssonFontTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        applyCustomFont(context);
    }

    public EricssonFontTextView(Context context){
        super(context);
        applyCustomFont(context);
    }

    private void applyCustomFont(Context context){
        Typeface ericssonFont = Typeface.createFromAsset(context.getAssets(),
                "fonts/EricssonCapital.otf");
        // The font file is loaded again for each new view, then given a bold style before it is
        // set.
        setTypeface(Typeface.create(ericssonFont, Typeface.BOLD));
    }
}
