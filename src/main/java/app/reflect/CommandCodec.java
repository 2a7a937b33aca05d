/*
 * Decodes the JSON of an endpoint API setup command in two passes with one shared Gson: the
 * commandType field is read first, then the whole object is parsed again into the DTO class that
 * type selects.
 */
package app.reflect;

import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommandType;
import com.assaabloy.mobilekeys.endpointApi.dto.SkmsAction;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Decodes a setup command sent by the endpoint API into the DTO of its command type.
 */
public final class CommandCodec {

    private static final Gson GSON = new Gson();

    private CommandCodec() {
    }

    public static SetupCommand decodeCommand(String json) {
        JsonObject object = GSON.fromJson(json, JsonObject.class);
        JsonElement type = object.get("commandType");
        // Gson gives null for a JSON null or an enum name it does not know, so those cases and a
        // missing field all end in the exception below.
        SetupCommandType commandType = type == null ? null : GSON.fromJson(type, SetupCommandType.class);
        if (commandType == null) {
            throw new IllegalArgumentException("Unknown setup command type: " + type);
        }
        switch (commandType) {
            case AKE:
                return GSON.fromJson(object, AkeCommand.class);
            case POLL:
                return GSON.fromJson(object, PollForMoreData.class);
            case SKMS_ACTION:
                return GSON.fromJson(object, SkmsAction.class);
            default:
                throw new IllegalArgumentException("Unsupported setup command type: " + commandType);
        }
    }
}
