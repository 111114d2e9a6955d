// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk.requests;

import com.vk.api.sdk.VKApiJSONResponseParser;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A call of one VK API method (https://api.vk.com/method/<method>); subclasses parse the JSON answer.
 */
public abstract class VKRequest<T> extends ApiCommand<T> implements VKApiJSONResponseParser<T> {
    private final String mMethod;
    private final String mVersion;
    private final Map<String, String> mParams = new LinkedHashMap<>();

    public VKRequest(String method, String version) {
        mMethod = method;
        mVersion = version;
    }

    public void addParam(String name, int value) {
        mParams.put(name, String.valueOf(value));
    }

    public void addParam(String name, String value) {
        mParams.put(name, value);
    }

    @Override
    protected T onExecute(VKApiManager manager) throws InterruptedException, VKApiException, IOException {
        return manager.executeMethod(mMethod, mVersion, mParams, this);
    }

    @Override
    public abstract T parse(JSONObject response) throws Exception;
}
