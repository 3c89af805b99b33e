package com.qihoo.flexcloud.core.net;

import com.qihoo.flexcloud.core.util.TaskListener;
import com.qihoo.flexcloud.core.util.TrafficMeter;

/**
 * 网络提供者(NetworkProvider)
 * 
 */
public interface NetworkProvider {

	/**
	 * 得到网络（wifi， 3g或其它）对应的策略
	 * @return
	 */
	public NetworkPolicy getPolicy();

	/**
	 * 得到网络(上传和下载)对应的带宽配置
	 * @return
	 */
	public TrafficMeter getSettings();

	/**
	 * 得到对应的事件监听服务
	 * @return
	 */
	public TaskListener getTracker();

	/**
	 * 得到网络传输的进度条
	 * @return
	 */
	public ProgressListener getProgressListener();
}
