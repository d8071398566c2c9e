/*
 * Checks that AccessoryFactory turns the reader parameters used for card-reader charges (the
 * MIURA_MPI family over Bluetooth) into a communication module and an accessory of the expected
 * types. The module is created first and handed to createAccessory. The accessory then reports the
 * external-accessory connection type.
 */
package io.mpos.accessories.miura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.accessory.AccessoryFactory;
import io.mpos.comlinks.bluetooth.ExternalCommunicationModule;
import io.mpos.shared.communicationmodules.CommunicationModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the SDK alone, without the app's start-up
public class MiuraOverBluetoothTest {

    @Test
    public void readerParametersOfTheAppGiveAMiuraReaderOnTheBluetoothLink() {
        // the parameters the app's card-reader charge passes
        AccessoryParameters parameters = new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI).bluetooth().build();
        // One factory builds both the link and the accessory from the same parameters.
        AccessoryFactory factory = new AccessoryFactory(parameters);

        CommunicationModule link = factory.createCommunicationModule(RuntimeEnvironment.getApplication());
        Accessory accessory = factory.createAccessory(link);

        assertTrue(link instanceof ExternalCommunicationModule);
        assertTrue(accessory instanceof MiuraPaymentAccessory);
        assertEquals(AccessoryConnectionType.EXTERNAL_ACCESSORY, accessory.getConnectionType());
    }
}
