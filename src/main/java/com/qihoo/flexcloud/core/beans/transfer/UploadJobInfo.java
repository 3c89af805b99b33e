/*
 * Upload job built from a photo-library item, carrying the extra fields an upload needs: tokens,
 * found-block counts, media URI and source, compression values and an EXIF-style JSON string.
 * createFromMedia turns a PhotoBackupItem into a job, and buildRequestJson and buildCompressJson
 * then serialize the block list and the compression fields for requests.
 */
package com.qihoo.flexcloud.core.beans.transfer;

import android.provider.MediaStore;

import com.qihoo.flexcloud.core.beans.Node;
import com.qihoo.flexcloud.core.beans.job.TransferJob;
import com.qihoo.flexcloud.module.photo.PhotoBackupItem;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传任务信息
 */
public class UploadJobInfo extends TransferJob<UploadBlock> {
	public long uploadTime;

	public int doneBlocks;

	public int blockCount;

	//云端数据块存在的数量
	public int foundCount;

	//用于界面显示作业进度
	public int displayProgress;

	public String uploadToken;

	public String uploadKey;

	public String remoteId;

	//媒体资源的地址
	public String mediaPath;

	//数据源路径
	public String mediaSource;

	//压缩相关字段
	public String realFhash;

	public long realFsize;

	public int photoCompress;

	public String exifJson;

	public String mediaTag;

	public String mediaUri;

	public Node node;

	public UploadJobInfo() {
	}

	//由相册任务生成云端任务
	public static final UploadJobInfo createFromMedia(PhotoBackupItem item, String nodeId, int photoCompress, int videoCompress) {
		UploadJobInfo job = new UploadJobInfo();

		job.localFile = item.localPath;
		job.fpath = item.remotePath;
		job.mediaType = 1; //如果是媒体文件，自动设置为1
		job.priority = item.status; // 将图片状态赋值给优先级字段
		job.fsize = item.size;

		// Only media types 4 and 1 get a content URI and a compression value, so any other type
		// leaves mediaPath null and photoCompress 0. The URI is the MediaStore collection URI with
		// "/" and the media id appended.
		if (item.mediaType == 4) {
			// 视频任务
			job.mediaPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + item.mediaId;
			job.photoCompress = videoCompress;
		} else if (item.mediaType == 1) {
			// 图片任务
			job.mediaPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + item.mediaId;
			job.photoCompress = photoCompress;
		}

		job.retryLimit = 0;

		// The node id passed in is kept in errorMessage, not in nid.
		job.errorMessage = nodeId;

		try {
			// 创建上传附加信息
			JSONObject extraInfo = new JSONObject();
			// dateTaken is divided by 1000 with integer division, so 1500000000999 becomes
			// 1500000000.
			extraInfo.put("ext_time", item.dateTaken / 1000);
			extraInfo.put("longitude", item.longitude);
			extraInfo.put("latitude", item.latitude);
			extraInfo.put("width", item.width);
			extraInfo.put("height", item.height);
			extraInfo.put("model", item.description);

			// If a put fails, the JSONException is printed and exifJson stays null, while the rest
			// of the job is still returned.
			job.exifJson = extraInfo.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		job.mediaSource = item.localPath;
		job.realFsize = item.size;

		return job;
	}

	// 创建JSON形式的pc服务请求
	public String buildRequestJson() throws JSONException {

        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("fileHash", fileHash);
        // The block total is sent as a string, while block sizes, offsets and indexes go in as
        // numbers.
        jsonRequest.put("totalblock", Integer.toString(totalBlock));

        JSONArray blockInfos = new JSONArray();
        // Blocks appear in block_info in list order, not sorted by index. A null hash or time
        // drops that key, because org.json's put removes a mapping when the value is null, and the
        // same holds for fileHash.
        for (UploadBlock block : blocks) {
            JSONObject one = new JSONObject();
            one.put("bsize", block.blockSize);
            one.put("boffset", block.blockOffset);
            one.put("bhash", block.blockHash);
            one.put("bidx", block.blockIndex);
            one.put("dt", block.blockTime);
            blockInfos.put(one);
        }
        jsonRequest.put("block_info", blockInfos);

		JSONObject request = new JSONObject();
		// The finished body has the shape
		// {"request":{"fileHash":...,"totalblock":"N","block_info":[...]}}.
		request.put("request", jsonRequest);
		return request.toString();
	}

	@Override
	public String toString() {
		return String
				.format(Locale.getDefault(),
						"[UploadJobInfo: id=%d, nid=%s, localFile=%s, fpath=%s, fsize=%d, status=%d, totalBlock=%d, progress=%d, display_progress=%d, fhash=%s, found=%d, node=%s]",
						id, nid, localFile, fpath, fsize, status, totalBlock,
						progress, displayProgress, fileHash, foundCount, node == null ? "null" : node.toString());
	}

	public boolean isPhoto() {
		return mediaType == 1;
	}

	public String buildCompressJson() {
        // Returns an empty string rather than null if building the JSON fails.
        String strJson = "";
        JSONObject jsonRequest = new JSONObject();
        try {
            jsonRequest.put("real_fhash", this.realFhash);
            jsonRequest.put("real_fsize", this.realFsize);
            jsonRequest.put("photo_compress", this.photoCompress);

            strJson = jsonRequest.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strJson;
    }
}
