/*
 * Binds SettingsAlertsFragment's view fields from a source view. It fills buttonLedColor and the
 * radios list with the sound, vibrate and pulse buttons in that order. findRequiredView fails if
 * any of these ids is missing. The returned unbinder nulls both fields, and it may be used once
 * only.
 */
package co.obvolio.reskin.ui.settings;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import co.obvolio.R;

public class SettingsAlertsFragment$$ViewBinder<T extends SettingsAlertsFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = createUnbinder(target);
    View view;
    view = finder.findRequiredView(source, R.id.buttonLedColor, "field 'buttonLedColor'");
    target.buttonLedColor = finder.castView(view, R.id.buttonLedColor, "field 'buttonLedColor'");
    // List order follows the calls here, so index 0 is sound, 1 vibrate and 2 pulse.
    target.radios = Utils.listOf(
        finder.<RadioButton>findRequiredView(source, R.id.radioSound, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioVibrate, "field 'radios'"), 
        finder.<RadioButton>findRequiredView(source, R.id.radioPulse, "field 'radios'"));
    return unbinder;
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends SettingsAlertsFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override public final void unbind() {
      // A second unbind throws, because target is nulled after the first one.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }

    protected void unbind(T target) {
      target.buttonLedColor = null;
      target.radios = null;
    }
  }
}
