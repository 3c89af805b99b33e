/*
 * Plain holder for an HTTP request's URL, content type, encoding and body bytes.
 */
package com.qihoo.flexcloud.core.net;

import org.apache.http.entity.ContentType;

/**
 * Http Payload 参数
 *
 */
public class HttpPayload {

	public String url;
	public ContentType contentType;
	public String encoding;
	public byte[] body;
}
