/*
 * Reads structured details out of a ChuteLicenseException's JSON response for two server error
 * codes: a cooldown for -234 and a seat limit for -254. Each method first checks the code and
 * returns null for any other code. It then uses the response only when it is a JsonObject, and
 * reads its fields through LicenseParser.INSTANCE, filling in defaults where a value is missing.
 */
package app.license;

import java.security.SecureRandom;
import java.util.List;

import json.JsonElement;
import json.JsonNull;
import json.JsonObject;
import app.util2.Clamp;
import strings.StringUtils;

public abstract class LicenseResponseParser {
    public static final SecureRandom random = new SecureRandom();

    /**
     * Any code other than -234 returns null, so a caller can tell a non-cooldown error apart from
     * a cooldown. For -234 the result is never null: when parseLong yields null the result is 60,
     * and otherwise the value goes through Clamp.clamp with bounds 1 and 60.
     */
    public static final Long parseCooldown(ChuteLicenseException chuteLicenseException) {
        JsonObject jsonObject;
        if (chuteLicenseException.code != -234) {
            return null;
        }
        // A response that is null or is not a JsonObject leaves jsonObject null, and parseLong is
        // then handed null instead of a field.
        JsonElement jsonElement = chuteLicenseException.response;
        if (jsonElement != null) {
            if (!(jsonElement instanceof JsonObject)) {
                jsonElement = null;
            }
            if (jsonElement != null) {
                jsonObject = jsonElement.asObject();
            } else {
                jsonObject = null;
            }
        } else {
            jsonObject = null;
        }
        Long cooldown = LicenseParser.INSTANCE.parseLong(jsonObject != null ? jsonObject.get("cooldown") : null);
        // the cooldown is kept between 1 and 60, defaulting to 60
        Long clamped = null;
        if (cooldown != null) {
            clamped = Clamp.clamp(cooldown, 1L, 60L);
        }
        return Long.valueOf(clamped != null ? clamped.longValue() : 60L);
    }

    /**
     * Returns null unless the code is -254 and the response is a JsonObject; otherwise it builds a
     * SeatLimit from the response fields.
     */
    public static final SeatLimit parseSeatLimit(ChuteLicenseException chuteLicenseException) {
        if (chuteLicenseException.code != -254) {
            return null;
        }
        JsonElement jsonElement = chuteLicenseException.response;
        if (jsonElement != null) {
            if (!(jsonElement instanceof JsonObject)) {
                jsonElement = null;
            }
            if (jsonElement != null) {
                JsonObject jsonObject = jsonElement.asObject();
                // devices is passed on exactly as parseList returns it, with no default.
                List devices = LicenseParser.INSTANCE.parseList(jsonObject.get("devices"));
                String rawPlatform = LicenseParser.INSTANCE.parseString(jsonObject.get("platform"));
                // platform is trimmed, and a missing value becomes the empty string, so a
                // SeatLimit built here never has a null platform.
                String trimmedPlatform = rawPlatform != null ? StringUtils.trim(rawPlatform).toString() : null;
                String platform = trimmedPlatform == null ? "" : trimmedPlatform;
                Integer typeCode = LicenseParser.INSTANCE.parseInt(jsonObject.get("atype"));
                // A missing atype or limit becomes 0.
                int typeCodeValue = typeCode != null ? typeCode.intValue() : 0;
                Integer limit = LicenseParser.INSTANCE.parseInt(jsonObject.get("limit"));
                int limitValue = limit != null ? limit.intValue() : 0;
                Integer needRemove = LicenseParser.INSTANCE.parseInt(jsonObject.get("need_remove"));
                // A missing need_remove defaults to 1, and after the floor below, 0 or -3 also
                // become 1, while 2 stays 2.
                int needRemoveValue = needRemove != null ? needRemove.intValue() : 1;
                // need_remove is at least 1
                if (needRemoveValue < 1) {
                    needRemoveValue = 1;
                }
                // A present can_replace value is read with parseBoolean, and the short-circuit
                // skips parseBoolean when the field is absent or JSON null.
                JsonElement canReplace = jsonObject.get("can_replace");
                // a missing or null can_replace counts as allowed
                boolean canReplaceValue = canReplace == null || canReplace instanceof JsonNull || LicenseParser.INSTANCE.parseBoolean(canReplace);
                return new SeatLimit(platform, typeCodeValue, limitValue, needRemoveValue, canReplaceValue, devices);
            }
        }
        return null;
    }
}
