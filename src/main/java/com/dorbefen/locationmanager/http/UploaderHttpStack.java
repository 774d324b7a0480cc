package com.dorbefen.locationmanager.http;

import com.android.volley.toolbox.HurlStack;

/**
 * The uploader's HTTP stack: Volley's HurlStack does the HTTP.
 */
class UploaderHttpStack extends HurlStack {
    UploaderHttpStack(LocationUploader uploader) {
    }
}
