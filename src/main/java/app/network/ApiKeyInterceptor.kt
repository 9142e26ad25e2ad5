/*
 * Adds the derived API key as the x-api-key header to every request passing through the client.
 */
package app.network

import okhttp3.Interceptor
import okhttp3.Response

internal object ApiKeyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain?): Response {
        val key = ShowsApi.deriveApiKey()
        var original = chain!!.request()

        val request = original.newBuilder()
                .header("x-api-key", key)
                .build()

        return chain.proceed(request)
    }

}
