/*
 * Base for Robolectric UI tests that open MainActivity themselves. It provides the compose rule,
 * the RalreLioApp instance, four sample access points served through StubRadio, permission
 * granting, and helpers that wait for or assert visible text. Tests grant, serve and then launch,
 * and close() shuts the scenario afterwards.
 */
package com.ralrelio.app

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** Opens MainActivity under Robolectric with the stand-in radio, as the job tests share it. */
abstract class AppHarness {
    /**
     * Empty rule because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    val app: RalreLioApp get() = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>

    val home = StubAp("a4:2b:b0:10:00:01", "Ev-Ag", -48, 2437)
    val home5 = StubAp("a4:2b:b0:10:00:02", "Ev-Ag-5G", -57, 5180, "[RSN-SAE+PSK-CCMP][ESS]", 80)
    val cafe = StubAp("6c:5a:b5:22:31:07", "Kafe Misafir", -71, 2462, "[ESS]")
    val hidden = StubAp("3c:84:6a:05:e2:4d", "", -84, 2412, "[WPA-PSK-TKIP][WPA2-PSK-CCMP][ESS]")

    /**
     * Grants exactly what the app's scanner reports as required, so the list comes from the
     * scanner.
     */
    fun grant() = shadowOf(app).grantPermissions(*app.scanner.requiredPermissions())

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun serve(vararg aps: StubAp, announce: Boolean = true) = StubRadio.serve(app, aps.toList(), announce)

    fun activity(): MainActivity {
        lateinit var a: MainActivity
        scenario.onActivity { a = it }
        return a
    }

    /**
     * Polls the semantics tree for up to 10 s and fails the test if no node with this text
     * appears.
     */
    fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun shows(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it)[0].assertExists() }

    @After fun close() {
        // Tests that never call launch() leave scenario uninitialised, so closing it is guarded.
        if (::scenario.isInitialized) scenario.close()
    }
}
