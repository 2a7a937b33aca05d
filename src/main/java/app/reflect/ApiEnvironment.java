package app.reflect;

import com.assaabloy.mobilekeys.api.tsm.Environment;

import java.util.Collections;

/**
 * The HTTP client of the endpoint API, pinned to the configured environment when there is one.
 */
public class ApiEnvironment extends EndpointHttpClient {

    /** The form of a request sent with {@link #execute}. */
    public enum RequestFormat {
        /**
         * The only format, so every request sent through execute goes out as GET.
         */
        DEFAULT(HttpMethod.GET);

        final HttpMethod method;

        RequestFormat(HttpMethod method) {
            this.method = method;
        }
    }

    public ApiEnvironment() {
        super();
    }

    public ApiEnvironment(Environment environment) {
        // Pins the client to this one environment.
        super(Collections.singletonList(environment));
    }

    protected ApiEnvironment(int connectTimeout, int readTimeout, int writeTimeout) {
        // No environment list, so the client is not pinned; only the timeouts are set.
        super(null, connectTimeout, readTimeout, writeTimeout);
    }

    public HttpResponse execute(String url, String contentType, String body, RequestFormat format,
                                String authorization) throws ApiException2 {
        return sendRequest(url, contentType, body, format.method, authorization);
    }
}
