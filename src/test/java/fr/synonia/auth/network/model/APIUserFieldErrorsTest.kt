/*
 * Checks that Gson reads a nested user object into a map from each field name to its list of error
 * messages, in their original order.
 */
package fr.synonia.auth.network.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class APIUserFieldErrorsTest {
    @Test
    fun `the user's field errors are read from an API answer`() {
        val errors = Gson().fromJson("""{"user": {"email": ["is invalid"], "password": ["is too short", "is too common"]}}""",
            APIUserFieldErrors::class.java)
        assertEquals(listOf("is invalid"), errors.user["email"])
        assertEquals(listOf("is too short", "is too common"), errors.user["password"])
    }
}
