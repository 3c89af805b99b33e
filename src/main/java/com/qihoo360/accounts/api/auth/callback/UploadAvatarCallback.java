package com.qihoo360.accounts.api.auth.callback;

/** Result of AvatarUploader.upload: the new image address and the session's Q/T. */
public interface UploadAvatarCallback {
    /**
     * q and t are the server's new cookies when it set them, else those passed to upload().
     */
    void onSuccess(String imageUrl, String q, String t);

    void onError(int errorType, int errorCode, String errorMessage);
}
