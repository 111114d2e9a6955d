// Stand-in for the VK SDK (not served by any registry): only the members the app calls.
package com.vk.sdk.api;

import com.google.gson.annotations.SerializedName;

/**
 * The root object of every VK API answer: {"response": ...}.
 */
public class RootResponseDto<T> {

    @SerializedName("response")
    private T response;

    public T getResponse() {
        return response;
    }
}
