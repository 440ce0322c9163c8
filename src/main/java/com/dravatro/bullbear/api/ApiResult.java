/*
 * Holds a status code and a raw data string; toString joins them with a newline.
 */
package com.dravatro.bullbear.api;

public class ApiResult {
    public int status;
    public String data;

    public ApiResult(int s, String d) {
        status = s;
        data = d;
    }

    @Override public String toString() {
        return status + "\n" + data;
    }
}
