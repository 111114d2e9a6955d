// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk;

/**
 * Result of VK.execute, called on the main thread.
 */
public interface VKApiCallback<T> {
    void success(T result);
    void fail(Exception error);
}
