/*
 * Checks that supported() lists exactly VAST 4.1 inline, then 4.1 wrapper, and nothing else.
 */
package com.ad.core.macro

import org.junit.Assert.assertEquals
import org.junit.Test

class VASTVersionTest {
    @Test
    fun `only VAST 4_1 inline and wrapper are supported`() {
        assertEquals(listOf(VASTVersion.VAST41, VASTVersion.VAST41_WRAPPER), VASTVersion.supported())
    }
}
