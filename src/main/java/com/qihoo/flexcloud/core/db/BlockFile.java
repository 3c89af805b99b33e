package com.qihoo.flexcloud.core.db;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Random-access local file of a transfer: blocks are written at their offsets. exists() tells
 * whether the file was there before it was opened.
 */
public class BlockFile {
	private final RandomAccessFile file;
	private final boolean existed;
	/**
	 * volatile because cancel sets it without taking the lock.
	 */
	private volatile boolean cancelled;
	private boolean closed;

	public BlockFile(String path) throws FileNotFoundException {
		// Checked before opening, because "rw" creates the file when it is missing.
		this.existed = new File(path).exists();
		this.file = new RandomAccessFile(path, "rw");
	}

	public boolean exists() {
		return existed;
	}

	public synchronized void setSize(long size) throws IOException {
		file.setLength(size);
	}

	public synchronized void write(byte[] data, long offset) throws IOException {
		// Once cancelled, every later write fails instead of touching the file.
		if (cancelled) {
			throw new IOException("File is cancelled");
		}
		file.seek(offset);
		file.write(data);
	}

	public synchronized void close() {
		// Closing twice does nothing the second time.
		if (!closed) {
			closed = true;
			try {
				file.close();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Not synchronized, so the flag is set even while a write holds the lock; close then waits for
	 * that write to finish.
	 */
	public void cancel() {
		cancelled = true;
		close();
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
