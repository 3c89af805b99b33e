package com.qihoo.flexcloud.core.module.media;

import java.util.ArrayList;

/**
 * 照片查询参数
 */
public class QueryParams {

	/**
	 * 查询路径集合
	 */
	public ArrayList<String> paths;

	/**
	 * 是否同时获取视频
	 */
	public boolean withVideos;

	/**
	 * 是否同时获取图片
	 */
	public boolean withImages;

	/**
	 * 是否按升序获取
	 */
	public boolean sortAscending;

}
