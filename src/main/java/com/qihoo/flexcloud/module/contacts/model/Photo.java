package com.qihoo.flexcloud.module.contacts.model;

import android.util.Base64;

import java.util.Arrays;

/**
 * A contact photo row: the picture bytes (data15) and, when it comes from a vCard, the PHOTO text.
 */
public class Photo extends DataItem {
	private byte[] data;
	private String photoRef;
	private long photoId;

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/** The vCard PHOTO value: base64 picture bytes. */
	public void setData(String photo) {
		// The text is kept even when decoding fails, so key() can still tell such photos apart.
		this.photoRef = photo;
		try {
			this.data = Base64.decode(photo, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			this.data = null;
		}
	}

	public String getPhotoRef() {
		return photoRef;
	}

	public void setPhotoId(long photoId) {
		this.photoId = photoId;
	}

	@Override
	Object key() {
		// Arrays.toString compares by content; an array alone would compare by identity.
		return data == null ? photoRef : Arrays.toString(data);
	}
}
