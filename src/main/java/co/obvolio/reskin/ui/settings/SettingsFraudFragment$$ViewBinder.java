/*
 * Binds SettingsFraudFragment's view fields to views looked up from the given source, then returns
 * an unbinder that clears them again. bind fills gridCountries and buttonAddCountry, and fills
 * radios as a list of seven radio buttons in a fixed order. InnerUnbinder holds on to the target
 * until unbind sets those three fields to null.
 */
package co.obvolio.reskin.ui.settings;

import android.view.View;
import android.widget.RadioButton;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import co.obvolio.R;
import co.obvolio.reskin.ui.views.ExpandableHeightGridView;

public class SettingsFraudFragment$$ViewBinder<T extends co.obvolio.reskin.ui.settings.SettingsFraudFragment> implements ViewBinder<T> {
    @Override public Unbinder bind(final Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = createUnbinder(target);
        View view;
        // Each lookup is a required one, so a layout without one of these ids makes binding fail
        // rather than leave the field null.
        view = finder.findRequiredView(source, R.id.gridCountries, "field 'gridCountries'");
        target.gridCountries = finder.castView(view, R.id.gridCountries, "field 'gridCountries'");
        view = finder.findRequiredView(source, R.id.buttonAddCountry, "field 'buttonAddCountry'");
        target.buttonAddCountry = view;
        // The order in this list sets the index order that SettingsFraudFragment walks when it
        // loads each radio's stored setting.
        target.radios = Utils.listOf(
            finder.<RadioButton>findRequiredView(source, R.id.radioNewChargeback, "field 'radios'"),
            finder.<RadioButton>findRequiredView(source, R.id.radioChargebackUpdated, "field 'radios'"),
            finder.<RadioButton>findRequiredView(source, R.id.radioChargebackCredit, "field 'radios'"),
            finder.<RadioButton>findRequiredView(source, R.id.radioChargebackReversal, "field 'radios'"),
            finder.<RadioButton>findRequiredView(source, R.id.radioChargebackWon, "field 'radios'"),
            finder.<RadioButton>findRequiredView(source, R.id.radioChargebackLost, "field 'radios'"),
            finder.<RadioButton>findRequiredView(source, R.id.radioFraudAlert, "field 'radios'"));
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  protected static class InnerUnbinder<T extends co.obvolio.reskin.ui.settings.SettingsFraudFragment> implements Unbinder {
    private T target;
    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Unbinding works only once. The fields are cleared, then the target reference is dropped, so
     * a second call throws IllegalStateException.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.gridCountries = null;
      target.buttonAddCountry = null;
      target.radios = null;
    }
  }
}
