// Stand-in for the VK SDK (com.vk.api.sdk; not served by any registry): only the members the app calls.
package com.vk.api.sdk;

import android.net.Uri;

/**
 * A multipart POST of one file to an upload URL.
 */
public class VKHttpPostCall {
    final String mUrl;
    final String mArgName;
    final Uri mFileUri;
    final String mFileName;

    private VKHttpPostCall(Builder builder) {
        mUrl = builder.mUrl;
        mArgName = builder.mArgName;
        mFileUri = builder.mFileUri;
        mFileName = builder.mFileName;
    }

    public static class Builder {
        private String mUrl;
        private String mArgName;
        private Uri mFileUri;
        private String mFileName;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        public Builder args(String name, Uri fileUri, String fileName) {
            mArgName = name;
            mFileUri = fileUri;
            mFileName = fileName;
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(this);
        }
    }
}
