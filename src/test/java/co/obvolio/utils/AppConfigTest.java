/*
 * Each test feeds an account type to PermissionsTranslator and reads the rules from the AppConfig
 * singleton. The second test translates two types in a row, showing that the later call replaces
 * the earlier rules and that an unrecognised type is reported as standard.
 */
package co.obvolio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account-type rules PermissionsTranslator puts into AppConfig, as the menu and screens read them. */
@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {

    @Test
    public void juniorAccountsLoseActionsAndChargeByPreAuthorisation() {
        PermissionsTranslator.translatePermissions("oasis_junior");
        AppConfig config = AppConfig.getInstance();

        assertEquals("oasis_junior", config.getAccountType());
        assertTrue(config.hidden("capture"));
        assertTrue(config.hidden("dashboard"));
        // A forced option stays visible: newcharge.preauth is forced and not hidden.
        assertTrue(config.forced("newcharge.preauth"));
        assertFalse(config.hidden("newcharge.preauth"));
        assertFalse(config.hidden("charges"));
    }

    @Test
    public void anotherAccountTypeReplacesTheRulesOfThePreviousOne() {
        PermissionsTranslator.translatePermissions("oasis_junior");
        // Translating an unknown type right after junior checks that none of junior's hidden or
        // forced rules carry over.
        PermissionsTranslator.translatePermissions("unknown_type");
        AppConfig config = AppConfig.getInstance();

        assertEquals("standard", config.getAccountType());
        assertTrue(config.hidden("newcharge"));
        assertFalse(config.hidden("capture"));
        assertFalse(config.forced("newcharge.preauth"));
        assertFalse(config.blocked("accounts.add"));
    }
}
