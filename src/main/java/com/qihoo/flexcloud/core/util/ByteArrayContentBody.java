package com.qihoo.flexcloud.core.util;

import com.qihoo.flexcloud.core.net.NetworkProvider;
import com.qihoo.flexcloud.core.net.ProgressListener;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.AbstractContentBody;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Binary multipart body that reports the bytes written to the transfer's progress listener.
 */
public class ByteArrayContentBody extends AbstractContentBody {
	private static final int CHUNK = 16 * 1024;
	private final String fileName;
	private final byte[] data;
	private final NetworkProvider provider;

	public ByteArrayContentBody(String fileName, byte[] data, NetworkProvider provider) {
		super(ContentType.DEFAULT_BINARY);
		this.fileName = fileName;
		this.data = data;
		this.provider = provider;
	}

	@Override
	public String getFilename() {
		return fileName;
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		ProgressListener listener = provider == null ? null : provider.getProgressListener();
		for (int offset = 0; offset < data.length; offset += CHUNK) {
			int n = Math.min(CHUNK, data.length - offset);
			out.write(data, offset, n);
			if (listener != null) {
				listener.onProgress(offset + n, data.length);
			}
		}
	}

	@Override
	public String getTransferEncoding() {
		return "binary";
	}

	@Override
	public long getContentLength() {
		return data.length;
	}
}
