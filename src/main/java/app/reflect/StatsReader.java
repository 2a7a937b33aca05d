package app.reflect;

/**
 * An {@link HttpContent} used for a request/response exchange in steps (the readback of a key).
 */
public interface StatsReader extends HttpContent {

    /** The step of the exchange: the first request opens it, the later ones carry the data. */
    enum Mode {
        /**
         * FIRST goes as POST, SECOND as PUT.
         */
        FIRST(HttpMethod.POST),
        SECOND(HttpMethod.PUT);

        public final HttpMethod method;

        Mode(HttpMethod method) {
            this.method = method;
        }
    }

    default HttpResponse sendWithBody(String url, String body, Mode mode, String authorization) throws ApiException2 {
        return sendWithBody(url, body, mode.method, authorization);
    }
}
