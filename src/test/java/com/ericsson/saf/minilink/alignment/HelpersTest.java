/*
 * Robolectric tests of the font cache, the five-colour gradient helpers and the custom text view's
 * font. Fonts are compared by the measured width of one sample string. Native graphics mode makes
 * that measurement use real font data.
 */
package com.ericsson.saf.minilink.alignment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ericsson.saf.minilink.alignment.util.GradientFactory;
import com.ericsson.saf.minilink.alignment.util.TypefaceManager;
import com.ericsson.saf.minilink.alignment.widget.EricssonFontTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {

    private static final String SAMPLE = "MINI-LINK ALIGNMENT";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The width of SAMPLE in the given typeface. Tests treat widths equal within 0.01 as the same
     * font.
     */
    private static float width(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        return paint.measureText(SAMPLE);
    }

    @Test
    public void typefacesLoadFromAssetsOnceAndUnknownKeysFallBackToArial() {
        TypefaceManager manager = TypefaceManager.getInstance();
        // KEY_CAPITAL and CAPITAL return the same cached instance, and its width matches the
        // capital font loaded straight from assets.
        Typeface capital = manager.getTypeface(context, TypefaceManager.TypefaceDefinition.KEY_CAPITAL);
        assertNotNull(capital);
        assertSame(capital, manager.getTypeface(context, TypefaceManager.TypefaceDefinition.CAPITAL));
        assertEquals(width(Typeface.createFromAsset(context.getAssets(), "fonts/EricssonCapital.otf")), width(capital), 0.01f);

        // Key 42 yields the very instance that ARIAL yields.
        Typeface arial = manager.getTypeface(context, TypefaceManager.TypefaceDefinition.ARIAL);
        assertSame(arial, manager.getTypeface(context, 42));
    }

    @Test
    public void fullGradientSpreadsTheFiveColoursAndTheFactorySpansTheWidth() {
        int[] expected = {
                context.getColor(R.color.full_gradient_000), context.getColor(R.color.full_gradient_025),
                context.getColor(R.color.full_gradient_050), context.getColor(R.color.full_gradient_075),
                context.getColor(R.color.full_gradient_100)};
        LinearGradient gradient = GradientFactory.createFullGradient(context.getResources(), 0, 0, 100, 0, Shader.TileMode.CLAMP);
        // The colours are read from the shader's private field as long colours. Color.toArgb
        // converts them so they compare, in order, with the int resource colours.
        long[] colors = ReflectionHelpers.getField(gradient, "mColorLongs");
        int[] argb = new int[colors.length];
        for (int i = 0; i < colors.length; i++) {
            argb[i] = Color.toArgb(colors[i]);
        }
        assertArrayEquals(expected, argb);

        ShapeDrawable.ShaderFactory factory = GradientFactory.createFullGradientFactory(
                context.getResources(), GradientFactory.GradientMode.LEFT_TO_RIGHT);
        // LEFT_TO_RIGHT gives a horizontal gradient. For a 200 by 40 shape it runs from x 0 to x
        // 200 with end y 0, clamped at the ends.
        Shader resized = factory.resize(200, 40);
        assertEquals(0f, (float) ReflectionHelpers.getField(resized, "mX0"), 0f);
        assertEquals(200f, (float) ReflectionHelpers.getField(resized, "mX1"), 0f);
        assertEquals(0f, (float) ReflectionHelpers.getField(resized, "mY1"), 0f);
        assertEquals(Shader.TileMode.CLAMP, ReflectionHelpers.getField(resized, "mTileMode"));
    }

    @Test
    public void ericssonFontTextViewFromItsLayoutCarriesTheBoldCapitalFont() {
        // Inflated with no parent. The title must be the custom view and bold. It must be as wide
        // as the bold capital font but not as wide as the default bold font.
        View layout = LayoutInflater.from(context).inflate(R.layout.app_desc, null);
        TextView title = layout.findViewById(R.id.appdesctitle);
        assertTrue(title instanceof EricssonFontTextView);
        Typeface typeface = title.getTypeface();
        assertTrue(typeface.isBold());
        Typeface capital = Typeface.createFromAsset(context.getAssets(), "fonts/EricssonCapital.otf");
        assertEquals(width(Typeface.create(capital, Typeface.BOLD)), width(typeface), 0.01f);
        assertNotEquals(width(Typeface.DEFAULT_BOLD), width(typeface), 0.01f);
    }
}
