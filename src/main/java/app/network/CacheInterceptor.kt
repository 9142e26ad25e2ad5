/*
 * Sets cache rules and the API key on each request, choosing by connectivity: online, a cached
 * response up to 5 seconds old may serve; offline, only the cache answers.
 */
package app.network

import android.content.Context
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class CacheInterceptor(private val context: Context) : Interceptor {

    override fun intercept(chain: Interceptor.Chain?): Response {
        val key = ShowsApi.deriveApiKey()

        var request: Request = chain!!.request()
        // Offline, only cached responses up to MAX_STALE_SECONDS old are accepted.
        request = if (ShowsApi.isNetworkAvailable(context)) {
            // The key is set here because the cached client has no ApiKeyInterceptor.
            request.newBuilder().header("Cache-Control", "public, max-age=" + 5).header("x-api-key", key).build()
        } else {
            request.newBuilder().header("Cache-Control", "public, only-if-cached, max-stale=" + ShowsApi.MAX_STALE_SECONDS.toString()).header("x-api-key", key).build()
        }
        return chain.proceed(request)
    }

}
