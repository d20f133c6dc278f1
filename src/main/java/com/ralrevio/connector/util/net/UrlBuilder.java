/*
 * Assembles a URL string either from scheme, host, port, path and query parameters, or from a
 * whole URL set directly. Query names and values are percent-encoded as UTF-8. Setting the scheme,
 * host, port or path discards a URL set through setUrl, while query changes apply to either form.
 */
package com.ralrevio.connector.util.net;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

    @NonNull
    private String mScheme = "http";
    @Nullable
    private String mHost;
    /**
     * 80 is treated as the default and left out of the built URL whatever the scheme, so https on
     * port 443 is written as host:443.
     */
    private int mPort = 80;
    @Nullable
    private String mPath;

    /**
     * A HashMap, so each name holds one value, and a second addQuery for the same name replaces
     * the first. Parameters come out in hash order, not insertion order.
     */
    @NonNull
    private final Map<String, String> mQuery = new HashMap<>();

    @Nullable
    private String mUrl;

    @NonNull
    public UrlBuilder setScheme(@NonNull String scheme) {
        mScheme = scheme;
        mUrl = null;
        return this;
    }

    @NonNull
    public UrlBuilder setHost(@Nullable String host) {
        mHost = host;
        mUrl = null;
        return this;
    }

    @NonNull
    public UrlBuilder setPort(int port) {
        mPort = port;
        mUrl = null;
        return this;
    }

    @NonNull
    public UrlBuilder setPath(@Nullable String path) {
        mPath = path;
        mUrl = null;
        return this;
    }

    @NonNull
    public UrlBuilder addQuery(@NonNull String name, @NonNull String value) {
        mQuery.put(name, value);
        return this;
    }

    @NonNull
    public UrlBuilder removeQuery(@NonNull String name) {
        mQuery.remove(name);
        return this;
    }

    @NonNull
    public UrlBuilder resetQuery() {
        mQuery.clear();
        return this;
    }

    /**
     * Takes the place of the scheme, host, port and path until one of their setters is called
     * again. The query map is still appended to it.
     */
    @NonNull
    public UrlBuilder setUrl(@NonNull String url) {
        mUrl = url;
        return this;
    }

    @NonNull
    public String buildUrl() {
        StringBuilder url = new StringBuilder();

        if (mUrl != null) {
            url.append(mUrl);
        } else {
            url.append(mScheme).append("://");
            url.append(mHost);
            if (mPort != 80) {
                url.append(":").append(mPort);
            }
            url.append("/");
            if (mPath != null) {
                url.append(mPath);
            }
        }

        // http://<host>/<path>?<query>
        if (!mQuery.isEmpty()) {
            url.append("?");
            for (Map.Entry<String, String> entry : mQuery.entrySet()) {
                url.append(urlEncodeUTF8(entry.getKey())).append("=").append(urlEncodeUTF8(entry.getValue())).append("&");
            }
        }


        String urlStr = url.toString();
        urlStr = urlStr.replaceAll("&$", "");

        assert urlStr != null;
        return urlStr;
    }

    /**
     * Returns only the encoded query with a leading ?, or an empty string when no parameters are
     * set.
     */
    @NonNull
    public String buildQuery() {
        StringBuilder url = new StringBuilder();

        // ?<query>
        if (!mQuery.isEmpty()) {
            url.append("?");
            for (Map.Entry<String, String> entry : mQuery.entrySet()) {
                url.append(urlEncodeUTF8(entry.getKey())).append("=").append(urlEncodeUTF8(entry.getValue())).append("&");
            }
        }

        String urlStr = url.toString();
        urlStr = urlStr.replaceAll("&$", "");

        assert urlStr != null;
        return urlStr;
    }

    /**
     * Uses URLEncoder form encoding, so a space becomes + and & becomes %26. Every Java platform
     * must support UTF-8, so the empty-string fallback is not expected to run.
     */
    @NonNull
    public static String urlEncodeUTF8(@NonNull String s) {
        try {
            String encoded = URLEncoder.encode(s, "UTF-8");

            assert encoded != null;
            return encoded;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }
}
