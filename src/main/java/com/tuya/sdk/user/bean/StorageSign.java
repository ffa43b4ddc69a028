/*
 * Holds an upload target. Setting the URL also splits it into a scheme-plus-host base and a path
 * key, and a map of headers is carried alongside.
 */
package com.tuya.sdk.user.bean;

import android.net.Uri;

import com.tuya.smart.android.mvp.bean.IBean;

import java.util.HashMap;
import java.util.Map;

public class StorageSign implements IBean{

    /**
     *
     * url 上传文件oss的url
     * cloudkey 文件的路径
     * endUri 文件的scheme和host
     *
     */

    public String url;
    public String cloudkey;
    public String endUri;

    public Map<String, String> headers;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
        Uri uri = Uri.parse(url);
        setEndUri(uri.getScheme()+"://" + uri.getHost());
        setCloudkey(uri.getPath());
    }



    public String getCloudkey() {
        return cloudkey;
    }

    private void setCloudkey(String cloudkey) {
        this.cloudkey = cloudkey;
    }

    public String getEndUri() {
        return endUri;
    }

    private void setEndUri(String endUri) {
        this.endUri = endUri;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap headers) {
        this.headers = headers;
    }
}
