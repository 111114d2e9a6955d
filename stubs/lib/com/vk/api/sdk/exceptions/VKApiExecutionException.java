// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk.exceptions;

/**
 * An error answer of the VK API ({"error": {"error_code", "error_msg"}}).
 */
public class VKApiExecutionException extends VKApiException {
    private final int mCode;

    public VKApiExecutionException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
