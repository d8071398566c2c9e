package co.obvolio.ui.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;

/**
 * Span that draws its text in a font loaded from the assets, e.g. "fonts/Lato-Light.ttf". Loaded
 * fonts are cached per path.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Entries are never removed, so each path is loaded once for the life of the process.
     */
    private static final HashMap<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String assetFontPath) {
        // The lock makes spans built at the same time on several threads share one Typeface per
        // path.
        synchronized (sTypefaceCache) {
            Typeface typeface = sTypefaceCache.get(assetFontPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetFontPath);
                sTypefaceCache.put(assetFontPath, typeface);
            }
            mTypeface = typeface;
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Measuring with the same font as drawing keeps line widths matching the drawn text.
        apply(p);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        apply(tp);
    }

    private void apply(Paint paint) {
        paint.setTypeface(mTypeface);
        // Needed for the font's own glyph hinting to be used.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
