/*
 * Declares a presenter that fills a given View with charge details and reports its card index.
 */
package co.obvolio.reskin.ui.charges;

import android.view.View;

public interface ChargeDetailsPresenter {
    public void present(View view);
    public int getCardIndex();
}
