/*
 * Reports the result of choosing an application on an accessory. Success carries the chosen
 * application and failure carries an error, and both also get the list that was offered.
 */
package io.mpos.shared.accessories.modules.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.paymentdetails.ApplicationInformation;

import java.util.List;

public interface InteractionSelectionListener {

	public void success(Accessory accessory, List<ApplicationInformation> applications, ApplicationInformation selectedApplication);

	public void failure(Accessory accessory, List<ApplicationInformation> applications, MposError mposError);

}
