/*
 * Keeps each survey session as one JSON file and publishes sorted summaries through a StateFlow.
 * save and delete change a file and then call refresh, which re-reads every file, so the flow
 * matches disk after each change. load decodes one file and returns null on any failure, and
 * shareIntent turns a session into a shareable report file.
 */
package com.ralrelio.app.data

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.ralrelio.core.report.ReportBuilder
import com.ralrelio.core.report.SurveySession
import java.io.File
import java.time.ZoneId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Oturumların yerel depolanması: oturum başına bir JSON dosyası (filesDir/sessions).
 */
class SessionStore(private val context: Context) {

    private val dir = File(context.filesDir, "sessions").apply { mkdirs() }
    /**
     * ignoreUnknownKeys lets files with fields that SurveySession lacks still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private val _sessions = MutableStateFlow<List<SessionMeta>>(emptyList())
    val sessions: StateFlow<List<SessionMeta>> = _sessions.asStateFlow()

    /** Depodaki oturum listesini yeniden okur (en yeni başta). */
    fun refresh() {
        // Each file is fully decoded; runCatching drops unreadable or malformed files instead of
        // failing the whole list.
        val list = dir.listFiles { f -> f.extension == "json" }.orEmpty()
            .mapNotNull { file -> runCatching { meta(json.decodeFromString<SurveySession>(file.readText())) }.getOrNull() }
            .sortedByDescending { it.startedMs }
        _sessions.value = list
    }

    private fun meta(s: SurveySession) = SessionMeta(
        id = s.id, name = s.name, startedMs = s.startedMs, endedMs = s.endedMs,
        observations = s.observations.size,
        accessPoints = s.observations.distinctBy { it.bssid }.size,
        hasLocator = s.locator != null,
    )

    fun save(session: SurveySession) {
        // The file name is the session id, so saving the same id again overwrites the earlier
        // file.
        File(dir, "${session.id}.json").writeText(json.encodeToString(SurveySession.serializer(), session))
        refresh()
    }

    fun load(id: String): SurveySession? = runCatching {
        json.decodeFromString<SurveySession>(File(dir, "$id.json").readText())
    }.getOrNull()

    fun delete(id: String) {
        File(dir, "$id.json").delete()
        refresh()
    }

    /** Raporu paylaşım niyetine çevirir (HTML veya CSV). */
    fun shareIntent(session: SurveySession, asCsv: Boolean): Intent {
        val tz = ZoneId.systemDefault()
        val content = if (asCsv) ReportBuilder.csv(session, tz) else ReportBuilder.html(session, tz)
        val ext = if (asCsv) "csv" else "html"
        val outDir = File(context.cacheDir, "reports").apply { mkdirs() }
        // Runs of characters other than letters, digits, underscore or hyphen become one
        // underscore, so "Kat 2 / Ofis" gives "Kat_2_Ofis". A name that ends up empty falls back
        // to "rapor".
        val slug = session.name.replace(Regex("[^\\p{L}\\p{N}_-]+"), "_").trim('_').ifEmpty { "rapor" }
        val file = File(outDir, "$slug.$ext").apply { writeText(content) }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = if (asCsv) "text/csv" else "text/html"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, session.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // FLAG_ACTIVITY_NEW_TASK lets the chooser be started from a non-activity context.
        return Intent.createChooser(send, "Raporu paylaş").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
