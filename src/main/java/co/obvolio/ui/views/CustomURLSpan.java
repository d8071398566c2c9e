package co.obvolio.ui.views;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * URLSpan that runs a Command instead of opening its URL.
 */
public class CustomURLSpan extends URLSpan {

    /**
     * What a tap on a link does.
     */
    public interface Command {
        void execute();
    }

    private final Command mCommand;

    public CustomURLSpan(String url, Command command) {
        super(url);
        mCommand = command;
    }

    @Override
    public void onClick(View widget) {
        // The URL is kept for getURL but never opened.
        mCommand.execute();
    }

    /**
     * Replaces every URLSpan of the text view (e.g. set by Linkify) with one that runs the command.
     */
    public static void clickifyTextView(TextView textView, Command command) {
        // The text is copied into a SpannableString so its spans can be swapped and the result set
        // back.
        SpannableString text = new SpannableString(textView.getText());
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            // The new span covers the same range. Exclusive flags keep text inserted at the edges
            // outside the link.
            text.setSpan(new CustomURLSpan(span.getURL(), command), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without LinkMovementMethod, taps would not reach the spans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
