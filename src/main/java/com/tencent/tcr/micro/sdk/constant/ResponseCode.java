/*
 * Maps error-type strings to readable messages. The map is filled once when the class loads.
 */
package com.tencent.tcr.micro.sdk.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * Messages for the error types MicroUtils.getErrorType produces. Only the plain types are mapped,
 * so a type with an HTTP status suffix such as "clientError-404" maps to null.
 */
public class ResponseCode {
    /**
     * The map is a plain mutable HashMap. Any key without an entry, such as a type with a status
     * suffix, returns null, so callers need their own fallback.
     */
    public static final Map<String, String> ERROR_MAP = new HashMap<>();

    static {
        ERROR_MAP.put("timeoutError", "The request timed out");
        ERROR_MAP.put("parseError", "The response could not be parsed");
        ERROR_MAP.put("noConnectionError", "No connection to the server");
        ERROR_MAP.put("networkError", "A network error occurred");
        ERROR_MAP.put("clientError", "The server refused the request");
        ERROR_MAP.put("authFailureError", "The request was not authorized");
        ERROR_MAP.put("unknownError", "Unknown error");
    }
}
