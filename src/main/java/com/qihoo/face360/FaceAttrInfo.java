/*
 * Data holder for one face. The native SZFaceDetect.FaceDetect returns lists of these, and
 * getFaceAttrInfo builds one from the current cursor row. The cursor path fills id, rect, glass,
 * gender, person id and file path, leaving age, feat and flens at their defaults. toString
 * produces a debug line.
 */
package com.qihoo.face360;

import android.database.Cursor;
import android.text.TextUtils;

public class FaceAttrInfo {
	public int[] rect;
	public int age;
	public int gender;
	public float[] feat; // 特征
	public int glass;
	public int flens;
	public long rowId;
	/**
	 * -1 until a person is assigned; a cursor read overwrites it.
	 */
	public long personId = -1;
	public String path;

	/**
	 * Returns null for a null cursor.
	 */
	public static FaceAttrInfo getFaceAttrInfo(Cursor c) {
		FaceAttrInfo faceInfo = new FaceAttrInfo();
		if (c != null) {
			faceInfo.rowId = c.getLong(c.getColumnIndex("_id"));
			// 以"_"分隔的四个坐标值
			String rect = c
					.getString(c.getColumnIndex("rect"));
			if (!TextUtils.isEmpty(rect)) {
				// "10_20_110_140" becomes {10, 20, 110, 140}. Fewer than four parts throws
				// ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
				String[] array = rect.split("_");
				faceInfo.rect = new int[] { Integer.valueOf(array[0]),
						Integer.valueOf(array[1]), Integer.valueOf(array[2]),
						Integer.valueOf(array[3]) };
			}

			faceInfo.glass = c.getInt(c.getColumnIndex("glass"));
			faceInfo.gender = c.getInt(c.getColumnIndex("gender"));
			faceInfo.personId = c.getLong(c
					.getColumnIndex("person_id"));
			faceInfo.path = c.getString(c
					.getColumnIndex("file_path"));
		} else {
			faceInfo = null;
		}

		return faceInfo;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(" age=" + age + " glass ="
				+ glass + " gender=" + gender + " flens=" + flens);
		if (feat != null) {
			builder.append(" feat.length=" + feat.length);
		}
		if (rect != null) {
			// Appended straight after the preceding text as "10 20-110 140".
			builder.append(rect[0])
					.append(" ")
					.append(rect[1])
					.append("-")
					.append(rect[2])
					.append(" ").append(rect[3]);
		}
		builder.append(" path=").append(path);
		return builder.toString();
	}

}
