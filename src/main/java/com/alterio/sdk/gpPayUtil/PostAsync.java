package com.alterio.sdk.gpPayUtil;

import android.os.AsyncTask;

import com.alterio.sdk.util.Strings;

/**
 * POSTs an already form-encoded body in the background; the result is the answer's body.
 */
public class PostAsync extends AsyncTask<Void, Void, String> {

    private String uri;
    private String postData;

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            return Strings.post(uri, postData);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
