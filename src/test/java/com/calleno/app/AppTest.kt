package com.calleno.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calleno.app.stubs.StandInBackend
import com.calleno.app.stubs.startPhone
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity against the stand-in backend, as a user drives it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var backend: StandInBackend
    val context: Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startBackend() {
        backend = startPhone()
    }

    @After
    fun stopBackend() = backend.stop()

    fun launch(intent: Intent = Intent(context, MainActivity::class.java)): ActivityScenario<MainActivity> = ActivityScenario.launch(intent)

    fun signIn(password: String = backend.password): ActivityScenario<MainActivity> {
        val scenario = launch()
        compose.onNodeWithText("E-mail").performTextInput(backend.email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Sign in").performClick()
        return scenario
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits for the app's own work; the idle call lets the main looper run what the network hands back. */
    fun waitUntil(condition: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); condition() }

    /** Scrolls the list to each name in turn; fails on a name it can't reach. */
    fun assertListed(vararg names: String) =
        names.forEach { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it)) }

    fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
}
