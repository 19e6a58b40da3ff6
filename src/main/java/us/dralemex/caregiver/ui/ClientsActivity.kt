/*
 * Lists the clients assigned to the signed-in caregiver from the reference cache. Tapping a card
 * opens ClientDetailsActivity with that client's id. The list is drawn again on every resume and
 * on every reference-cache change. Each redraw cancels the read still in flight, reads on the IO
 * dispatcher and then fills the views on the main thread.
 */
package us.dralemex.caregiver.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import us.dralemex.caregiver.App
import us.dralemex.caregiver.R
import us.dralemex.caregiver.data.CacheChanges
import us.dralemex.caregiver.data.ReferenceRepository
import us.dralemex.caregiver.databinding.ActivityClientsBinding
import us.dralemex.caregiver.databinding.ItemClientCardBinding
import us.dralemex.caregiver.location.LocationActivity

class ClientsActivity : LocationActivity() {
    private lateinit var ui: ActivityClientsBinding
    private val app by lazy { application as App }
    /**
     * The render still running, if any; render cancels it before starting another, so two reads
     * can't both add cards to the list.
     */
    private var cacheRead: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ui = ActivityClientsBinding.inflate(layoutInflater)
        setContentView(ui.root)
        observeCache(CacheChanges.reference) { render() }
        bindCareConnectHeader(
            ui.clientsHeader,
            app,
            "My Clients",
            "Clients assigned to you",
            R.drawable.ic_clients_24,
        )
        ui.clientsHeader.root.setBackgroundResource(R.drawable.bg_header_teal)
        ui.clientsHeader.headerBack.run {
            visibility = View.VISIBLE
            setOnClickListener { finish() }
        }
        bindMainNavigation(ui.clientsBottomNav, null, R.color.cc_teal)
    }

    override fun onResume() {
        super.onResume()
        render()
    }

    private fun render() {
        // Without this cancel, a resume and a cache change close together could each add a full
        // set of cards.
        cacheRead?.cancel()
        cacheRead = lifecycleScope.launch {
            val clients = withContext(Dispatchers.IO) {
                // Any failure reading the cache shows the empty state with a count of 0, not an
                // error.
                runCatching { app.reference.clients(app.auth.caregiverId()) }.getOrDefault(emptyList())
            }
            ui.clientsCount.text = clients.size.toString()
            ui.clientsEmpty.visibility = if (clients.isEmpty()) View.VISIBLE else View.GONE
            ui.clientsList.visibility = if (clients.isEmpty()) View.GONE else View.VISIBLE
            // The list is cleared before adding, so each render replaces the cards and does not
            // append to them.
            ui.clientsList.removeAllViews()
            clients.forEach { client -> ui.clientsList.addView(clientCard(client).root) }
        }
    }

    private fun clientCard(client: JSONObject): ItemClientCardBinding {
        val row = ItemClientCardBinding.inflate(layoutInflater, ui.clientsList, false)
        row.clientName.text = ReferenceRepository.text(client, "name") ?: "Client"
        val count = client.optInt("appointment_count", 0)
        row.clientAppointments.text = "$count ${if (count == 1) "appointment" else "appointments"}"
        // For example, "12 Oak St", "Springfield", "IL" and "62701" give "12 Oak St, Springfield,
        // IL 62701". With no state or zip, the joined piece is blank and is dropped. distinct
        // removes a part that repeats exactly, such as the same text in address and city.
        val address = listOf(
            ReferenceRepository.text(client, "address"),
            ReferenceRepository.text(client, "city"),
            listOfNotNull(
                ReferenceRepository.text(client, "state"),
                ReferenceRepository.text(client, "zip_code"),
            ).joinToString(" ").takeIf { it.isNotBlank() },
        ).filterNotNull().distinct().joinToString(", ")
        row.clientAddress.text = address.ifBlank { "No address on file" }
        row.clientPhone.text = ReferenceRepository.text(client, "phone") ?: "No phone on file"
        // One listener serves both the whole card and its view button. The id comes from optLong,
        // which gives 0 when "id" is missing.
        val openDetails = View.OnClickListener {
            startActivity(
                Intent(this, ClientDetailsActivity::class.java)
                    .putExtra("client_id", client.optLong("id")),
            )
        }
        row.root.setOnClickListener(openDetails)
        row.clientView.setOnClickListener(openDetails)
        return row
    }
}
