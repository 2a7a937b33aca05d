package app.reflect;

import com.assaabloy.mobilekeys.api.tsm.Environment;

/**
 * The server environments known by their code. No environment is built in, so a code other than 4 (the
 * configured environment, resolved by EndpointInfoReader) names none: the result is null.
 */
public final class Environments {

    private Environments() {
    }

    public static Environment fromCode(int code) {
        return null;
    }
}
