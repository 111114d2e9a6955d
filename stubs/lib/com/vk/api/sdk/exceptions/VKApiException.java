// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {
    public VKApiException(String message) {
        super(message);
    }

    public VKApiException(Throwable cause) {
        super(cause);
    }
}
