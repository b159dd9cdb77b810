/*
 * Reads numbers from json-simple objects and converts them to the type the caller asks for.
 * json-simple parses whole numbers as Long and decimals as Double. Missing keys, other value types
 * and a null object give null from the object getters and 0 from the primitive ones. getErrorJson
 * builds a failure object with the same "error_code" key that getErrorCode reads.
 */
package net.velrotor.java;

import android.content.Context;

import org.json.simple.JSONObject;

public class JSONUtil {
    public static final Integer getInteger(JSONObject json, String key) {
        if (json == null) {
            return null;
        } else {
            Object jsonValue = json.get(key);
            if (jsonValue instanceof Long) {
                // Long narrows with intValue, so values outside the int range wrap. A Double
                // truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
                return ((Long)jsonValue).intValue();
            } else if (jsonValue instanceof Integer) {
                return (Integer)jsonValue;
            } else {
                return jsonValue instanceof Double ? ((Double)jsonValue).intValue() : null;
            }
        }
    }

    public static final int getInt(JSONObject json, String key) {
        if (json == null) {
            return 0;
        } else {
            Integer value = getInteger(json, key);
            return value == null ? 0 : value;
        }
    }

    public static final long getLong(JSONObject json, String key) {
        if (json == null) {
            return 0L;
        } else {
            Long value = getLongObj(json, key);
            return value == null ? 0L : value;
        }
    }

    public static final Long getLongObj(JSONObject json, String key) {
        if (json == null) {
            return null;
        } else {
            Object jsonValue = json.get(key);
            if (jsonValue instanceof Long) {
                return (Long)jsonValue;
            } else if (jsonValue instanceof Integer) {
                return ((Integer)jsonValue).longValue();
            } else {
                return jsonValue instanceof Double ? ((Double)jsonValue).longValue() : null;
            }
        }
    }

    public static final Double getDouble(JSONObject json, String key) {
        if (json == null) {
            return null;
        } else {
            Object jsonValue = json.get(key);
            // Only Long and Double are converted, so an Integer value gives null.
            if (jsonValue instanceof Long) {
                return ((Long)jsonValue).doubleValue();
            } else {
                return jsonValue instanceof Double ? (Double)jsonValue : null;
            }
        }
    }

    public static final int getErrorCode(JSONObject json) {
        if (json == null) {
            return 0;
        } else {
            return getInt(json, "error_code");
        }
    }

    public static final JSONObject getErrorJson(Context mContext, int errorCode, String message) {
        JSONObject rst = new JSONObject();
        rst.put("result", "failed");
        rst.put("error_code", errorCode);
        // When message is empty, the text comes from the error code's string resource. A resource
        // id of 0 or less leaves the message empty, and then the "message" key is left out.
        if (StringUtil.isEmpty(message)) {
            int messageResId = kr.co.pelsanex.farmingwholesale.Error.getErrorMessageResIds(errorCode);
            if (messageResId > 0) {
                message = mContext.getString(messageResId);
            }
        }

        if (StringUtil.isNotEmpty(message)) {
            rst.put("message", message);
        }

        return rst;
    }
}
