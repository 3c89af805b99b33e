/*
 * JNI bridge: the static block loads "szface" and then "szface_jni" when the class loads, and
 * every method is implemented natively.
 */
package com.qihoo.face360;

import java.util.List;

public class SZFaceDetect {
	static {
		System.loadLibrary("szface");
		System.loadLibrary("szface_jni");
	}

	public native int FaceInit(String path);

	public native void FaceDestroy();

	public native float FaceFeatClassify(float[] data1, float[] data2, int len);

	public native List<FaceAttrInfo> FaceDetect(String img_path);
}
