/*
 * Checks that PrivatePolicy.getText puts the app name, Sound Player, into the policy text, both
 * alone and possessive, and that the replaced name no longer appears anywhere.
 */
package com.melmelor.cheatsformk.utils.htmls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrivatePolicyTest {

    @Test
    public void getTextPutsTheAppNameInPlaceOfThePlaceholder() {
        String text = PrivatePolicy.getText(RuntimeEnvironment.getApplication());

        assertTrue(text.contains("how Sound Player Holdings"));
        assertTrue(text.contains("from Sound Player's Privacy Policy"));
        assertFalse(text.contains("MobiArt"));
    }
}
