/*
 * Builds the Retrofit service for the show endpoints on an OkHttp client. Without a context, the
 * client has no disk cache and only ApiKeyInterceptor adds the key. With a context, it gets a disk
 * cache in the app cache directory and CacheInterceptor, which uses isNetworkAvailable and
 * MAX_STALE_SECONDS to add both the key and the cache headers. Either interceptor calls
 * deriveApiKey on every request.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import app.core.EncodedData
import com.torvatec.closer.data.AvailableShowsResponse
import com.torvatec.closer.data.LiveShowResponse
import com.torvatec.closer.data.UpcomingShowsResponse
import okhttp3.Cache
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.Call
import retrofit2.http.GET
import java.io.IOException
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

object ShowsApi {
    /**
     * 5,000,000 bytes, decimal rather than 5 MiB.
     */
    private val CACHE_SIZE_BYTES: Long = 5 * 1000 * 1000
    /**
     * 7 days, i.e. 604800 seconds.
     */
    val MAX_STALE_SECONDS = TimeUnit.DAYS.toSeconds(7)

    fun createService(context: Context? = null): ShowsService {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC

        val client = if (context == null) {
            okhttp3.OkHttpClient.Builder()
                    .addInterceptor(interceptor)
                    .addInterceptor(ApiKeyInterceptor)
                    .build()
        } else {
            val httpCacheDirectory = context.cacheDir
            val cache = Cache(httpCacheDirectory, CACHE_SIZE_BYTES)
            okhttp3.OkHttpClient.Builder()
                    .cache(cache)
                    .addInterceptor(interceptor)
                    .addInterceptor(CacheInterceptor(context))
                    .build()
        }

        val gson = com.google.gson.Gson()
        // The system property closer.api.url points the app at another server, e.g. the stub server.
        val retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("closer.api.url", "https://close-api.example/close-api/"))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

        return retrofit.create(ShowsService::class.java)

    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = cm.activeNetworkInfo
        // activeNetworkInfo is null when no network is active, which counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    interface ShowsService {
        @GET("upcoming")
        fun getUpcomingShows(): Call<UpcomingShowsResponse>

        @GET("archive")
        fun getArchiveShows(): Call<AvailableShowsResponse>

        @GET("live")
        fun getLiveShows(): Call<LiveShowResponse>
    }

    // The key is the seed's characters 7..75, skipping every index divisible by 3 or 7.
    @Throws(IOException::class)
    fun deriveApiKey(): String {
        // Decoding as US-ASCII maps each byte to one character, so slice throws if there are fewer
        // than 76 bytes; filterIndexed counts from the slice's start, so of the 69 sliced
        // characters 29 are dropped and 40 remain.
        return String(EncodedData.encodedBytes, Charset.forName("US-ASCII"))
                .slice(IntRange(7, 75))
                .filterIndexed { index, _ ->
                    index % 3 != 0 && index % 7 != 0
                }
    }
}
