/*
 * Drives the reports screens end to end through the helpers inherited from AppHarness. A survey
 * reaches the app in one of two ways: it is recorded live from served access points, or it is
 * written directly with app.sessions.save before openReports launches the activity. Each test then
 * checks both the Compose tree and the JSON files under the sessions directory. One test runs
 * app.onCreate again so that the list is rebuilt from disk, and another rewrites a saved file
 * after it has been listed to reach the read-failure path.
 */
package com.ralrelio.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.ralrelio.core.model.WifiObservation
import com.ralrelio.core.report.ReportBuilder
import com.ralrelio.core.report.SurveySession
import java.io.File
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 10–14: record a survey, saved reports, report detail, share, delete. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ReportJobsTest : AppHarness() {
    /**
     * A getter, so it is re-read from app.filesDir on each use; every saved session appears here
     * as <id>.json, which the delete and broken-file tests check by name.
     */
    private val sessionsDir get() = File(app.filesDir, "sessions")

    /**
     * Builds a one-minute session with one observation per index. For index it, the BSSID ends in
     * it as two hex digits, RSSI is -40 - it%50 and frequency is 2412 + 5·(it%13). For example, it
     * = 13 wraps to 2412 MHz (channel 1), and it = 61 gives ...:3d, -51 dBm and 2457 MHz.
     */
    private fun survey(id: String, name: String, startedMs: Long, aps: Int = 2) = SurveySession(
        id, name, startedMs, startedMs + 60_000,
        (1..aps).map { WifiObservation("00:11:22:33:44:%02x".format(it), "AP$it", -40 - it % 50, 2412 + 5 * (it % 13), startedMs + it) },
        device = "Robolectric",
    )

    /**
     * Launches the activity and switches to the Raporlar tab; sessions meant to appear in the list
     * must be saved before this call.
     */
    private fun openReports() {
        launch()
        rule.onNodeWithText("Raporlar").performClick()
    }

    /**
     * The count is awaited only after home and cafe are served while recording, and stopping must
     * both open the new report and leave exactly one file on disk.
     */
    @Test fun recordingCountsFreshScansAndStopSavesAndOpensTheReport() {
        grant()
        serve(home)
        openReports()
        // onNode fails unless exactly one node accepts text input, so this also asserts that the
        // reports screen has a single text field, the session name.
        rule.onNode(hasSetTextAction()).performTextInput("Kat 2 / Ofis")
        rule.onNodeWithText("Kaydı başlat").performClick()
        waitForText("Kayıt sürüyor")
        serve(home, cafe)
        waitForText("2 ölçüm · ", substring = true)
        rule.onNodeWithText("Kaydı durdur ve raporu oluştur").performClick()
        waitForText("Ölçüm sayısı")
        shows("Kat 2 / Ofis", "Kafe Misafir", "Ev-Ag")
        assertEquals(1, sessionsDir.listFiles()!!.size)
    }

    /**
     * No name is typed and nothing is served, so the default name starting with "Saha ölçümü " is
     * shown while recording; stopping returns to the start form with an empty list and no file.
     */
    @Test fun emptyNameGetsADatedDefault_anEmptyRecordingSavesNothing() {
        grant()
        openReports()
        rule.onNodeWithText("Kaydı başlat").performClick()
        waitForText("Saha ölçümü ", substring = true)
        rule.onNodeWithText("Kaydı durdur ve raporu oluştur").performClick()
        waitForText("Yeni saha ölçümü")
        shows("Henüz rapor yok")
        assertTrue(sessionsDir.listFiles()!!.isEmpty())
    }

    /**
     * Two valid sessions are saved plus a malformed broken.json, then app.onCreate runs again; the
     * list must skip the bad file and order by start time, newest first.
     */
    @Test fun savedReportsAreListedNewestFirstWhenTheAppStartsAnew() {
        app.sessions.save(survey("old", "Eski tarama", 1_000_000))
        app.sessions.save(survey("new", "Yeni tarama", 2_000_000, aps = 3))
        File(sessionsDir, "broken.json").writeText("{bozuk")
        app.onCreate()
        openReports()
        waitForText("Yeni tarama")
        // Compares root-relative y positions: a smaller y means the text is drawn higher on the
        // screen.
        val top = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("Yeni tarama") < top("Eski tarama"))
        shows("3 ölçüm", "3 yayın", "2 ölçüm", "2 yayın")
    }

    /**
     * With 61 access points the detail shows 61 measurements and a "+1" overflow line, so the
     * table holds one row fewer than the session has broadcasts. Indices 13, 26, 39 and 52 supply
     * the channel 1 row.
     */
    @Test fun reportDetailShowsOverviewTableOverflowAndLoad_aBrokenFileCannotBeRead() {
        app.sessions.save(survey("big", "Büyük tarama", 1_000_000, aps = 61))
        app.sessions.save(survey("gone", "Bozulacak", 500_000))
        openReports()
        rule.onNodeWithText("Büyük tarama").performClick()
        waitForText("Ölçüm sayısı")
        shows("61", "Erişim noktası", "Robolectric", "+1 yayın daha (tamamı dışa aktarılan raporda)", "2.4 GHz · kanal 1")
        activity().onBackPressedDispatcher.onBackPressed()
        // The list was already loaded with a valid gone.json; corrupting it now makes only the
        // detail read fail.
        File(sessionsDir, "gone.json").writeText("bozuk")
        rule.onNodeWithText("Bozulacak").performClick()
        waitForText("Rapor okunamadı")
    }

    @Test fun shareGivesAChooserWithAFileProviderUriOfTheWrittenReport() {
        val session = survey("s", "Kat 2 / Ofis", 1_000_000)
        app.sessions.save(session)
        openReports()
        rule.onNodeWithText("Kat 2 / Ofis").performClick()
        // The same check runs for each export: the file name comes from the session name with
        // spaces and the slash collapsed to single underscores ("Kat 2 / Ofis" becomes
        // Kat_2_Ofis), and the extension is the MIME subtype.
        for ((button, type, content) in listOf(
            Triple("HTML rapor", "text/html", ReportBuilder.html(session, ZoneId.systemDefault())),
            Triple("CSV", "text/csv", ReportBuilder.csv(session, ZoneId.systemDefault())),
        )) {
            rule.onNodeWithText(button).performClick()
            val chooser = shadowOf(activity()).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The String-only getParcelableExtra overload is deprecated on newer API levels, hence
            // the suppression.
            @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(type, send.type)
            @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
            assertEquals("content://com.ralrelio.app.files/reports/Kat_2_Ofis.${type.substringAfter('/')}", uri.toString())
            // Reading back through the content resolver must give exactly what ReportBuilder
            // produces for the system default zone.
            assertEquals(content, app.contentResolver.openInputStream(uri)!!.reader().use { it.readText() })
        }
    }

    /**
     * Cancelling must close the dialog and keep d.json; confirming must delete the file and leave
     * the empty-list message.
     */
    @Test fun deleteAsksFirst_cancelKeepsAndConfirmRemovesFileAndEntry() {
        app.sessions.save(survey("d", "Silinecek", 1_000_000))
        openReports()
        rule.onNodeWithText("Silinecek").performClick()
        rule.onNodeWithContentDescription("Sil").performClick()
        waitForText("Rapor silinsin mi?")
        rule.onNodeWithText("Vazgeç").performClick()
        rule.onNodeWithText("Rapor silinsin mi?").assertDoesNotExist()
        assertTrue(File(sessionsDir, "d.json").exists())

        rule.onNodeWithContentDescription("Sil").performClick()
        // This time the match is by text, which finds the dialog's confirm button rather than the
        // toolbar icon matched earlier by content description.
        rule.onNodeWithText("Sil").performClick()
        waitForText("Henüz rapor yok")
        assertFalse(File(sessionsDir, "d.json").exists())
    }
}
