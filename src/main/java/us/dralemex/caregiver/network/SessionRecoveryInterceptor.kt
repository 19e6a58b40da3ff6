package us.dralemex.caregiver.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * On a 401, asks [renew] to recover the session and, if it succeeds, sends the request again.
 *
 * [renew] receives the connection generation observed before the request was sent, together with
 * the current replay budget.
 */
class SessionRecoveryInterceptor(
    private val generation: () -> Long = { 0L },
    private val renew: (staleGeneration: Long, budget: RecoveryBudget) -> Boolean
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestGeneration = generation()
        val response = chain.proceed(request)
        // Requests tagged NoRecovery treat a 401 as their own answer, not as a lost session.
        if (request.tag(SessionRecovery.NoRecovery::class.java) != null || response.code != 401) return response
        val budget = SessionRecovery.current.get() ?: RecoveryBudget()
        if (!renew(requestGeneration, budget)) return response
        response.close()
        return chain.proceed(request)
    }
}
