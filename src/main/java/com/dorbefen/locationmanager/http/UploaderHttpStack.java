package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The uploader's HTTP stack: Volley's HurlStack does the HTTP.
 */
class UploaderHttpStack extends HurlStack {
    final LocationUploader uploader;

    UploaderHttpStack(LocationUploader uploader) {
        this.uploader = uploader;
    }
}
