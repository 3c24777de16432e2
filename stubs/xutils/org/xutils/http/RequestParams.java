/*
 * Stand-in for xUtils 3's RequestParams, which no registry here serves: a URL, its query
 * parameters and an optional file to save the answer into. Written for this project.
 */
package org.xutils.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RequestParams {
    private final StringBuilder url;
    private String saveFilePath;

    public RequestParams(String uri) {
        url = new StringBuilder(uri);
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    public void addQueryStringParameter(String name, String value) {
        try {
            url.append(url.indexOf("?") < 0 ? '?' : '&')
                    .append(URLEncoder.encode(name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUrl() {
        return url.toString();
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }
}
