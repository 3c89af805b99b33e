/*
 * Receives loaded person groups, plus a flag telling whether loading has finished.
 */
package com.qihoo.gallery.facedetect;

import java.util.List;

public interface FaceListCallback {
    public void onFacesLoaded(List<PersonModel> faces, boolean isComplete);
}
