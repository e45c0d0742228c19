package com.melvonix.tpg.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone rules the login and password-reset forms apply to what the phone field gives them. */
class PhoneNumberTest {

    @Test
    fun phoneNumbersNeedSevenDigitsAndAtMostOneNonDigit() {
        // What the phone field gives: the dial code and the typed number, as digits
        assertTrue("60123456789".isValidPhone())
        assertTrue("+60123456789".isValidPhone())
        assertTrue("1234567".isValidPhone())
        assertFalse("123456".isValidPhone())
        assertFalse("+123456".isValidPhone())
        assertFalse("+60 12-3456789".isValidPhone())
        assertFalse("   ".isValidPhone())
        assertFalse(null.isValidPhone())
    }

    @Test
    fun identifiersAreSentAsDigitsOnly() {
        assertEquals("60123456789", "+60 12-345 6789".digitsOnly)
        assertEquals("", "+".digitsOnly)
        assertNull(null.digitsOnly)
    }
}
