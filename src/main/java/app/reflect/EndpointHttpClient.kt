package app.reflect

import com.assaabloy.mobilekeys.api.tsm.Environment
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.ConnectionSpec
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.bouncycastle.util.encoders.Base64
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A generic HTTP client for issuing requests to HTTP(s) servers, based on the OkHttp library.
 *
 *
 * Unless plain text is enabled, the client only allows the modern TLS connection spec.
 *
 *
 * Cookies received from the endpoints are kept in an [app.reflect.InMemoryCookieJar] and sent back on
 * subsequent requests.
 *
 * @param pinning         the environments whose hosts get pinned to their public keys, or `null` for no pinning.
 * @param connectTimeout  connection timeout in milliseconds.
 * @param readTimeout     read timeout in milliseconds.
 * @param writeTimeout    write timeout in milliseconds.
 * @param enablePlainText if `true`, the connection specs are not restricted to TLS.
 *
 * @see app.reflect.HttpContent
 * @see HttpResponse
 */
internal open class EndpointHttpClient @JvmOverloads constructor(
    pinning: List<Environment>? = null,
    connectTimeout: Int = CONNECT_TIMEOUT_MS,
    readTimeout: Int = READ_TIMEOUT_MS,
    writeTimeout: Int = WRITE_TIMEOUT_MS,
    enablePlainText: Boolean = false
) : HttpContent, StatsReader {
    companion object {
        @JvmField
        val SHARED_TEXT: String = StringDecoder.decodePair(
            "",
            (AlphaKey.value() xor 0x4cdef9bd).toChar(),
            (BetaKey.value() xor 0x980404cb.toInt()).toChar()
        )

        private val CHARSET = Charset.forName(
            StringDecoder.decodeTriple(
                "",
                (AlphaKey.value() xor 0x4cdef9ca).toChar(),
                (BetaKey.value() xor 0x98040484.toInt()).toChar(),
                (GammaKey.value() xor 0xaa995510.toInt()).toChar()
            )
        )
        //The maximum time in milliseconds to wait while connecting for this client
        const val CONNECT_TIMEOUT_MS = 6000

        //The maximum time in milliseconds to wait while reading from a stream.
        const val READ_TIMEOUT_MS = 15000

        //The maximum time in milliseconds to wait while writing to a stream.
        const val WRITE_TIMEOUT_MS = 5000

        //The media type of non-empty request bodies sent with the matching content type
        private val MEDIA_TYPE = StringDecoder.decodePair(
                "",
                (AlphaKey.value() xor 0x4cdef992).toChar(),
                (BetaKey.value() xor 0x980404cf.toInt()).toChar()
            ).toMediaTypeOrNull()
    }

    //the inmemory cookie jar of this endpoint http client
    private val cookieJar = InMemoryCookieJar()

    //the client that does the actual work
    private val httpClient: OkHttpClient

    //the logger of this client
    private val logger: Logger = LoggerFactory.getLogger(EndpointHttpClient::class.java)!!

    init {
        //Ensures that only tls connections are allowed
        val secureConnectionSpec: ConnectionSpec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).build()

        val clientBuilder = OkHttpClient.Builder()
            .connectTimeout(connectTimeout.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(readTimeout.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(writeTimeout.toLong(), TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .retryOnConnectionFailure(true)
            .cookieJar(cookieJar)
            .also { if (!enablePlainText) it.connectionSpecs(listOf(secureConnectionSpec)) }
            .also {
                if (pinning != null)
                    it.certificatePinner(pinning.fold(CertificatePinner.Builder()) { cp, env ->
                        cp.add(env.host(), env.publicKey())
                    }.build())
            }
        httpClient = clientBuilder.build()

    }

    /**
     * Constructs an instance of [okhttp3.Call] which issues http requests.
     *
     * @param method        the http method of the request.
     * @param url           the [URL] to which the request is send too.
     * @param contentType   the content type of the request. Refer to [HttpContent].
     * @param body          the body of the request. If `null` or if the method is GET, no body is added to the request.
     * @param authorization the authorization to be used for the request. If null the basic authentication from the url
     * is used instead.
     *
     * @return the instance of [Call] which allows to invoke a http request.
     *
     * @see HttpContent
     */
    private fun buildRequest(
        method: HttpContent.HttpMethod,
        url: URL,
        contentType: String,
        body: String?,
        authorization: String?
    ): Call {
        val requestBuilder = Request.Builder()
            .url(url)
            .addHeader(
                StringDecoder.decodeTriple(
                    "",
                    (DeltaKey.value() xor 0xba093e58.toInt()).toChar(),
                    (AlphaKey.value() xor 0x4cdef998).toChar(),
                    (BetaKey.value() xor 0x980404c8.toInt()).toChar()
                ), contentType
            )
            .addHeader(
                StringDecoder.decodeTriple(
                    "",
                    (AlphaKey.value() xor 0x4cdef94a).toChar(),
                    (DeltaKey.value() xor 0xba093e77.toInt()).toChar(),
                    (GammaKey.value() xor 0xaa995515.toInt()).toChar()
                ), contentType
            )


        val requestBody: RequestBody? =
            if (method == HttpContent.HttpMethod.GET || body == null) {
                null
            } else {
                if (body.isNotEmpty() && contentType == StringDecoder.decodeTriple(
                        "",
                        (DeltaKey.value() xor 0xba093e78.toInt()).toChar(),
                        (BetaKey.value() xor 0x98040486.toInt()).toChar(),
                        (DeltaKey.value() xor 0xba093ebd.toInt()).toChar()
                    )
                )
                    body.toRequestBody(MEDIA_TYPE)
                else
                    body.toRequestBody(contentType.toMediaTypeOrNull())
            }

        requestBuilder.method(method.name, requestBody)
        if (authorization != null) {
            requestBuilder.addHeader(
                StringDecoder.decodeTriple(
                    "",
                    (DeltaKey.value() xor 0xba093e2e.toInt()).toChar(),
                    (DeltaKey.value() xor 0xba093ecd.toInt()).toChar(),
                    (GammaKey.value() xor 0xaa995510.toInt()).toChar()
                ), authorization
            )
        } else if (url.userInfo != null) {
            val authBytes = url.userInfo.toByteArray(CHARSET)
            val encodedAuth = Base64.encode(authBytes)
            val credentialsBase64 = StringDecoder.decodePair(
                "",
                (BetaKey.value() xor 0x9804042b.toInt()).toChar(),
                (AlphaKey.value() xor 0x4cdef9a2).toChar()
            ) + String(encodedAuth, CHARSET)
            requestBuilder.addHeader(
                StringDecoder.decodePair(
                    "",
                    (DeltaKey.value() xor 0xba093e08.toInt()).toChar(),
                    (AlphaKey.value() xor 0x4cdef9a3).toChar()
                ), credentialsBase64
            )
        }
        return httpClient.newCall(requestBuilder.build())
    }


    /**
     * Translates an instance of [okhttp3.Response] to an [HttpResponse]. It also prepares the response for logging.
     *
     * @param response the native [Response] to be translated.
     * @param url       the [URL] to which the request was been based on.
     *
     * @return the [HttpResponse] instance of the provided [Response]
     * @throws ApiException2 if the response code is 503.
     */
    @Throws(IOException::class, ApiException2::class)
    private fun parseResponse(response: Response, url: URL): HttpResponse {
        val statusCode = response.code
        val body = response.body?.string()
        logResponse(url, statusCode, body)

        if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
            throw ApiException2(
                StringDecoder.decodeTriple(
                    "",
                    (BetaKey.value() xor 0x980404ee.toInt()).toChar(),
                    (DeltaKey.value() xor 0xba093e0f.toInt()).toChar(),
                    (AlphaKey.value() xor 0x4cdef9a1).toChar()
                )
            )
        }
        return HttpResponse(statusCode, body)
    }

    /**
     * Collects the log details of a request: the method [HttpContent.HttpMethod], the url and the redacted [body].
     *
     * @param url    the url of the request.
     * @param body   the body of the request.
     * @param method the [HttpContent.HttpMethod] which is associated with the request.
     */
    private fun logRequest(url: String, body: String?, method: HttpContent.HttpMethod) {
        val logArguments = arrayOf<Any?>(method.name, url, redactBody(body))
    }

    /**
     * Collects the log details of a response produced by invoking a request.
     *
     * @param url        the url of the request to which the response is bound to.
     * @param statusCode the [Int] code of the response.
     * @param body       the [String] containing the body of the response.
     */
    private fun logResponse(url: URL, statusCode: Int, body: String?) {
        if (HttpResponse.isSuccessStatus(statusCode)) {
            val logArguments = arrayOf<Any?>(statusCode, url.toString(), body)
        } else {
            val logArguments = arrayOf<Any?>(url.toString(), statusCode, body)
        }
    }

    private fun redactBody(body: String?): String? {
        var maybeBody = body

        if (body != null) {
            val referencesToken = body.contains(EndpointApiProperty.ACCESS_TOKEN.value(), ignoreCase = true)
            val referencesDevice = body.contains(EndpointApiProperty.PUSH_ID.value(), ignoreCase = true)
            if (referencesDevice || referencesToken) {
                maybeBody = null
                try {
                    val jsonObject = Gson().fromJson(body, JsonElement::class.java).asJsonObject
                    val attributes = jsonObject.get(
                        StringDecoder.decodePair(
                            "",
                            (BetaKey.value() xor 0x9804048b.toInt()).toChar(),
                            (GammaKey.value() xor 0xaa995517.toInt()).toChar()
                        )
                    )
                    removeSensitiveFields(attributes?.asJsonObject)
                    maybeBody = jsonObject.toString()
                } catch (e: Exception) {
                    // a body that cannot be redacted is dropped
                }
            }
        }
        return maybeBody
    }

    private fun removeSensitiveFields(jsonObject: JsonObject?) {
        jsonObject?.remove(EndpointApiProperty.ACCESS_TOKEN.value())
        jsonObject?.remove(EndpointApiProperty.PUSH_ID.value())
    }

    /**
     * Sends a [okhttp3.Request] based on the provided parameters.
     *
     * @param url           the url of the request
     * @param contentType   the content type of the request
     * @param body          the body of the request
     * @param method        the [HttpContent.HttpMethod] which is bound to the request
     * @param authorization the authorization of the request
     * @return the [HttpResponse] related to the invocation of the method.
     * @throws ApiException2 if an error occurs.
     *
     * @see HttpContent.HttpMethod
     *
     * @see HttpResponse
     */
    @Throws(ApiException2::class)
    override fun sendRequest(
        url: String,
        contentType: String,
        body: String?,
        method: HttpContent.HttpMethod,
        authorization: String?
    ): HttpResponse {
        logRequest(url, body, method)
        try {
            val originalUrl = URL(url)
            val call = buildRequest(method, originalUrl, contentType, body, authorization)
            val response = call.execute()

            return parseResponse(response, originalUrl)
        } catch (e: Exception) {
            throw ApiException2(e.message, e)
        }

    }

    /**
     * Sends a http request without a body to the given url using the given method and returns the [HttpResponse].
     *
     * @param url           the url for where to send the request.
     * @param method        the [HttpContent.HttpMethod] which corresponds to the request.
     * @param authorization the authorization string which gets propagated to the http request.
     *
     * @return the [HttpResponse] of the request.
     *
     * @throws [ApiException2] if the request fails or the response code is 503.
     *
     * @see HttpResponse
     *
     * @see HttpContent.HttpMethod
     */
    @Throws(ApiException2::class)
    override fun sendWithoutBody(
        url: String,
        method: HttpContent.HttpMethod,
        authorization: String?
    ) = sendRequest(
        url,
        StringDecoder.decodePair(
            "",
            (DeltaKey.value() xor 0xba093eb6.toInt()).toChar(),
            (BetaKey.value() xor 0x980404ca.toInt()).toChar()
        ),
        null,
        method,
        authorization
    )

    @Throws(ApiException2::class)
    override fun sendWithBody(
        url: String,
        body: String?,
        method: HttpContent.HttpMethod,
        authorization: String?
    ) = sendRequest(
        url,
        StringDecoder.decodePair(
            "",
            (GammaKey.value() xor 0xaa995520.toInt()).toChar(),
            (GammaKey.value() xor 0xaa99551c.toInt()).toChar()
        ),
        body,
        method,
        authorization
    )

    @Throws(ApiException2::class)
    override fun asyncRequest(
        url: String,
        method: HttpContent.HttpMethod,
        authorization: String?
    ): () -> HttpResponse = { sendWithoutBody(url, method, authorization) }
}
