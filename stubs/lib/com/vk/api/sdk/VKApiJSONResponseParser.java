// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk;

import org.json.JSONObject;

public interface VKApiJSONResponseParser<T> {
    T parse(JSONObject response) throws Exception;
}
