// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk.internal;

import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.exceptions.VKApiException;

import java.io.IOException;

/**
 * One unit of work run by VK.execute on a background thread.
 */
public abstract class ApiCommand<T> {
    protected abstract T onExecute(VKApiManager manager) throws InterruptedException, VKApiException, IOException;

    public T execute(VKApiManager manager) throws InterruptedException, VKApiException, IOException {
        return onExecute(manager);
    }
}
