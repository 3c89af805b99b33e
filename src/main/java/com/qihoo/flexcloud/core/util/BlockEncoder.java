package com.qihoo.flexcloud.core.util;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads one block [offset, offset+size) of a file for upload.
 */
public class BlockEncoder {
	private final String path;
	private final long offset;
	private final long size;

	public BlockEncoder(String path, long offset, long size) {
		this.path = path;
		this.offset = offset;
		this.size = size;
	}

	public byte[] plainBytes() throws IOException {
		RandomAccessFile file = new RandomAccessFile(path, "r");
		try {
			byte[] data = new byte[(int) size];
			file.seek(offset);
			file.readFully(data);
			return data;
		} finally {
			file.close();
		}
	}

	/**
	 * Block encryption (AppInfo.encryptType "1"): the cipher is not part of this code base and
	 * nothing sets encryptType to "1", so it is refused rather than guessed.
	 */
	public byte[] encryptedBytes() throws IOException {
		throw new IOException("Block encryption is not available");
	}
}
