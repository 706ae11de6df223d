/*
 * Shares a mission's Litchi CSV as a file. Inside launchBusy it tries the download on
 * Dispatchers.IO, caching the result on success or falling back to the cached copy with an offline
 * warning. The bytes are then written under exportsDir and handed to shareFile; each failure sets
 * errorState and returns early.
 */
package net.torlabex.bridge

import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetches the Litchi CSV (falling back to the cached copy), caches it, then shares it. */
internal class OpenExport(
  private val current: Screen?,
  private val shareFile: ((File, String) -> Unit),
  private val api: ApiClient,
  private val cache: FieldCache,
  private val errorState: MutableState<String?>,
  private val exportsDir: File,
  private val noticeState: MutableState<String?>,
  private val scope: CoroutineScope,
  private val busyState: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    scope.launchBusy(busyState, errorState, noticeState) {
              val mission = (current as Screen.Briefing).mission
              // Any exception from the download becomes null here, so a network error takes the
              // cache path rather than failing the whole action.
              val online = withContext(Dispatchers.IO) {
                  runCatching { api.downloadExport(mission.id, "litchi-csv") }.getOrNull()
              }
              val (filename, bytes, warnings) = if (online != null) {
                  withContext(Dispatchers.IO) {
                      cache.saveExport(mission.id, "litchi-csv", online.filename, online.bytes)
                  }
                  Triple(online.filename, online.bytes, online.warnings)
              } else {
                  val cached = withContext(Dispatchers.IO) { cache.loadExport(mission.id, "litchi-csv") }
                  if (cached != null) {
                      // The cached pair supplies only the file name and bytes; server warnings are
                      // not stored with it, so just the offline notice is shown.
                      Triple(cached.first, cached.second, listOf("Offline copy — the CSV comes from the cache."))
                  } else {
                      errorState.value =
                          "Litchi CSV unavailable — download failed and no offline copy exists."
                      return@launchBusy
                  }
              }
              // Write the CSV to a file in exportsDir so it can be shared as a file.
              val file = withContext(Dispatchers.IO) {
                  // The canonical target must lie strictly inside the canonical exportsDir; a name
                  // like ../x.csv resolves outside it, takeIf gives null and nothing is written.
                  val base = exportsDir.canonicalFile.toPath()
                  File(exportsDir, filename).canonicalFile
                      .takeIf { it.toPath() != base && it.toPath().startsWith(base) }
                      ?.apply { writeBytes(bytes) }
              }
              if (file == null) {
                  errorState.value = "Litchi CSV unavailable — invalid file name."
                  return@launchBusy
              }
              // An empty warnings list joins to an empty string, which becomes null and clears any
              // earlier notice.
              noticeState.value = warnings.joinToString("\n").ifEmpty { null }
              shareFile(file, "text/csv")
          }
  }
}
