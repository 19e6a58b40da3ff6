/*
 * Keeps diagnostic events and gzipped problem reports as files under a root directory, in one
 * folder per owner, and each public method is synchronized on the store. Events are single text
 * lines. report gathers the events of the last day into a pending report, subject to an hourly
 * rates file shared by all owners. Callers list pending reports, record attempts (which set the
 * retry order) and mark reports sent. event, report and attempted end in prune, which enforces
 * age, size and count limits.
 */
package us.dralemex.caregiver.diagnostics

import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

class ProblemStore(
	private val root: File,
	private val now: () -> Long = System::currentTimeMillis,
	private val cap: Long = 2L * 1024 * 1024,
) {
	data class Report(val id: String, val kind: String, val created: Long, val log: String, val file: File)

	@Synchronized
	fun event(owner: String, kind: String, detail: String = "") {
		require(kind.matches(Regex("[a-z_]{1,40}")))
		val directory = folder(owner)
		/**
		 * The timestamp plus a random UUID keeps names unique even for events in the same
		 * millisecond.
		 */
		val path = File(directory, "${now()}-${UUID.randomUUID()}.event")
		FileOutputStream(path).use { output ->
			output.write("${now()}\t$kind\t${ProblemPrivacy.redact(detail)}\n".toByteArray())
			if (kind == "crash") {
				// Only crash events are synced to the storage device before the stream closes.
				output.fd.sync()
			}
		}
		path.setLastModified(now())
		prune()
	}

	@Synchronized
	fun report(owner: String, kind: String, manual: Boolean = false): Report? {
		require(kind.matches(Regex("[a-z_]{1,40}")))
		val directory = folder(owner)
		val ratesFile = File(root, "rates")
		// Rate entries from the last hour, one line per report: time, owner, kind
		var rates = if (ratesFile.exists()) {
			ratesFile.readLines().filter { line ->
				line.substringBefore('\t').toLongOrNull()?.let { it >= now() - 60 * 60_000L } == true
			}
		} else {
			emptyList()
		}
		// There is a global cap of 128 reports per hour, across all owners.
		if (rates.size >= 128) {
			return null
		}
		// The cap per owner and kind is 3 per hour, or 6 for manual reports. For example, a fourth
		// automatic crash report within the hour returns null.
		if (rates.count { it.endsWith("\t$owner\t$kind") } >= if (manual) 6 else 3) {
			return null
		}
		rates = rates + "${now()}\t$owner\t$kind"
		// Rewriting the file with only the filtered lines drops entries older than an hour.
		ratesFile.writeText(rates.joinToString("\n"))
		ratesFile.setLastModified(now())
		// Newest events of the last day, kept while they fit into the size limit
		var total = 0
		val log = directory.listFiles().orEmpty()
			.filter { it.extension == "event" && it.lastModified() >= now() - DAY }
			.sortedByDescending { it.lastModified() }
			.mapNotNull { file ->
				val text = file.readText()
				val size = text.toByteArray().size
				val next = total + size
				if (next > REPORT_LIMIT) {
					null
				} else {
					total = next
					text
				}
			}
			.asReversed()
			.joinToString("")
		val id = UUID.randomUUID().toString()
		val path = File(directory, "${now()}-$kind-$id.pending")
		// The header holds id, kind and creation time; read splits with limit 4, so newlines in
		// the log survive.
		GZIPOutputStream(path.outputStream()).use { it.write("$id\n$kind\n${now()}\n$log".toByteArray()) }
		path.setLastModified(now())
		prune()
		// prune may already have deleted the new file when the store is over its limits.
		return if (path.exists()) read(path) else null
	}

	@Synchronized
	fun pending(owner: String): List<Report> =
		folder(owner).listFiles().orEmpty()
			.filter { it.extension == "pending" && it.lastModified() >= now() - 7 * DAY }
			.mapNotNull { runCatching { read(it) }.getOrNull() }
			.sortedWith(compareBy<Report> { attemptFile(it).takeIf(File::exists)?.readText()?.toLongOrNull() ?: 0L }.thenBy { it.created })

	@Synchronized
	fun attempted(report: Report) {
		val path = attemptFile(report)
		path.writeText(now().toString())
		path.setLastModified(now())
		prune()
	}

	@Synchronized
	fun sent(report: Report) {
		// The rename takes the report out of pending, and check throws if it fails.
		check(report.file.renameTo(File(report.file.parentFile, "${report.file.nameWithoutExtension}.sent")))
		attemptFile(report).delete()
	}

	@Synchronized
	fun prune() {
		fun files() = root.listFiles().orEmpty().filter(File::isDirectory)
			.flatMap { it.listFiles().orEmpty().asIterable() }.sortedBy(File::lastModified)
		files().filter { it.lastModified() < now() - 7 * DAY }.forEach { it.delete() }
		val ratesFile = File(root, "rates")
		if (ratesFile.exists() && ratesFile.lastModified() < now() - 60 * 60_000L) {
			ratesFile.delete()
		}
		// Oldest files go first while the store is over its size or file count
		val remaining = files()
		// The rates file counts toward the size cap but is never deleted by this loop.
		var total = remaining.sumOf(File::length) + ratesFile.length()
		var count = remaining.count(File::exists)
		remaining.forEach { file ->
			if ((total > cap || count > 1024) && file.exists()) {
				val size = file.length()
				if (file.delete()) {
					total -= size
					count -= 1
				}
			}
		}
		// This step removes owner folders left empty.
		root.listFiles().orEmpty().filter { it.isDirectory && it.list().orEmpty().isEmpty() }.forEach { it.delete() }
	}

	private fun folder(owner: String): File {
		require(owner.matches(Regex("[a-f0-9]{64}")))
		return File(root, owner).apply { mkdirs() }
	}

	private fun attemptFile(report: Report) = File(report.file.parentFile, "${report.id}.attempt")

	private fun read(file: File): Report {
		val lines = GZIPInputStream(file.inputStream()).bufferedReader().use { it.readText() }.split('\n', limit = 4)
		// A missing log line yields an empty log, while a bad header throws, which pending
		// swallows.
		return Report(lines[0], lines[1], lines[2].toLong(), lines.getOrElse(3, { "" }), file)
	}

	companion object {
		const val DAY = 24 * 60 * 60_000L
		const val REPORT_LIMIT = 64 * 1024
	}
}
