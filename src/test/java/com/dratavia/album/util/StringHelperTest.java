/*
 * Pins down which strings StringHelper accepts as mobile numbers and which it counts as empty.
 */
package com.dratavia.album.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringHelperTest {

    @Test
    public void mobileNumbersAreElevenDigitsStartingWithOneAndThreeToNine() {
        assertTrue(StringHelper.checkMobileFormat("13800138000"));
        assertTrue(StringHelper.checkMobileFormat("19912345678"));
        // A second digit of 2 fails while 3 and 9 pass.
        assertFalse(StringHelper.checkMobileFormat("12800138000"));
        assertFalse(StringHelper.checkMobileFormat("1380013800"));
        assertFalse(StringHelper.checkMobileFormat("138001380001"));
        assertFalse(StringHelper.checkMobileFormat("1380013800a"));
        assertFalse(StringHelper.checkMobileFormat(null));
    }

    @Test
    public void onlyNullAndTheEmptyStringAreEmpty() {
        assertTrue(StringHelper.isEmpty(null));
        assertTrue(StringHelper.isEmpty(""));
        // Whitespace is not trimmed, so a single space is not empty.
        assertFalse(StringHelper.isEmpty(" "));
        assertFalse(StringHelper.isEmpty("0"));
    }
}
