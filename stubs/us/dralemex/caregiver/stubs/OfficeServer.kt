// Stand-in for the agency's office server and the update host, for tests and the start command; the
// real server can't be had. One HTTPS server answers /modules/mobile/* as the office and /download/*
// when the Host is updates.vendor.example. Every answer is built at request time from
// office-data.json (visit dates are day offsets from today in the agency's zone) and from the events
// it has received, so the next bootstrap shows what a phone sent.
package us.dralemex.caregiver.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.imageio.ImageIO
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONArray
import org.json.JSONObject

class OfficeServer(
    port: Int = 443,
    dataFile: File = File(DATA_FILE),
    /**
     * The server's certificate (SANs office.example, updates.vendor.example, localhost, 127.0.0.1),
     * one per JVM as a real host keeps its certificate: the app's process-wide update client keeps
     * trusting it from one server to the next, and an office started again still is trusted.
     */
    val certificate: HeldCertificate = CERTIFICATE,
) {
    /** One photo received as a multipart incident_attachment: its text parts and the file. */
    class Attachment(val fields: JSONObject, val fileName: String, val bytes: ByteArray)

    private val data = JSONObject(dataFile.readText())
    private val agency = data.getJSONObject("agency")
    private val zone: ZoneId = ZoneId.of(agency.getString("timezone"))
    private val users = data.getJSONArray("users").objects()
    private val clients = data.getJSONArray("clients").objects().associateBy { it.getLong("id") }
    private val templates = data.getJSONArray("appointments").objects().associateBy { it.getLong("id") }
    private val notes = data.optJSONArray("notes").objects().toMutableList()
    private val incidents = data.optJSONArray("incidents").objects().toMutableList()
    private val state = HashMap<Long, JSONObject>()
    private val appliedRequests = HashSet<String>()
    private val emailed = HashMap<String, MutableSet<String>>()
    private val sessions = ConcurrentHashMap<String, JSONObject>()
    private val random = SecureRandom()
    private var nextId = 10_000L

    private val http = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool { Thread(it, "office-stand-in").apply { isDaemon = true } }

    /** Everything received, oldest first: JSON events of offline-clockout-sync.php (gps_status included). */
    val events = CopyOnWriteArrayList<JSONObject>()
    /** Each email-send.php request that delivered to someone, with `delivered_to` added. */
    val emails = CopyOnWriteArrayList<JSONObject>()
    /** Problem reports as posted. */
    val reports = CopyOnWriteArrayList<JSONObject>()
    val attachments = CopyOnWriteArrayList<Attachment>()

    /** While set, the office is out of reach: every request answers 503. */
    @Volatile var unreachable = false
    /** Visits the office asks "Still working?" about now, whatever the hour (else only past end + notice_minutes). */
    val askStillWorking: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** When set, login.php answers `paused` with this Retry-After. */
    @Volatile var pausedForSeconds: Long? = null
    /** When set, offline-clockout-sync.php refuses every JSON event for now (not permanent) with this error code. */
    @Volatile var refusingForNow: String? = null
    /** Usernames whose sessions are refused with 403 (starts with the data file's "refused" users). */
    val refused: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply {
        users.filter { it.optBoolean("refused") }.forEach { add(it.getString("username")) }
    }
    /** When false, email-send.php answers 404, as on an agency server without the endpoint. */
    @Volatile var emailAvailable = true
    /** Addresses email-send.php fails to deliver to (lower case). */
    val failingRecipients: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * What the update host offers; 38 is the installed version, so by default it is current. A newer
     * version comes as the vendor's APK of that version (UpdateApk.kt), unless a run hands the host
     * an APK of its own in [updateApk].
     */
    @Volatile var updateVersionCode = 38
    @Volatile var updateVersionName = "1.3.12"
    @Volatile var updateApk: ByteArray? = null
    private val vendorApks = ConcurrentHashMap<Int, ByteArray>()

    private fun servedApk(): ByteArray = updateApk
        ?: if (updateVersionCode > 38) vendorApks.getOrPut(updateVersionCode) { standInApk(updateVersionCode) } else ByteArray(0)

    private val kdf = users.associate { u ->
        val salt = ByteArray(16).also(random::nextBytes)
        val spec = PBEKeySpec(u.getString("password").toCharArray(), salt, ITERATIONS, 256)
        val verifier = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        u.getString("username") to JSONObject().put("algo", "pbkdf2-sha256").put("iterations", ITERATIONS)
            .put("salt", b64(salt)).put("verifier", b64(verifier))
    }
    private val logo: ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color.decode(agency.optString("logo_color", "#2E7D32")); fillRect(0, 0, 96, 96); dispose() }
        ImageIO.write(image, "png", out)
    }.toByteArray()

    init {
        http.httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        http.executor = pool
        http.createContext("/") { ex -> ex.use { handle(it) } }
    }

    /** The port actually bound (useful when constructed with 0). */
    val port: Int get() = http.address.port
    /** The agency address a phone enters: https://office.example, with the port unless 443. */
    val baseUrl: String get() = if (port == 443) "https://office.example" else "https://office.example:$port"
    /** Username and password of every user in the data file. */
    val logins: List<Pair<String, String>> get() = users.map { it.getString("username") to it.getString("password") }

    fun start(): OfficeServer = apply { http.start() }

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    /** Forgets every session, as when the office expires them; the next call answers 401. */
    fun dropSessions() = sessions.clear()

    /** Changes a user's password at the office, as an administrator would; sessions already open stay. */
    fun changePassword(username: String, password: String) {
        users.first { it.getString("username") == username }.put("password", password)
    }

    /**
     * Makes this JVM trust the server: writes the certificate to a PKCS12 trust store and points
     * javax.net.ssl.trustStore at it. Clients built afterwards trust the stand-in (and only it).
     */
    fun trustInJvm(): File {
        val store = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("office-stand-in", certificate.certificate) }
        val file = File.createTempFile("office-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        return file
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private fun handle(ex: HttpExchange): Unit = synchronized(this) {
        try {
            if (unreachable) return json(ex, 503, fail("unavailable"))
            val path = ex.requestURI.path
            if (ex.requestHeaders.getFirst("Host")?.substringBefore(':') == UPDATE_HOST) return updateHost(ex, path)
            when (path) {
                "$M/login.php" -> return login(ex)
                LOGO_PATH -> return send(ex, 200, logo, "image/png")
            }
            val user = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
                .filter { it.startsWith("$COOKIE=") }.firstNotNullOfOrNull { sessions[it.substringAfter('=')] }
                ?: return json(ex, 401, fail("not_authenticated").put("authenticated", false).put("message", "Sign in required."))
            if (user.getString("username") in refused) {
                return json(ex, 403, fail("forbidden").put("message", "This account may not use the mobile app. Call the office."))
            }
            when (path) {
                "$M/offline-sync.php" ->
                    if (ex.requestURI.query.orEmpty().split('&').contains("probe=1")) json(ex, 200, ok().put("authenticated", true))
                    else json(ex, 200, bootstrap(user))
                "$M/offline-clockout-sync.php" -> replay(ex, user)
                "$M/email-send.php" -> if (!emailAvailable) json(ex, 404, fail("not_found")) else json(ex, 200, email(user, JSONObject(body(ex).decodeToString())))
                "$M/problem-reports.php" -> problemReport(ex)
                else -> json(ex, 404, fail("not_found"))
            }
        } catch (e: Exception) {
            runCatching { json(ex, 500, fail("server_error").put("message", e.toString())) }
        }
    }

    private fun login(ex: HttpExchange) {
        val form = body(ex).decodeToString().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        pausedForSeconds?.let {
            ex.responseHeaders.add(RESULT_HEADER, "paused")
            ex.responseHeaders.add("Retry-After", it.toString())
            return json(ex, 429, fail("paused").put("message", "Too many sign-in attempts. Try again later."))
        }
        val user = users.firstOrNull {
            form["login"] == "1" && it.getString("username").equals(form["username"]?.trim(), true) && it.getString("password") == form["password"]
        }
        if (user == null) {
            ex.responseHeaders.add(RESULT_HEADER, "wrong-credentials")
            return json(ex, 200, fail("wrong_credentials").put("message", "Invalid username or password."))
        }
        val token = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        sessions[token] = user
        ex.responseHeaders.add("Set-Cookie", "$COOKIE=$token; Path=/; Secure; HttpOnly")
        ex.responseHeaders.add(RESULT_HEADER, "signed-in")
        json(ex, 200, ok().put("message", "Signed in."))
    }

    private fun updateHost(ex: HttpExchange, path: String) = when (path) {
        "/download/latest.json" -> json(ex, 200, JSONObject().put("versionCode", updateVersionCode).put("versionName", updateVersionName)
            .put("apk", "https://$UPDATE_HOST/download/careconnect.apk").put("sha256", sha256(servedApk())))
        "/download/careconnect.apk" -> send(ex, 200, servedApk(), "application/vnd.android.package-archive")
        else -> send(ex, 404, "Not found".toByteArray(), "text/plain")
    }

    private fun problemReport(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-CareConnect-Report") != "1") return json(ex, 400, fail("bad_request"))
        val report = JSONObject(body(ex).decodeToString())
        reports += report
        json(ex, 200, ok().put("report_id", report.optString("report_id")))
    }

    private fun replay(ex: HttpExchange, user: JSONObject) {
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val raw = body(ex)
        if (type.startsWith("multipart/form-data")) return json(ex, 200, attachment(user, raw, type.substringAfter("boundary=").trim('"')))
        val event = runCatching { JSONObject(raw.decodeToString()) }.getOrNull()
            ?: return json(ex, 400, fail("bad_request").put("permanent", true))
        events += event
        refusingForNow?.let { return json(ex, 200, fail(it).put("message", "The office could not take this yet.")) }
        json(ex, 200, applyEvent(user, event))
    }

    // ---- events ----------------------------------------------------------------------------------

    private fun applyEvent(user: JSONObject, e: JSONObject): JSONObject {
        val action = e.optString("action")
        val cg = user.getLong("caregiver_id")
        if (action == "gps_status") return gpsStatus(cg)
        val requestId = e.optString("request_id")
        if (requestId.isNotEmpty() && requestId in appliedRequests) return fail("already_applied")
        val id = e.optLong("appointment_id")
        val t = templates[id]
        if (t == null || t.getLong("caregiver_id") != cg) {
            return fail("not_your_appointment").put("permanent", true).put("message", "This visit is not assigned to you.")
        }
        if (e.has("captured_by_caregiver_id") && e.optLong("captured_by_caregiver_id") != cg) return fail("captured_by_another_caregiver")
        if (t.optString("status") == "cancelled") return fail("appointment_cancelled").put("permanent", true)
        val stamp = e.optString("occurred_at_utc").ifEmpty { e.optString("ping_time") }
        val at = if (stamp.isEmpty()) Instant.now() else parseInstant(stamp) ?: return fail("bad_timestamp").put("permanent", true)
        val s = st(id)
        val answer = when (action) {
            "clock_in" -> if (s.has("check_in_time")) fail("duplicate") else ok().also { s.put("check_in_time", naive(at)) }
            "clock_out" -> when {
                s.optJSONObject("transport")?.optBoolean("open") == true -> fail("transport_leg_active")
                s.has("check_out_time") -> fail("duplicate")
                else -> ok().also {
                    s.put("check_out_time", naive(at))
                    if (s.optJSONObject("break_state")?.optBoolean("on_break") == true) s.put("break_state", breakState(false, null, null))
                    e.optJSONArray("note_drafts").objects().forEach { d ->
                        addNote(cg, id, d.optString("note_text"), d.optString("note_type", "caregiver"), d.optString("occurred_at_utc").ifEmpty { naive(at) }, false)
                    }
                }
            }
            "break_start" -> ok().also { s.put("break_state", breakState(true, naive(at), e.optString("break_type", "rest"))) }
            "break_end" -> ok().also { s.put("break_state", breakState(false, null, null)) }
            "note", "meeting_note" -> ok().put("note_id", addNote(cg, id, e.optString("note_text"),
                if (action == "meeting_note") "meeting" else "caregiver", naive(at), s.has("check_out_time")))
            "task_update" -> ok().also {
                val task = t.optJSONArray("tasks").objects().firstOrNull {
                    (!e.isNull("task_id") && e.optLong("task_id") > 0 && it.optLong("task_id") == e.optLong("task_id")) || it.optString("name") == e.optString("task_name")
                }
                if (task != null) s.put("tasks", (s.optJSONObject("tasks") ?: JSONObject()).put(task.getLong("assignment_id").toString(), e.optBoolean("is_completed")))
            }
            "incident" -> {
                val incident = JSONObject(e.toString()).put("id", ++nextId).put("caregiver_id", cg).put("occurred_at", naive(at))
                incidents += incident
                ok().put("incident_id", incident.getLong("id"))
            }
            "transport_start", "transport_arrive" -> transport(t, s, action, requestId, naive(at))
            "still_working" -> if (s.has("check_out_time")) fail("visit_closed").put("permanent", true)
                else ok().also { s.put("still_working_at", Instant.now().toString()) }
            "location_ping" -> ok().put("late_upload", Duration.between(at, Instant.now()).toMinutes() > gps().getLong("last_known_max_minutes"))
                .put("still_working_requested", stillWorkingRequested(visit(t)))
            else -> fail("bad_request").put("permanent", true).put("message", "Unknown action $action")
        }
        if (answer.optBoolean("success") && requestId.isNotEmpty()) appliedRequests += requestId
        return answer
    }

    private fun transport(t: JSONObject, s: JSONObject, action: String, requestId: String, at: String): JSONObject {
        if (t.optJSONObject("transport")?.optBoolean("enabled") != true) {
            return fail("bad_request").put("permanent", true).put("message", "Transport is not enabled for this visit")
        }
        val tr = s.optJSONObject("transport") ?: JSONObject().put("open", false).also { s.put("transport", it) }
        fun preserved(code: String) = ok().put("outcome", "preserved").put("preserved_refusal", code)
        return when {
            s.has("check_out_time") -> preserved("transport_visit_closed")
            action == "transport_start" && tr.optBoolean("open") -> preserved("transport_segment_open")
            action == "transport_arrive" && !tr.optBoolean("open") -> preserved("transport_leg_mismatch")
            action == "transport_start" -> {
                tr.put("open", true).put("leg_id", ++nextId).put("since", at).put("start_event_id", requestId)
                ok().put("outcome", "applied").put("leg_id", tr.getLong("leg_id")).put("leg_start", at)
            }
            else -> {
                val since = tr.getString("since")
                tr.put("open", false).put("last_trip", JSONObject().put("start", since).put("end", at))
                tr.remove("since"); tr.remove("start_event_id")
                ok().put("outcome", "applied").put("leg_id", tr.getLong("leg_id")).put("leg_start", since).put("leg_end", at)
            }
        }
    }

    private fun attachment(user: JSONObject, raw: ByteArray, boundary: String): JSONObject {
        val fields = JSONObject()
        var file: Pair<String, ByteArray>? = null
        String(raw, Charsets.ISO_8859_1).split("--$boundary").drop(1).filterNot { it.startsWith("--") }.forEach { part ->
            val head = part.substringBefore("\r\n\r\n")
            val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            val name = Regex("""\bname="([^"]*)"""").find(head)?.groupValues?.get(1) ?: return@forEach
            val fileName = Regex("""filename="([^"]*)"""").find(head)?.groupValues?.get(1)
            if (fileName != null) file = fileName to value else fields.put(name, value.decodeToString())
        }
        val cg = user.getLong("caregiver_id")
        val requestId = fields.optString("request_id")
        if (requestId.isNotEmpty() && requestId in appliedRequests) return fail("already_applied")
        if (templates[fields.optLong("appointment_id")]?.getLong("caregiver_id") != cg) return fail("not_your_appointment").put("permanent", true)
        val photo = file?.takeIf { it.second.isNotEmpty() } ?: return fail("bad_request").put("permanent", true)
        if (photo.second.size > MAX_PHOTO_BYTES) return fail("attachment_too_large").put("permanent", true)
        val incident = incidents.firstOrNull {
            (fields.optLong("incident_id") > 0 && it.optLong("id") == fields.optLong("incident_id")) ||
                (it.optString("request_id").isNotEmpty() && it.optString("request_id") == fields.optString("incident_request_id"))
        } ?: return fail("incident_not_found").put("message", "The incident report has not reached the office yet.")
        if (incident.optLong("caregiver_id") != cg) return fail("incident_not_owned").put("permanent", true)
        val incidentId = incident.getLong("id")
        if (attachments.count { it.fields.optLong("stored_incident_id") == incidentId } >= 3) return fail("attachment_limit_reached").put("permanent", true)
        attachments += Attachment(fields.put("stored_incident_id", incidentId), photo.first, photo.second)
        if (requestId.isNotEmpty()) appliedRequests += requestId
        return ok().put("incident_id", incidentId).put("attachment_id", ++nextId)
    }

    private fun email(user: JSONObject, body: JSONObject): JSONObject {
        fun split(s: String) = s.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
        val recipients = (split(body.optString("to")) + split(body.optString("cc"))).distinctBy { it.lowercase() }
        if (split(body.optString("to")).isEmpty()) return fail("bad_request").put("message", "Enter at least one recipient.")
        val sent = emailed.getOrPut(body.optString("request_id")) { mutableSetOf() }
        val failed = recipients.filter { !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it) || it.lowercase() in failingRecipients }
        val deliver = recipients.filter { it !in failed && it.lowercase() !in sent }
        if (deliver.isNotEmpty()) emails += JSONObject(body.toString()).put("from", user.getString("email")).put("delivered_to", JSONArray(deliver))
        sent += deliver.map { it.lowercase() }
        return if (failed.isEmpty()) ok().put("message", "Email sent to ${recipients.size} recipient(s).")
        else fail("delivery_failed").put("message", "Could not send to ${failed.joinToString(", ")}.").put("failed", JSONArray(failed))
    }

    private fun gpsStatus(cg: Long): JSONObject {
        val open = visits(cg).filter { !it.isNull("check_in_time") && it.isNull("check_out_time") }
        val settings = gps()
        return ok().put("visits", JSONArray(open.map {
            JSONObject().put("appointment_id", it.getLong("id")).put("still_working_requested", stillWorkingRequested(it))
        })).also { out -> settings.keys().forEach { out.put(it, settings.get(it)) } }
    }

    /** Asked once a clocked-in visit runs past its end by notice_minutes, and again each notice_minutes after an answer. */
    private fun stillWorkingRequested(v: JSONObject): Boolean {
        if (v.isNull("check_in_time") || !v.isNull("check_out_time")) return false
        val notice = Duration.ofMinutes(gps().getLong("notice_minutes"))
        val due = LocalDateTime.of(LocalDate.parse(v.getString("scheduled_end_date")), LocalTime.parse(v.getString("scheduled_end_time")))
            .atZone(zone).toInstant().plus(notice)
        val answered = st(v.getLong("id")).optString("still_working_at").takeIf { it.isNotEmpty() }?.let(Instant::parse)
        val now = Instant.now()
        return (now.isAfter(due) || v.getLong("id") in askStillWorking) && (answered == null || now.isAfter(answered.plus(notice)))
    }

    // ---- bootstrap -------------------------------------------------------------------------------

    private fun bootstrap(user: JSONObject): JSONObject {
        val cg = user.getLong("caregiver_id")
        val today = today()
        val window = data.getJSONObject("schedule_window")
        val from = today.minusDays(window.getLong("days_back"))
        val to = today.plusDays(window.getLong("days_ahead"))
        val expires = OffsetDateTime.now(zone).plusDays(7).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
        val vaultUser = JSONObject().copy(user, "user_id", "username", "email", "display_name", "caregiver_id", "roles")
            .put("kdf", kdf.getValue(user.getString("username")))
        return ok().put("user_id", user.getLong("user_id"))
            .put("agency", JSONObject().put("name", agency.getString("name")).put("logo", LOGO_PATH))
            .put("vault", JSONObject().put("expires_at", expires).put("users", JSONArray().put(vaultUser)))
            .put("schedule", JSONObject().put("caregiver_id", cg)
                .put("window", JSONObject().put("start_date", "$from").put("end_date", "$to").put("timezone", zone.id))
                .put("appointments", JSONArray(visits(cg).filter { LocalDate.parse(it.getString("scheduled_date")) in from..to })))
            .put("reference", reference(user))
    }

    /** One appointment as the phone sees it: dates from today, clock, break, transport and task state applied. */
    private fun visit(t: JSONObject): JSONObject {
        val id = t.getLong("id")
        val s = st(id)
        val date = today().plusDays(t.getLong("day"))
        val endDate = if (t.optBoolean("is_overnight")) date.plusDays(1) else date
        val done = t.optBoolean("completed")
        val c = clients.getValue(t.getLong("client_id"))
        val checkIn = s.optString("check_in_time").ifEmpty { if (done) utc(date, t.getString("start")) else null }
        val checkOut = s.optString("check_out_time").ifEmpty { if (done) utc(endDate, t.getString("end")) else null }
        val status = when {
            t.optString("status") == "cancelled" -> "cancelled"
            checkOut != null -> "completed"
            checkIn != null -> "in_progress"
            else -> "scheduled"
        }
        val ticked = s.optJSONObject("tasks") ?: JSONObject()
        val out = JSONObject().put("id", id).put("appointment_number", t.getString("appointment_number")).put("status", status)
            .put("timezone", zone.id).put("client_id", c.getLong("id"))
            .put("scheduled_date", "$date").put("scheduled_start_time", t.getString("start") + ":00")
            .put("scheduled_end_time", t.getString("end") + ":00").put("scheduled_end_date", "$endDate")
            .put("is_overnight", t.optBoolean("is_overnight")).put("requires_evv", t.optBoolean("requires_evv", true))
            .put("check_in_time", checkIn ?: JSONObject.NULL).put("check_out_time", checkOut ?: JSONObject.NULL)
            .copy(t, "visit_instructions", "access_instructions", "gate_code")
            .put("service", JSONObject().put("name", t.getString("service")))
            .put("client", JSONObject().copy(c, "name", "preferred_name", "allergies", "care_instructions", "evv_signature_mode")
                .put("contact", JSONObject().put("phone", c.opt("phone")).put("emergency_name", c.opt("emergency_contact_name"))
                    .put("emergency_phone", c.opt("emergency_contact_phone")).put("emergency_relationship", c.opt("emergency_contact_relationship")))
                .put("service_address", JSONObject().copy(c, "address", "city", "state", "zip_code", "latitude", "longitude")))
            .put("break_state", s.optJSONObject("break_state") ?: breakState(false, null, null))
        t.optJSONArray("tasks")?.let { tasks ->
            out.put("tasks", JSONArray(tasks.objects().map {
                JSONObject(it.toString()).put("is_completed", ticked.optBoolean(it.getLong("assignment_id").toString(), done))
            }))
        }
        t.optJSONObject("transport")?.let { base ->
            val tr = JSONObject(base.toString()).put("open", false)
            s.optJSONObject("transport")?.let { live -> live.keys().forEach { tr.put(it, live.get(it)) } }
            out.put("transport", tr)
        }
        return out
    }

    private fun reference(user: JSONObject): JSONObject {
        val cg = user.getLong("caregiver_id")
        val all = visits(cg)
        val live = all.filter { it.getString("status") != "cancelled" }
        val done = all.filter { !it.isNull("check_out_time") }
        val mine = all.map { it.getLong("client_id") }.distinct()
        val today = today()
        fun forClients(key: String) = JSONArray(data.getJSONArray(key).objects().filter { it.getLong("client_id") in mine }
            .map { JSONObject(it.toString()).put("client_name", clientName(it.getLong("client_id"))) })
        val clientsOut = mine.map { id ->
            val c = clients.getValue(id)
            JSONObject(c.toString()).put("appointment_count", live.count { it.getLong("client_id") == id })
                .put("upcoming_appointments", JSONArray(live.filter { it.getLong("client_id") == id && it.getString("scheduled_date") >= "$today" }.map {
                    JSONObject().copy(it, "id", "scheduled_date", "scheduled_start_time", "scheduled_end_time", "status")
                        .put("service_name", it.getJSONObject("service").getString("name"))
                }))
                .put("notes", JSONArray(notes.filter { noteClient(it) == id }.map(::noteView)))
                .put("incidents", JSONArray(incidents.filter { noteClient(it) == id }.map(::incidentView)))
        }
        val myNotes = notes.filter { noteCaregiver(it) == cg }.map(::noteView)
        val myIncidents = incidents.filter { noteCaregiver(it) == cg }.map(::incidentView)
        val noteClients = (myNotes + myIncidents).map { it.getLong("client_id") }.distinct()
        val calendarFrom = YearMonth.now(zone)
        return JSONObject().put("caregiver_id", cg)
            .put("clients", JSONArray(clientsOut))
            .put("care_plans", forClients("care_plans")).put("medications", forClients("medications")).put("assessments", forClients("assessments"))
            .put("completed_visits", JSONArray(done.map {
                JSONObject().copy(it, "id", "appointment_number", "client_id", "scheduled_date", "scheduled_start_time", "scheduled_end_time", "check_in_time", "check_out_time")
                    .put("client_name", clientName(it.getLong("client_id"))).put("service_name", it.getJSONObject("service").getString("name"))
                    .put("hours", round(hours(it)))
            }))
            .put("notes_history", JSONObject()
                .put("stats", JSONObject().put("total_notes", myNotes.size).put("clients", noteClients.size)
                    .put("visits", myNotes.map { it.getLong("appointment_id") }.distinct().size))
                .put("clients", JSONArray(noteClients.map { JSONObject().put("id", it).put("name", clientName(it)) }))
                .put("notes", JSONArray(myNotes.sortedByDescending { it.getString("created_at") }))
                .put("incidents", JSONArray(myIncidents.sortedByDescending { it.getString("occurred_at") })))
            .put("timesheets", timesheets(user, done))
            .put("pay", pay(user, done))
            .put("profile", JSONObject().copy(user, "username", "employee_number", "email", "phone", "mobile_phone")
                .put("full_name", user.getString("display_name")).put("status", "active").put("account_type", "caregiver")
                .put("stats", JSONObject().put("total_visits", live.size).put("completed", done.size)
                    .put("this_week", live.count { date(it) in monday(today)..monday(today).plusDays(6) })
                    .put("hours_this_month", round(done.filter { YearMonth.from(date(it)) == YearMonth.from(today) }.sumOf(::hours)))))
            .put("calendar", JSONObject().put("start_month", "$calendarFrom").put("end_month", "${calendarFrom.plusMonths(1)}")
                .put("appointments_by_date", JSONObject().also { days ->
                    all.filter { YearMonth.from(date(it)) in calendarFrom..calendarFrom.plusMonths(1) }.groupBy { it.getString("scheduled_date") }.forEach { (day, vs) ->
                        days.put(day, JSONArray(vs.map {
                            JSONObject().copy(it, "id", "scheduled_start_time", "scheduled_end_time", "status")
                                .put("client_name", clientName(it.getLong("client_id"))).put("service_name", it.getJSONObject("service").getString("name"))
                        }))
                    }
                }))
            .put("messages", JSONArray(data.getJSONArray("messages").objects().filter { it.isNull("caregiver_id") || it.getLong("caregiver_id") == cg }.map {
                JSONObject().copy(it, "id", "sender", "subject", "body", "is_read").put("preview", it.getString("body").take(90))
                    .put("sent_time", utc(today.minusDays(it.getLong("days_ago")), it.getString("time")))
            }.sortedByDescending { it.getString("sent_time") }))
            .put("video_meetings", JSONArray(data.getJSONArray("video_meetings").objects().filter { m -> m.getJSONArray("caregiver_ids").let { ids -> (0 until ids.length()).any { ids.getLong(it) == cg } } }.map {
                JSONObject().copy(it, "id", "title", "host", "join_url", "invite_status")
                    .put("scheduled_start", LocalDateTime.of(today.plusDays(it.getLong("day")), LocalTime.parse(it.getString("time"))).atZone(zone).toInstant().toString())
            }))
            .put("agency_contact", JSONObject().put("email", agency.getString("email")).put("phone", agency.getString("phone")))
    }

    private fun timesheets(user: JSONObject, done: List<JSONObject>): JSONObject {
        val rate = user.getJSONObject("pay").getDouble("base_hourly")
        val today = today()
        val recent = done.filter { date(it) >= today.minusDays(29) }
        val days = recent.groupBy { it.getString("scheduled_date") }.toSortedMap(reverseOrder()).map { (day, vs) ->
            JSONObject().put("date", day).put("sessions", vs.size).put("hours", round(vs.sumOf(::hours))).put("pay", round(vs.sumOf(::hours) * rate))
                .put("clients", JSONArray(vs.map { clientName(it.getLong("client_id")) }.distinct()))
                .put("approval", if (vs.all(::approved)) "approved" else "pending")
        }
        var payday = monday(today).plusDays(4)
        if (payday < today) payday = payday.plusWeeks(1)
        return JSONObject()
            .put("next_payday", JSONObject().put("date", "$payday").put("days_from_now", ChronoUnit.DAYS.between(today, payday)))
            .put("summary", JSONObject().put("total_hours", round(recent.sumOf(::hours))).put("estimated_pay", round(recent.sumOf(::hours) * rate))
                .put("days_worked", days.size).put("base_rate", rate).put("approved_count", recent.count(::approved))
                .put("approval_status", when { recent.isEmpty() -> "No timesheets"; recent.all(::approved) -> "Approved"; else -> "Pending" }))
            .put("days", JSONArray(days))
    }

    /** Weekly pay periods, Monday to Sunday, paid the Friday after. */
    private fun pay(user: JSONObject, done: List<JSONObject>): JSONObject {
        val rateInfo = user.getJSONObject("pay")
        val rate = rateInfo.getDouble("base_hourly")
        val today = today()
        fun period(start: LocalDate) = done.filter { date(it) in start..start.plusDays(6) }
        val current = period(monday(today))
        val history = (1L..8L).map { monday(today).minusWeeks(it) }.filter { period(it).isNotEmpty() }.map { start ->
            val h = period(start).sumOf(::hours)
            JSONObject().put("period_start_date", "$start").put("period_end_date", "${start.plusDays(6)}").put("hours", round(h))
                .put("has_pay", rate > 0).put("gross_pay", round(h * rate)).put("status", if (start.plusDays(11) <= today) "paid" else "processed")
        }
        val year = done.filter { date(it).year == today.year }
        val weeks = year.map { monday(date(it)) }.distinct().size
        return JSONObject().put("unpaid_account", rate <= 0)
            .put("current_period", JSONObject().put("start_date", "${monday(today)}").put("end_date", "${monday(today).plusDays(6)}")
                .put("total_hours", round(current.sumOf(::hours))).put("approved_hours", round(current.filter(::approved).sumOf(::hours)))
                .put("pending_hours", round(current.filterNot(::approved).sumOf(::hours))).put("timesheet_count", current.size)
                .put("has_pay", rate > 0).put("estimated_gross", round(current.sumOf(::hours) * rate)))
            .put("rate", JSONObject().put("base_hourly", rate).put("pay_type", rateInfo.optString("pay_type", "hourly"))
                .put("employee_number", user.optString("employee_number")))
            .put("ytd", JSONObject().put("hours", round(year.sumOf(::hours))).put("pay_calculated", round(year.sumOf(::hours) * rate))
                .put("periods_total", weeks).put("periods_with_pay", if (rate > 0) weeks else 0))
            .put("year_to_date", JSONObject().put("year", today.year))
            .put("recent_periods", JSONArray(history.take(4))).put("pay_history", JSONArray(history))
    }

    private fun noteView(n: JSONObject): JSONObject {
        val v = visit(templates.getValue(n.getLong("appointment_id")))
        return JSONObject().copy(n, "id", "appointment_id", "note_text", "note_type").put("client_id", v.getLong("client_id"))
            .put("client", clientName(v.getLong("client_id"))).put("author_name", authorName(noteCaregiver(n)))
            .put("created_at", n.optString("created_at").ifEmpty { utc(date(v), n.getString("time")) })
            .put("scheduled_date", v.getString("scheduled_date")).put("scheduled_start_time", v.getString("scheduled_start_time"))
            .put("is_emergency", n.optBoolean("is_emergency")).put("added_after_clock_out", n.optBoolean("added_after_clock_out"))
    }

    private fun incidentView(i: JSONObject): JSONObject {
        val v = visit(templates.getValue(i.getLong("appointment_id")))
        return JSONObject().copy(i, "id", "appointment_id", "incident_type", "severity", "description", "location_description", "immediate_action")
            .put("client_id", v.getLong("client_id")).put("client", clientName(v.getLong("client_id")))
            .put("occurred_at", i.optString("occurred_at").ifEmpty { utc(date(v), i.getString("time")) })
            .put("reporter_name", authorName(noteCaregiver(i)))
    }

    private fun addNote(cg: Long, appointmentId: Long, text: String, type: String, at: String, afterClockOut: Boolean): Long {
        notes += JSONObject().put("id", ++nextId).put("appointment_id", appointmentId).put("caregiver_id", cg).put("note_text", text)
            .put("note_type", type).put("created_at", at.replace('T', ' ').removeSuffix("Z")).put("is_emergency", false)
            .put("added_after_clock_out", afterClockOut)
        return nextId
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private fun st(id: Long) = state.getOrPut(id) { JSONObject() }
    private fun gps() = data.getJSONObject("gps")
    private fun today(): LocalDate = LocalDate.now(zone)
    private fun monday(d: LocalDate): LocalDate = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    private fun date(v: JSONObject): LocalDate = LocalDate.parse(v.getString("scheduled_date"))
    private fun visits(cg: Long) = templates.values.filter { it.getLong("caregiver_id") == cg }.map(::visit)
        .sortedBy { it.getString("scheduled_date") + it.getString("scheduled_start_time") }
    private fun clientName(id: Long) = clients.getValue(id).getString("name")
    private fun noteClient(n: JSONObject) = templates[n.optLong("appointment_id")]?.getLong("client_id")
    private fun noteCaregiver(n: JSONObject) = if (n.has("caregiver_id")) n.getLong("caregiver_id") else templates.getValue(n.getLong("appointment_id")).getLong("caregiver_id")
    private fun authorName(cg: Long) = users.firstOrNull { it.optLong("caregiver_id") == cg }?.getString("display_name") ?: "Caregiver"
    private fun approved(v: JSONObject) = templates.getValue(v.getLong("id")).optString("approval") == "approved"
    private fun hours(v: JSONObject) =
        Duration.between(parseInstant(v.getString("check_in_time"))!!, parseInstant(v.getString("check_out_time"))!!).toMinutes() / 60.0
    private fun breakState(on: Boolean, since: String?, type: String?) = JSONObject().put("on_break", on)
        .put("break_started_at", since ?: JSONObject.NULL).put("break_type", type ?: JSONObject.NULL).put("shift_paused", on)

    /** The agency-zone wall time on [day] as a naive UTC "yyyy-MM-dd HH:mm:ss". */
    private fun utc(day: LocalDate, time: String) = naive(LocalDateTime.of(day, LocalTime.parse(time)).atZone(zone).toInstant())

    private fun JSONObject.copy(from: JSONObject, vararg keys: String) = apply { keys.forEach { if (from.has(it)) put(it, from.get(it)) } }

    private companion object {
        const val DATA_FILE = "stubs/us/dralemex/caregiver/stubs/office-data.json"
        const val M = "/modules/mobile"
        const val LOGO_PATH = "$M/agency-logo.png"
        const val UPDATE_HOST = "updates.vendor.example"
        const val COOKIE = "CCSESSID"
        const val RESULT_HEADER = "X-CareConnect-Login-Result"
        const val TRUST_PASSWORD = "changeit"
        const val ITERATIONS = 100_000
        const val MAX_PHOTO_BYTES = 10 * 1024 * 1024
        val CERTIFICATE: HeldCertificate by lazy {
            HeldCertificate.Builder()
                .addSubjectAlternativeName("office.example").addSubjectAlternativeName("updates.vendor.example")
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build()
        }
        val NAIVE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        fun ok() = JSONObject().put("success", true)
        fun fail(error: String) = JSONObject().put("success", false).put("error", error)
        fun naive(at: Instant): String = NAIVE.format(at.atOffset(ZoneOffset.UTC))
        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
        fun round(x: Double) = Math.round(x * 100) / 100.0
        fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

        /** RFC 3339 with Z or an offset, or a naive "yyyy-MM-dd HH:mm:ss" read as UTC. */
        fun parseInstant(s: String): Instant? = runCatching { OffsetDateTime.parse(s).toInstant() }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s.trim().replace(' ', 'T')).toInstant(ZoneOffset.UTC) }.getOrNull()

        fun body(ex: HttpExchange): ByteArray = ex.requestBody.readBytes()

        fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
            ex.responseHeaders.add("Content-Type", type)
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
        }

        fun json(ex: HttpExchange, code: Int, body: JSONObject) = send(ex, code, body.toString().toByteArray(), "application/json; charset=utf-8")
    }
}

/** Runs the stand-in on its own: `OfficeServer [port] [data file]`. */
fun main(args: Array<String>) {
    val server = OfficeServer(args.getOrNull(0)?.toInt() ?: 443, File(args.getOrNull(1) ?: "stubs/us/dralemex/caregiver/stubs/office-data.json")).start()
    val pem = File.createTempFile("office-stand-in", ".pem").apply { writeText(server.certificate.certificatePem()) }
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Office stand-in: ${server.baseUrl} and ${server.baseUrl.replace("office.example", "updates.vendor.example")} on 127.0.0.1:${server.port}")
    println("Certificate (PEM): ${pem.path}")
    server.logins.forEach { (user, password) -> println("  user $user / $password${if (user in server.refused) "  (refused: 403)" else ""}") }
}
