package app.reflect;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.List;

/**
 * The result of an offline script run.
 */
public class ScriptResult {

    public ScriptResult(List<ApduResult> responses) {
    }
}
