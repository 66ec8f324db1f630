package com.ad.core.utils.phone

import android.content.Context
import com.ad.core.AdSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionTest {

    /** What a restart of the app reads back. */
    private fun saved() = RuntimeEnvironment.getApplication().getSharedPreferences(Session.prefFilename, Context.MODE_PRIVATE)

    @Test
    fun `the session id follows its lifetime`() {
        AdSDK.initialize(RuntimeEnvironment.getApplication())
        // Starts from no id, so no id left by an earlier test is read.
        Session.clearSessionId()

        // 0: never refreshed while the app runs, not kept across a restart
        val afterRestart = Session.sessionId()
        assertEquals(afterRestart, Session.sessionId())
        assertNull(saved().getString("sessionId", null))

        // -1: never changed, kept across a restart
        Session.updateSessionRefreshInterval(-1.0)
        val kept = Session.sessionId()
        // Changing the lifetime gives a new id.
        assertNotEquals(afterRestart, kept)
        assertEquals(kept, Session.sessionId())
        assertEquals(kept, saved().getString("sessionId", null))
        // The lifetime is saved as text, "-1", next to the id.
        assertEquals("-1", saved().getString("sessionIdLifetime", null))

        // a number of seconds: the same id until it has passed
        Session.updateSessionRefreshInterval(1.0)
        val timed = Session.sessionId()
        assertEquals(timed, Session.sessionId())
        // 1.1 s is past the 1-second lifetime.
        Thread.sleep(1_100)
        val renewed = Session.sessionId()
        assertNotEquals(timed, renewed)
        assertEquals(renewed, saved().getString("sessionId", null))

        Session.clearSessionId()
        // After clearSessionId the next call makes a new id.
        assertNotEquals(renewed, Session.sessionId())
    }
}
