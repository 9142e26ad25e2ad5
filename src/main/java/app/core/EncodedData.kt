package app.core

/**
 * Seed that ShowsApi.deriveApiKey slices the x-api-key from (it needs at least 76 ASCII bytes).
 * Placeholder: 80 fixed pseudo-random characters, not the service's real seed, so the derived
 * key opens nothing; the stub server only logs it.
 */
object EncodedData {
    @JvmField
    val encodedBytes: ByteArray = "eCnWJHOY6UF2EkNqdM5QdDG2tXKAU6ucPQ0BKBi1MwijCFmIS3WTKWAdhgDoMn9HUZygx0ccKdWCNks0"
            .toByteArray(Charsets.US_ASCII)
}
