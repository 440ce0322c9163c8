// Stand-in for GetBuilder of the okhttputils library (com.zhy:okhttputils), which no registry
// serves: a GET request with headers and a tag.
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.Request;

public class GetBuilder extends OkHttpRequestBuilder<GetBuilder> {

    @Override
    public RequestCall build() {
        Request.Builder builder = new Request.Builder().url(url).tag(tag).get();
        for (String[] header : headers) {
            builder.addHeader(header[0], header[1]);
        }
        return new RequestCall(builder.build());
    }
}
