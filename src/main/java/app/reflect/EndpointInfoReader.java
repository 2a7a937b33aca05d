/*
 * Reads a Seos endpoint's parameters and data object over a secure-element session and combines
 * them into an EndpointInfo. fetchEndpointInfo opens the session and hands it to readEndpointInfo,
 * then closes it. It tries the admin parameters first and an empty Seos selection second.
 * readEndpointInfo runs two get-object commands and calls resolveEnvironment to reconcile the
 * endpoint's stored environment code with the environment given to the constructor.
 */
package app.reflect;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfoReader {

    private final SeosSecureElementSession sessionSource;
    private final SettingsStore settings;
    /**
     * May be null; resolveEnvironment treats null as no configured environment, which only
     * endpoints whose code is not 4 can pass.
     */
    private final Environment environment;

    public EndpointInfoReader(
            SeosSecureElementSession sessionSource,
            SettingsStore settings,
            Environment environment) {
        this.sessionSource = sessionSource;
        this.settings = settings;
        this.environment = environment;
    }

    /**
     * Both commands are executed and each result goes through CommandResultChecker.checkSuccess
     * before any response data is read, so the two checks always run in this order.
     */
    private EndpointInfo readEndpointInfo(Session session) {
        CommandResult epParamsResult = session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        CommandResultChecker.checkSuccess(epParamsResult,
                StringCodec.decode("",
                        (char) (MaskSeed.seed() ^ 0x980404ed),
                        (char) (MaskSeed.seed() ^ 0x98040421),
                        (char) (MaskSeed.seed() ^ 0x980404ca)));
        CommandResult epDataResult =
                session.execute(Commands.getSeosObject(SeosObjects.dataObject(EndpointData.DATA_OBJECT_ID)));

        CommandResultChecker.checkSuccess(epDataResult,
                StringCodec.decode("",
                        (char) (MaskSeed.seed() ^ 0x980404f3),
                        (char) (MaskBase.base() ^ 0x4cdef9c5),
                        (char) (MaskKey.key() ^ 0xba093eb9)));

        // These defaults stand when the data-object command returns no response data;
        // resolveEnvironment is then skipped entirely and the EndpointInfo carries a null
        // environment.
        EndpointData endpointData = EndpointData.UNKNOWN;
        Environment env = null;
        if (epDataResult.hasResponseData()) {
            endpointData = EndpointData.fromSeosData(((DataObject)epDataResult.responseData()).seosData());
            env = resolveEnvironment(endpointData);
        }

        // Parameters are required: without them no EndpointInfo is built and a
        // SecureElementException is thrown, even when endpoint data was read.
        if (epParamsResult.hasResponseData()) {
            // The access token is read from settings at this moment, and the settings object
            // itself is passed along too.
            return new EndpointInfo(endpointData, env,
                    (EndpointParameters) epParamsResult.responseData(),
                    session.selectionResult(), settings.getAccessToken(), settings);
        } else {
            throw new SecureElementException(
                    StringCodec.decode("",
                            (char) (MaskSeed.seed() ^ 0x98040448),
                            (char) (MaskBase.base() ^ 0x4cdef9c6),
                            (char) (MaskSeed.seed() ^ 0x980404ca)));
        }
    }

    /**
     * The checks run in order. A configured environment whose code differs from the endpoint's is
     * rejected first, so with configured code 2, endpoint code 4 fails here rather than deferring.
     */
    private Environment resolveEnvironment(EndpointData endpointData) {
        int envCode = endpointData.environmentCode();

        if (environment != null && environment.code() != envCode) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR,
                    StringCodec.decodePair("",
                            (char) (MaskBase.base() ^ 0x4cdef96d),
                            (char) (MaskKey.key() ^ 0xba093eb1)));
        }

        // Code 4 defers to the configured environment, which must then be present.
        if (environment == null && envCode == 4) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR,
                    StringCodec.decodePair("",
                            (char) (MaskSeed.seed() ^ 0x98040441),
                            (char) (MaskSalt.salt() ^ 0xaa995516)));
        }

        // Example: configured code 3 with endpoint code 3 returns Environments.fromCode(3), not
        // the configured object; endpoint code 4 with configured code 4 returns the configured
        // object.
        return envCode != 4 ? Environments.fromCode(endpointData.environmentCode()) : environment;
    }

    /**
     * A SessionException from the fallback open propagates to the caller. The finally block closes
     * whichever session was opened, including when readEndpointInfo throws.
     */
    public EndpointInfo fetchEndpointInfo() throws SessionException {
        Session session = null;
        try {
            try {
                // Only a SessionException here triggers the fallback; any other exception leaves
                // this method with no session to close.
                session = sessionSource.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            } catch (SessionException e) {
                // Fall back to an empty Seos selection with the Genesis privacy keyset.
                GenesisPrivacyKeyset privacyKeyset = new GenesisPrivacyKeyset();
                SessionParameters genesisParams = new SessionParameters.Builder()
                        .setSelection(Select.selectEmptySeos())
                        .setPrivacyKeyset(privacyKeyset)
                        .build();
                session = sessionSource.openSession(genesisParams);
            }

            return readEndpointInfo(session);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
