/*
 * Static helpers for Android presentation: tinting the status bar, detecting large screens,
 * spacing and restyling text spans, building action bar titles, swapping backgrounds without
 * losing padding, and styling pull-to-refresh views. The helpers share no state; each works
 * directly on the activity, view or text it is given, and the span helpers change a mutable input
 * in place.
 */
package co.obvolio.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import co.obvolio.R;
import co.obvolio.ui.views.TypefaceSpan;

import com.joanzapata.iconify.widget.IconButton;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class UIUtils {

    /**
     * On KitKat and later the window is made translucent under the status bar, and the tint
     * manager then paints a fully opaque dark blue bar behind it.
     */
    public static void tintStatusBar(FragmentActivity activity, Window window) {
        SystemBarTintManager tintManager = new SystemBarTintManager(activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams winParams = window.getAttributes();
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.setAttributes(winParams);
        }

        // Apply compatibility matching actionbar background
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarAlpha(1.0f);
        tintManager.setStatusBarTintResource(R.color.dark_blue_background);
    }

    public static boolean isTablet(Context context) {
        // Masks the size bits of screenLayout and compares them with LARGE, so both large and
        // extra-large screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Widens spacing by inserting a no-break space between each pair of characters and scaling
     * that space horizontally by p_Kerning. Null returns null. A SpannableStringBuilder input is
     * changed in place and returned.
     */
    public static Spannable applyKerning( final CharSequence p_Text, final float p_Kerning )
    {
        if ( p_Text == null )
        {
            return null;
        }

        // Can't do much with this
        if ( p_Text.length() < 2 )
        {
            return ( p_Text instanceof Spannable ? (Spannable) p_Text : new SpannableString( p_Text ) );
        }

        // Appending a character at a time can be slow. Use a SpannableStringBuilder for performance.
        final SpannableStringBuilder ssb = ( p_Text instanceof SpannableStringBuilder ? (SpannableStringBuilder) p_Text : new SpannableStringBuilder( p_Text ) );

        // Put a kerning span in between each of the characters.
        for ( int i = p_Text.length() - 1; i >= 1; i-- )
        {
            ssb.insert( i, "\u00A0" );
            ssb.setSpan( new ScaleXSpan( p_Kerning ), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE );
        }

        return ssb;
    }

    // Define the custom URLSpan
    private static class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String p_Url) {
            super(p_Url);
        }

        @Override
        public void updateDrawState(TextPaint p_DrawState) {
            // The parent applies link color and underline first; clearing the underline afterwards
            // keeps the color.
            super.updateDrawState(p_DrawState);
            p_DrawState.setUnderlineText(false);
        }
    }

    // Strip the <u></u> URLSpans from any strings
    public static Spannable removeUnderlines(Spannable p_Text) {
        // Each span is removed and replaced by one with the same URL over the same start and end,
        // so links and ranges survive while the text itself is modified and returned.
        URLSpan[] spans = p_Text.getSpans(0, p_Text.length(), URLSpan.class);

        for (URLSpan span : spans) {
            int start = p_Text.getSpanStart(span);
            int end = p_Text.getSpanEnd(span);
            p_Text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            p_Text.setSpan(span, start, end, 0);
        }
        return p_Text;
    }

    public static void setActionBarTypeface(Context context, ActionBar actionBar, CharSequence title) {
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(context, "fonts/Lato-Light.ttf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        actionBar.setTitle(s);
    }


    /**
     * Replaces the title with a centered custom view and returns its IconButton, which is hidden
     * unless isButton is set. Both layouts must contain fragmentTitle and buttonActionbar, since
     * the lookups below cast them without checks.
     */
    public static IconButton setActionBarTitleCentered(Context context, ActionBar actionBar,
                                                       CharSequence title, boolean isButton, boolean isMenu) {

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        if (isMenu) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }

        // The both-buttons layout is used only when isButton and isMenu are both true; every other
        // combination inflates the single layout, centered with wrap-content width.
        if (isButton && isMenu) {
            actionBar.setCustomView(R.layout.actionbar_layout_both_buttons);
        } else {
            actionBar.setCustomView(LayoutInflater.from(context).inflate(R.layout.actionbar_layout, null),
                    new ActionBar.LayoutParams(
                            ActionBar.LayoutParams.WRAP_CONTENT,
                            ActionBar.LayoutParams.MATCH_PARENT,
                            Gravity.CENTER
                    ));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fragment_title_color_background, context.getTheme()));
        } else {
            actionBar.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fragment_title_color_background));
        }

        View view = actionBar.getCustomView();
        TextView titleText = (TextView) view.findViewById(R.id.fragmentTitle);
        titleText.setText(title);

        IconButton button = (IconButton) view.findViewById(R.id.buttonActionbar);
        if (isButton) {
            button.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.GONE);
        }
        actionBar.show();
        return button;
    }

    // Sets the background while keeping the view's current padding
    public static void updateBackgroundResourceWithRetainedPadding(View aView, int resId) {
        // Padding is read before the background changes, because setting a background resource can
        // replace the view's padding with the drawable's own.
        int bottom = aView.getPaddingBottom();
        int top = aView.getPaddingTop();
        int right = aView.getPaddingRight();
        int left = aView.getPaddingLeft();

        aView.setBackgroundResource(resId);
        aView.setPadding(left, top, right, bottom);
    }


    public static void overrideActivityTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }


    public static void styleSwipeRefresh(SwipeRefreshLayout swipeRefresh, boolean secondary) {
        // Change style of refresh circle
        if(secondary) {
            swipeRefresh.setColorSchemeColors(Color.WHITE);
            swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.brand_darkblue);
        } else {
            swipeRefresh.setColorSchemeResources(R.color.brand_lightblue);
            swipeRefresh.setProgressBackgroundColorSchemeColor(Color.WHITE);
        }
        // Zero is OVER_SCROLL_ALWAYS for the overscroll mode and LARGE for the refresh circle
        // size.
        swipeRefresh.setOverScrollMode(0);
        swipeRefresh.setSize(0);
    }

}
