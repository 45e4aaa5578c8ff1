package com.xk72.proxy.http2;

import com.xk72.proxy.http.HttpFields;

/**
 * HTTP/2 header fields, which carry no first line.
 */
public class Http2Fields extends HttpFields {
}
