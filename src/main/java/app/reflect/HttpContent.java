package app.reflect;

import kotlin.jvm.functions.Function0;

/**
 * An HTTP client of the endpoint API and of the other servers the SDK talks to.
 *
 * @see EndpointHttpClient
 */
public interface HttpContent {

    /** The HTTP verb of a request; its name is sent as the method. */
    enum HttpMethod {
        /**
         * The constant's name is sent as the method, so these names must be valid HTTP verbs.
         */
        GET,
        POST,
        PUT
    }

    /** What a request to the endpoint API carries, and so which verb it is sent with. */
    enum Payload {
        /**
         * Both payloads go out as POST; post() takes the verb from here, so a new payload needs
         * its own verb.
         */
        REDEEM(HttpMethod.POST),
        ACKNOWLEDGE(HttpMethod.POST);

        public final HttpMethod method;

        Payload(HttpMethod method) {
            this.method = method;
        }
    }

    HttpResponse sendRequest(String url, String contentType, String body, HttpMethod method, String authorization)
            throws ApiException2;

    HttpResponse sendWithoutBody(String url, HttpMethod method, String authorization) throws ApiException2;

    HttpResponse sendWithBody(String url, String body, HttpMethod method, String authorization) throws ApiException2;

    Function0<HttpResponse> asyncRequest(String url, HttpMethod method, String authorization) throws ApiException2;

    /**
     * Sends an endpoint API request: the body with the verb of its payload.
     */
    default HttpResponse post(String url, String body, Payload payload, String authorization)
            throws EndpointIoException {
        // The payload only chooses the verb; the body and authorization are passed on unchanged.
        return sendWithBody(url, body, payload.method, authorization);
    }
}
