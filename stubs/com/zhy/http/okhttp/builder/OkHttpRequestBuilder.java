// Stand-in for the request builder base of the okhttputils library (com.zhy:okhttputils), which
// no registry serves: the url, headers and tag that every request shares.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import java.util.ArrayList;
import java.util.List;

public abstract class OkHttpRequestBuilder<T extends OkHttpRequestBuilder> {
    protected String url;
    protected Object tag;
    /** Name and value pairs in the order added; a null value is sent as an empty string. */
    protected List<String[]> headers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public T url(String url) {
        this.url = url;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T tag(Object tag) {
        this.tag = tag;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T addHeader(String key, String val) {
        headers.add(new String[]{key, val == null ? "" : val});
        return (T) this;
    }

    public abstract RequestCall build();
}
