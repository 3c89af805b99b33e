/*
 * Static table from numeric error codes to user-facing Chinese messages, grouped by area: general
 * and network, sync state, contacts, albums and photos, SMS and call-log permissions, and download
 * file errors. It is filled once when the class loads and only read after that.
 */
package com.qihoo.flexcloud.core.common;

import android.util.SparseArray;

public class ErrorMessages {
	private static SparseArray<String> messages = new SparseArray<String>();

	static {
		messages.put(-1, "未知错误");
		messages.put(1, "网络不可用，请稍后重试");
		messages.put(2, "非WIFI网络");
		messages.put(20, "参数错误");
		messages.put(21, "无效的排序方式");
		messages.put(30, "JSON解析错误");
		messages.put(40, "DB访问异常");
        messages.put(200, "有同步或恢复正在进行");
        messages.put(201, "云端无数据");

        messages.put(301, "初始化本地任务失败");
        messages.put(302, "读取联系人信息失败");
        messages.put(303, "对比本地联系人异常");
        messages.put(304, "恢复云端联系人失败");
        messages.put(305, "本地联系人同步失败");
        messages.put(306, "压缩联系人数据异常");
        messages.put(307, "清除本地联系人关联库异常");
        messages.put(330, "合并云端联系人失败");
        messages.put(331, "解决云端冲突异常");
        messages.put(332, "云端版本异常");
        messages.put(333, "获取云端数据异常");
        messages.put(334, "读取本地联系人失败");
        messages.put(336, "本地数据转化异常");
        messages.put(337, "云端数据异常");
        messages.put(338, "未开启联系人读取权限，请在手机设置中开启");
        messages.put(339, "未开启联系人写入权限，请在手机设置中开启");

        messages.put(350, "更新缓存数据异常");
        messages.put(351, "云端没有该相册");
        messages.put(352, "该相册没有封面图");
        messages.put(353, "该照片没有缩略图");
        messages.put(354, "写文件错误");

        //短信
        messages.put(400, "未开启短信读取权限，请在手机设置中开启");
        messages.put(401, "未开启短信写入权限，请在手机设置中开启");

        //通话记录
        messages.put(450, "未开启通话记录读取权限，请在手机设置中开启");
        messages.put(451, "未开启通话记录写入权限，请在手机设置中开启");

        messages.put(411, "下载目录创建失败");
        messages.put(412, "写入文件失败");
	}

	public static String getMessage(int errorCode) {
		// SparseArray.get returns null for a code with no entry, such as 0 or any unlisted code,
		// so callers must handle null.
		return messages.get(errorCode);
	}
}
