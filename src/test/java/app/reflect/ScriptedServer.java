/*
 * Serves ReadbackHandlerTest as its StatsReader transport. Only sendWithBody is scripted; the
 * other three methods throw.
 */
package app.reflect;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import kotlin.jvm.functions.Function0;

/** Test double of a server: records each request (verb, url, body) and answers with the next scripted response. */
class ScriptedServer implements StatsReader {
    /**
     * Each entry is {method name, url, body}; body and json read index 2 of an entry.
     */
    final List<String[]> requests = new ArrayList<>();
    /**
     * A FIFO queue of replies; reply returns this so that calls can be chained.
     */
    final Queue<HttpResponse> responses = new ArrayDeque<>();

    ScriptedServer reply(int status, String body) {
        responses.add(new HttpResponse(status, body));
        return this;
    }

    String body(int index) {
        return requests.get(index)[2];
    }

    JsonObject json(int index) {
        return new Gson().fromJson(body(index), JsonObject.class);
    }

    @Override
    public HttpResponse sendWithBody(String url, String body, HttpMethod method, String authorization) {
        requests.add(new String[]{method.name(), url, body});
        // remove throws NoSuchElementException once the script is used up, so an unscripted extra
        // request fails the test.
        return responses.remove();
    }

    @Override
    public HttpResponse sendRequest(String url, String contentType, String body, HttpMethod method, String auth) {
        // This method and the two below are not scripted and throw on any call.
        throw new UnsupportedOperationException();
    }

    @Override
    public HttpResponse sendWithoutBody(String url, HttpMethod method, String authorization) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Function0<HttpResponse> asyncRequest(String url, HttpMethod method, String authorization) {
        throw new UnsupportedOperationException();
    }
}
