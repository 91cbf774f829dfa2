package com.beltanex.sdk;

/** Called on the upload's worker thread. */
public interface FYUploadLogListener {
    void onFinished(boolean success);
}
