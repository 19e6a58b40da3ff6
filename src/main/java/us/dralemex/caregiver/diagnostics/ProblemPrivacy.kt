package us.dralemex.caregiver.diagnostics

import java.io.IOException

/**
 * redact removes from a matched key to line end and applies the 12000-character cap after all
 * replacements.
 */
internal object ProblemPrivacy {
    // The error and up to three of its causes, each with its class name and stack frames.
    @Throws(IOException::class)
    fun frames(error: Throwable): String =
        generateSequence(error) { it.cause }
            .take(4)
            .joinToString("\n") { "${it::class.java.name}\n${frames(it.stackTrace)}" }

    /**
     * Keeps at most 40 frames, so four throwables give up to 160 frame lines.
     */
    fun frames(stack: Array<StackTraceElement>): String =
        stack.take(40).joinToString("\n") {
            "at ${it.className}.${it.methodName}:${it.lineNumber}"
        }

    // Strips addresses, sensitive key/value fields and e-mail addresses, then caps the length.
    fun redact(text: String): String =
        text.replace(Regex("https?://[^\\s]+"), "[address removed]")
            .replace(
                Regex("""(?i)(password|token|cookie|authorization|signature|latitude|longitude|notes?|client_name)\s*[:=]\s*[^\n]*"""),
                "[private field removed]",
            )
            .replace(Regex("""[\w.+-]+@[\w.-]+\.[A-Za-z]{2,}"""), "[email removed]")
            .take(12000)
}
