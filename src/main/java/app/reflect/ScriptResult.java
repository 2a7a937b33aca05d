package app.reflect;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The responses of an offline script, one a command run.
 */
public class ScriptResult {

    private final List<ApduResult> responses;

    public ScriptResult(List<ApduResult> responses) {
        this.responses = new ArrayList<>(responses);
    }

    public List<ApduResult> getResponses() {
        return responses;
    }
}
