package us.dralemex.caregiver.network

/** Recognises the server's answer that the username or password is wrong. */
object LoginReply {
    /**
     * Uses the server's result code when one is given. Otherwise looks for the login page, returned
     * with 200, carrying the invalid username or password alert.
     */
    fun wrongPassword(code: Int, html: String, isLoginPage: Boolean, result: String? = null): Boolean {
        result?.let { return it == "wrong-credentials" }
        return code == 200 && isLoginPage &&
            "id=\"ccLoginForm\"" in html &&
            Regex(
                """<div class="alert alert-danger alert-dismissible fade show">\s*<i class="bi bi-exclamation-triangle"></i>\s*Invalid username or password\.\s*<button""",
            ).containsMatchIn(html)
    }
}
