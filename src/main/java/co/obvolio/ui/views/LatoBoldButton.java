/*
 * Button that draws its text in the bundled Lato Bold font, loaded once and shared by all
 * instances.
 */
package co.obvolio.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button drawn in the Lato Bold font from the assets.
 */
public class LatoBoldButton extends Button {

    private static Typeface sTypeface;

    public LatoBoldButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor no font is loaded and the default typeface stays.
        if (!isInEditMode()) {
            if (sTypeface == null) {
                sTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/Lato-Bold.ttf");
            }
            setTypeface(sTypeface);
        }
    }
}
