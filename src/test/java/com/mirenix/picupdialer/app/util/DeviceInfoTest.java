/*
 * Checks that DeviceInfo compares release strings as numbers. With release "15", it must rank
 * above "9" and below "15.1", whereas a plain string comparison would put "15" before "9".
 */
package com.mirenix.picupdialer.app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    @Test
    public void versionsCompareByNumber() {
        // Robolectric's Android 15 gives the release "15".
        DeviceInfo device = new DeviceInfo(RuntimeEnvironment.getApplication());

        assertTrue(device.isOsVersionHigherThan("9"));
        assertFalse(device.isOsVersionLessThan("9"));
        assertTrue(device.isOsVersionLessThan("15.1"));
    }
}
