/*
 * Callbacks fired by CardViewSeparator for row taps, customer rows and load-more cards.
 */
package co.obvolio.reskin.ui.views;

import android.view.View;

public interface CardViewSeparatorListener {
    void onItemClick(int i);
    void onLoadMoreClick(View view);
    void onItemClickObject(Object o);
}
