/*
 * Queries the Android MediaStore for albums (buckets) and for the photos and videos inside them,
 * returning lists of AlbumNode and PhotoNode. Album queries group the external Files table by
 * bucket id, turn each grouped row into an AlbumNode, attach up to four thumbnail URIs, then ask
 * an album filter, where true drops the entry. Photo queries read the images table and, when
 * videos are wanted, the video table, merge the two cursors, build a PhotoNode from each row and
 * drop those the photo filter rejects. The public entry points use the basic filters unless both
 * withVideo and strict are set; getAllPhotos runs the album query first and passes its bucket ids
 * to the photo query. Query errors are caught and printed, so callers get null or partial lists
 * instead of exceptions.
 */
package com.qihoo.flexcloud.core.module.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.util.FileUtils;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.photo.AlbumNode;
import com.qihoo.flexcloud.module.photo.PhotoNode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 照片查询类
 */
public class MediaQuery {

	/**
	 * Worked out once when the class loads; the trailing separator lets the directory lists below
	 * append names directly.
	 */
	private static String storageRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath() + File.separator;

	/**
	 * Prefixes tested by isCameraPath; all but the last are built on storageRoot, and the last is
	 * a fixed absolute path.
	 */
	public static final String[] cameraDirs = {
		storageRoot  + "DCIM", storageRoot + "DCIM/Camera",
		storageRoot  + "DCIM/Camera/video", storageRoot + "DCIM/100MEDIA",
		storageRoot  + "DCIM/100ANDRO", storageRoot + "Camera",
		"/storage/extSdCard/DCIM/Camera",
	};


	public static final String[] screenshotDirs = {
		storageRoot + "Screenshots",
		storageRoot + "Pictures/Screenshots",
		storageRoot + "DCIM/Screenshots"
	};

	/**
	 * Path prefixes shared by every BlockedPathAlbumFilter; reads are synchronized on the set
	 * itself, so code that changes it should lock the same object.
	 */
	private static Set<String> blockedPaths = new HashSet<String>();

	/**
	 * 是否是照相机目录的照片
	 */
	public static final boolean isCameraPath(String filePath) {
		// Checks each directory in order and stops at the first match; filePath must be non-null.
		// It compares the first min(dir length, path length) characters, ignoring case, so
		// "/x/DCIM/Camera/a.jpg" matches the entry "/x/DCIM". A path shorter than a directory
		// matches only when it equals that directory.
		boolean isCameraPath = false;
		int maxLgt = 0;
		String thisPath = null;
		int pathLgt = 0;
		for (String cameraDir : cameraDirs) {
			thisPath = cameraDir;
			pathLgt = thisPath.length();
			maxLgt = Math.min(pathLgt, filePath.length());
			if (filePath.substring(0, maxLgt).compareToIgnoreCase(thisPath) == 0) {
				isCameraPath = true;
				break;
			}
		}
		return isCameraPath;
	}

	/**
	 * 得到所有相册
	 *
	 * @param context   Context
	 * @param sortBy    照片排序顺序
	 * @param withVideo 相册中是否包含视频条目
	 * @return 相册列表
	 */
	public static ArrayList<AlbumNode> getAlbums(Context context, int sortBy,
	                                             boolean withVideo, boolean strict) {
		AlbumNodeFilter filter = null;
		// The counting filter runs only when both withVideo and strict are true; every other
		// combination only drops albums under blocked paths.
		if (!withVideo || !strict) {
			filter = new BlockedPathAlbumFilter();
		} else {
			filter = new CountingAlbumFilter(context);
		}
		return queryAlbums(context, sortBy, withVideo, filter);
	}

	/**
	 * 相册条目过滤，返回true表示排除该条目
	 */
	public static interface AlbumNodeFilter {
		/**
		 * Returns true to exclude the node; queryAlbums adds an album only when this returns
		 * false.
		 */
		public boolean accept(AlbumNode node);
	}

	/**
	 * 拦截到被指定路径的相册条目
	 */
	public static class BlockedPathAlbumFilter implements AlbumNodeFilter {
		@Override
		public boolean accept(AlbumNode node) {
			// Holding the set's lock for the whole scan keeps the iteration consistent if another
			// thread changes the set.
			synchronized (blockedPaths) {
				if (node != null && node.bucket_path != null) {
					for (String p : blockedPaths) {
						if (node.bucket_path.startsWith(p)) {
							return true;
						}
					}
				}
				return false;
			}
		}
	}

	/**
	 * 检查指定相册下的照片数目，若照片数为0，表示不是真实的相册
	 */
	private static class CountingAlbumFilter extends BlockedPathAlbumFilter {
		private Context context = null;

		public CountingAlbumFilter(Context context) {
			this.context = context;
		}

		@Override
		public boolean accept(AlbumNode node) {
			// Blocked albums stay excluded; the counting below applies only to albums the parent
			// kept.
			boolean accept = super.accept(node);
			if (!accept) {
				if (node != null && node.bucket_path != null) {
					// Camera albums are kept as they are, without the image-only recount.
					if (isCameraPath(node.bucket_path)) {
						return false;
					}
					// Recounts images only, even though the grouped query may have counted videos;
					// a count of 0 drops the album.
					int count = countPhotosInBucket(context, node.bucket_id);
					if (count > 0) {
						// Replaces the grouped count and thumbnails with image-only values, so the
						// album shows the same items as the strict photo listing.
						node.bucket_photo_num = count;
						node.thumbnail_uris.clear();
						ArrayList<String> uris = getBucketUris(context,
								node.bucket_id, false, 4);
						if (uris != null) {
							int lgt = uris.size();
							for (int i = 0; i < lgt; i++) {
								node.thumbnail_uris.put(i, uris.get(i));
							}
						}
					} else {
						return true;
					}
				}
			}
			return accept;

		}

		private int countPhotosInBucket(Context context, String bucketId) {
			Cursor cursor = null;
			int count = 0;
			try {
				// The bucket id is placed straight into the SQL, so it must be a plain value such
				// as the numeric ids read by readAlbumNode.
				String whereClause = Media.BUCKET_ID + "=" + bucketId
						+ " and " + Media.SIZE + ">0 and " + MediaColumns.DATA
						+ " is not null and ("
						+ FileColumns.MEDIA_TYPE + "="
						+ FileColumns.MEDIA_TYPE_IMAGE + ")";
				cursor = context.getContentResolver().query(
						MediaStore.Files.getContentUri("external"),
						new String[]{MediaStore.Files.FileColumns._ID},
						whereClause, null, null);
				// Any failure, including a null cursor that makes this call throw, leaves count at
				// 0, so accept drops the album.
				count = cursor.getCount();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				MiscUtils.closeQuietly(cursor);
			}

			return count;
		}
	}

	/**
	 * 查询系统相册
	 *
	 * @param filter    过滤项
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static ArrayList<AlbumNode> queryAlbums(Context context,
	                                                int sortBy, boolean withVideo, AlbumNodeFilter filter) {
		Cursor cursor = null;
		ArrayList<AlbumNode> albums = null;

		try {
			// Only a null context gives a null result; once the list exists, an exception part-way
			// returns the albums read so far.
			if (context == null) {
				return albums;
			}

			albums = new ArrayList<AlbumNode>();
			String[] projection = new String[]{
					Media.BUCKET_ID,
					Media.BUCKET_DISPLAY_NAME,
					MediaColumns.DATA,
					"max(" + Media._ID + ") as thumbnail",
					"count(1) as count",
					"max(" + Media.DATE_TAKEN + ") as maxtime"
			};

			String sortOrder = getAlbumSortOrder(sortBy);
			// The parentheses are deliberately unbalanced: once the query builder wraps the
			// selection in its own parentheses, the tail becomes "GROUP BY (bucket_id)". This
			// gives one row per bucket, and the aggregate columns in the projection give each row
			// its item count and latest date taken.
			String whereClause = withVideo ? "("
					+ FileColumns.MEDIA_TYPE + "="
					+ FileColumns.MEDIA_TYPE_IMAGE
					+ " or " + FileColumns.MEDIA_TYPE
					+ "=" + FileColumns.MEDIA_TYPE_VIDEO + ")"
					+ " and " + Media.SIZE + ">0 and "
					+ MediaColumns.DATA + " is not null)"
					+ " GROUP BY (" + Media.BUCKET_ID
					: "(" + FileColumns.MEDIA_TYPE
					+ "=" + FileColumns.MEDIA_TYPE_IMAGE
					+ ") and " + Media.SIZE + ">0 and "
					+ MediaColumns.DATA + " is not null)"
					+ " GROUP BY (" + Media.BUCKET_ID;

			cursor = context.getContentResolver().query(
					MediaStore.Files.getContentUri("external"), projection,
					whereClause, null, sortOrder);
			// A null cursor yields an empty list, not null.
			if (cursor == null) {
				return albums;
			}

			while (cursor.moveToNext()) {
				// readAlbumNode already validated the node and may return null; thumbnails are
				// attached before filtering, so the counting filter can replace them.
				AlbumNode album = readAlbumNode(cursor);
				if (album != null) {
					ArrayList<String> uris = getBucketUris(context,
							album.bucket_id, withVideo, 4);
					if (uris != null) {
						int lgt = uris.size();
						for (int i = 0; i < lgt; i++) {
							album.thumbnail_uris.put(i, uris.get(i));
						}
					}
				}

				// A null filter keeps every valid album.
				if (album != null) {
					if (filter != null) {
						if (!filter.accept(album)) {
							albums.add(album);
						}
					} else {
						albums.add(album);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			MiscUtils.closeQuietly(cursor);
		}

		return albums;
	}

	/**
	 * 得到相册的顶部 limit张照片图片Uri
	 *
	 * @param context   Context
	 * @param bucketId  相册id
	 * @param withVideo 是否含视频
	 * @param limit     限制数目
	 * @return 照片Uri，出错时为null
	 */
	private static ArrayList<String> getBucketUris(Context context,
	                                               String bucketId, boolean withVideo, int limit) {
		Cursor cursor = null;
		ArrayList<String> items = null;
		try {
			// Builds a per-bucket query; withVideo decides whether video rows may appear at all.
			String whereClause = Media.BUCKET_ID + "=" + bucketId + " and "
					+ Media.SIZE + ">0 and " + MediaColumns.DATA + " is not null";
			if (withVideo) {
				whereClause += " and (" + FileColumns.MEDIA_TYPE + "="
						+ FileColumns.MEDIA_TYPE_IMAGE + " or "
						+ FileColumns.MEDIA_TYPE + "="
						+ FileColumns.MEDIA_TYPE_VIDEO + ")";
			} else {
				whereClause += " and (" + FileColumns.MEDIA_TYPE + "="
						+ FileColumns.MEDIA_TYPE_IMAGE + ")";
			}

			// The row limit is appended to the sort order, so the newest items by date taken come
			// first. With limit 4, at most four URIs are returned.
			String sortOrder = Media.DATE_TAKEN + " desc limit 0, " + limit;
			cursor = context.getContentResolver().query(
					MediaStore.Files.getContentUri("external"),
					new String[]{MediaStore.Files.FileColumns._ID,
							FileColumns.MEDIA_TYPE}, whereClause, null,
					sortOrder);
			// The list is created only after the query returns, so a query failure returns null,
			// and a null cursor throws at moveToNext and also returns null.
			items = new ArrayList<String>();
			while (cursor.moveToNext()) {
				int colNum = cursor.getColumnIndex(FileColumns.MEDIA_TYPE);
				int type = FileColumns.MEDIA_TYPE_IMAGE;
				if (colNum != -1) {
                    /*
                     * 没有media_type列时按图片处理
                     */
					type = cursor.getInt(colNum);
				}
				int id = cursor.getInt(cursor.getColumnIndex(Media._ID));

				// Each URI is the table's content URI plus "/" plus the row id; an image with id
				// 42 becomes the images content URI followed by "/42".
				if (FileColumns.MEDIA_TYPE_IMAGE == type) {
					items.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + id);
				} else if (FileColumns.MEDIA_TYPE_VIDEO == type
						&& withVideo) {
					items.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/" + id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			items = null;
		} finally {
			MiscUtils.closeQuietly(cursor);
		}

		return items;
	}

	/**
	 * 从游标当前行读取相册节点
	 */
	private static AlbumNode readAlbumNode(Cursor cursor) {
		// Returns null when any expected column is missing or a read fails, or when validateAlbum
		// rejects the result.
		AlbumNode album = null;
		if (cursor != null) {
			try {
				int col_bucket_id = cursor
						.getColumnIndexOrThrow(Media.BUCKET_ID);
				int col_bucket_name = cursor
						.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
				int col_bucket_path = cursor
						.getColumnIndexOrThrow(MediaColumns.DATA);
				int col_count = cursor.getColumnIndexOrThrow("count");
				int col_maxtime = cursor.getColumnIndexOrThrow("maxtime");

				album = new AlbumNode();
				// The album path is the parent directory of the file path carried by the grouped
				// row.
				album.bucket_path = FileUtils.getParentPath(cursor
						.getString(col_bucket_path));
				album.bucket_id = cursor.getString(col_bucket_id);
				album.bucket_display_name = cursor.getString(col_bucket_name);
				album.bucket_photo_num = cursor.getInt(col_count);
				album.maxtime = cursor.getLong(col_maxtime);
			} catch (Exception e) {
				album = null;
			}
		}
		return validateAlbum(album);
	}

	/**
	 * 获取相册排序条件
	 *
	 * @param sortBy 排序条件ID
	 * @return 排序条件
	 */
	private static String getAlbumSortOrder(int sortBy) {
		// Maps numeric sort codes to album ordering; unknown codes fall back to name ascending.
		// Codes 2 and 4 share date added ascending, and codes 3, 5 and 9 all give date taken
		// descending.
		String sortOrder = null;
		switch (sortBy) {
			case 0:
				sortOrder = Media.BUCKET_DISPLAY_NAME + " ASC";
				break;
			case 1:
				sortOrder = Media.BUCKET_DISPLAY_NAME + " DESC";
				break;
			case 2:
			case 4:
				sortOrder = Media.DATE_ADDED + " ASC";
				break;
			case 3:
			case 5:
				sortOrder = Media.DATE_TAKEN + " DESC";
				break;
			case 6:
				sortOrder = Media.DATE_MODIFIED + " ASC";
				break;
			case 7:
				sortOrder = Media.DATE_MODIFIED + " DESC";
				break;
			case 8:
				sortOrder = Media.DATE_TAKEN + " ASC";
				break;
			case 9:
				sortOrder = Media.DATE_TAKEN + " DESC";
				break;
			default:
				sortOrder = Media.BUCKET_DISPLAY_NAME + " ASC";
		}

		return sortOrder;
	}

	/**
	 * Drops nodes with an empty path or bucket id and turns a null display name into an empty
	 * string, so later code can use the name without a null check.
	 */
	private static AlbumNode validateAlbum(AlbumNode node) {
		if (node != null) {
			if (TextUtils.isEmpty(node.bucket_path)) {
				node = null;
			} else if (TextUtils.isEmpty(node.bucket_id)) {
				node = null;
			} else if (node.bucket_display_name == null) {
				node.bucket_display_name = "";
			}
		}

		return node;
	}

	/**
	 * 获取所有相册中的照片
	 *
	 * @param context   Context
	 * @param sortBy    指定的照片排序顺序
	 * @param withVideo true时,照片列表中包括视频
	 * @param strict    是否使用严格的过滤项
	 * @return 手机所有的照片
	 */
	public static ArrayList<PhotoNode> getAllPhotos(Context context,
	                                                int sortBy, boolean withVideo, boolean strict) {
		// Returns null when no albums are found; otherwise the photo query only covers buckets
		// that passed the album filter.
		ArrayList<PhotoNode> photos = null;
		ArrayList<AlbumNode> albums = MediaQuery.getAlbums(context, sortBy,
				withVideo, strict);
		if (albums != null && albums.size() != 0) {
			ArrayList<String> bucketIds = new ArrayList<String>(albums.size());
			for (AlbumNode album : albums) {
				bucketIds.add(album.bucket_id);
			}

			// Uses the same rule as getAlbums, so strict album filtering goes with strict photo
			// filtering.
			PhotoNodeFilter filter = null;
			if (!withVideo || !strict) {
				filter = new BasicPhotoFilter();
			} else {
				filter = new StrictPhotoFilter();
			}
			photos = queryPhotos(context, bucketIds, sortBy, withVideo, filter);
		}

		return photos;
	}

	/**
	 * 从指定相册中查询照片
	 *
	 * @param context    Context
	 * @param bucketPath 相册Id
	 * @param sortBy     指定的照片排序顺序
	 * @param withVideo  true时,照片列表中包括视频
	 * @param strict     是否使用严格的过滤项
	 * @return 相册中照片
	 */
	public static ArrayList<PhotoNode> getPhotosInBucket(Context context,
	                                                     String bucketPath, int sortBy, boolean withVideo, boolean strict) {
		// The argument is matched against BUCKET_ID in queryPhotos, so it must be a bucket id.
		ArrayList<String> bucketIds = new ArrayList<String>();
		bucketIds.add(bucketPath);

		PhotoNodeFilter filter = null;
		if (!withVideo || !strict) {
			filter = new BasicPhotoFilter();
		} else {
			filter = new StrictPhotoFilter();
		}
		return queryPhotos(context, bucketIds, sortBy, withVideo, filter);
	}

	/**
	 * 将一个或多个相册中的照片汇总
	 *
	 * @param withVideo true时,照片列表中包括视频
	 * @param strict    是否使用严格的过滤项
	 * @return 相册中照片
	 */
	public static ArrayList<PhotoNode> getPhotosInBuckets(Context context,
	                                                      List<String> bucketIds, int sortBy, boolean withVideo, boolean strict) {
		PhotoNodeFilter filter = null;
		if (!withVideo || !strict) {
			filter = new BasicPhotoFilter();
		} else {
			filter = new StrictPhotoFilter();
		}
		return queryPhotos(context, bucketIds, sortBy, withVideo, filter);
	}

	/**
	 * 照片条目过滤，返回true表示排除该条目
	 */
	public static interface PhotoNodeFilter {
		/**
		 * Returns true to exclude the node, as queryPhotos adds a node only when this returns
		 * false.
		 */
		public boolean accept(PhotoNode node);
	}

	/**
	 * 基本的过滤项 1.去除空条目 2.去除空文件 3.去除没有文件名的图片
	 */
	public static class BasicPhotoFilter implements PhotoNodeFilter {
		@Override
		public boolean accept(PhotoNode node) {
			boolean accept = false;
			if (node != null) {
				// The size is re-read from disk and replaces the value from the cursor; a missing
				// file sets it to 0 and so excludes the item. With an empty path, the cursor's
				// size is kept.
				if (!TextUtils.isEmpty(node.path_local)) {
					File f = new File(node.path_local);
					if (f.exists()) {
						node.size = f.length();
					} else {
						node.size = 0L;
					}
				}
				if (node.size == 0L) { // 大小为空，非法照片
					accept = true;
				} else {
					// A missing display name is filled from the file path; if no name can be
					// derived, the item is excluded.
					if (node.display_name == null) {
						String displayName = FileUtils.getFileName(node.path_local);
						if (displayName == null) {
							accept = true;
						} else {
							node.display_name = displayName;
						}
					}
				}
			} else {
				accept = true;
			}

			return accept;
		}
	}

	/**
	 * 严格的过滤项 1.保留相机路径下的文件 2.去除相机路径以外的视频 3.去除空文件 4.去除没有文件名的图片
	 */
	public static class StrictPhotoFilter extends BasicPhotoFilter {
		@Override
		public boolean accept(PhotoNode node) {
			// After the basic checks pass, items under camera directories are always kept, and
			// elsewhere only items with type 4 are excluded; readPhotoNode sets type 4 for
			// "video/" mime types.
			boolean accept = super.accept(node);
			if (!accept) {
				if (node != null && node.path_local != null) {
					if (isCameraPath(node.path_local)) {
						accept = false;
					} else if (node.type == 4L) {
						accept = true;
					} else {
						accept = false;
					}
				} else {
					accept = false;
				}
			}

			return accept;
		}
	}

	/**
	 * 查询来自于多个bucket的图片
	 *
	 * @param context   Context
	 * @param bucketIds 相册id列表，首项为"-123456"时查询最近一周的新图片
	 * @param sortedBy  照片排序规则
	 * @param withVideo true时,照片列表中包括视频
	 * @param filter    过滤项
	 * @return 多个相册中的照片
	 */
	public static ArrayList<PhotoNode> queryPhotos(Context context,
	                                               List<String> bucketIds, int sortedBy, boolean withVideo,
	                                               PhotoNodeFilter filter) {
		ArrayList<PhotoNode> photos = null;
		// A null context or an empty or null id list returns null instead of an empty list.
		if (context == null || bucketIds == null || bucketIds.isEmpty()) {
			return photos;
		}

		photos = new ArrayList<PhotoNode>();
		Cursor otherCursor = null;
		Cursor videoCursor = null;
		Cursor cursor = null;
		try {
			String[] projection = MergedCursor.PROJECTION_FULL;
			// Only the first id is checked; when it equals "-123456" the bucket list is ignored
			// and recent items are queried instead.
			if ("-123456".equals(bucketIds.get(0))) {
				// A week is 604800000 ms; it is divided by 1000 because date_added is stored in
				// seconds. Each table is then capped at 200 rows.
				long weekAgo = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 7;//搜索一周前开始的
				weekAgo = weekAgo / 1000;
				otherCursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						"date_added>" + weekAgo + " and _data is not null and _size>0 ",
						null, getPhotoSortOrder(sortedBy) + " limit 200");

				if (withVideo) {
					videoCursor = context.getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
							"date_added>" + weekAgo + " and _data is not null and _size>0 ",
							null, getPhotoSortOrder(sortedBy) + " limit 200");
				}
			} else {
				// All bucket ids go into one IN clause, formatted by MiscUtils.formatQuotedList.
				otherCursor = context.getContentResolver().query(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
						Media.BUCKET_ID + " in "
								+ MiscUtils.formatQuotedList(bucketIds)
								+ " and " + MediaColumns.DATA + " is not null and " + Media.SIZE + ">0 ",
						null, getPhotoSortOrder(sortedBy));

				if (withVideo) {
					videoCursor = context.getContentResolver().query(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
							Media.BUCKET_ID + " in "
									+ MiscUtils.formatQuotedList(bucketIds)
									+ " and " + MediaColumns.DATA + " is not null and " + Media.SIZE + ">0 ",
							null, getPhotoSortOrder(sortedBy));
				}
			}
			// Without video, only the images cursor is wrapped. The order of each source comes
			// from getPhotoSortOrder.
			cursor = new MergedCursor(
					withVideo ? MiscUtils.asArray(otherCursor, videoCursor)
							: new Cursor[]{otherCursor}, 8);
			while (cursor.moveToNext()) {
				PhotoNode node = readPhotoNode(cursor);
				if (node != null) {
					// 最新图片统一使用该相册名
					if ("-123456".equals(bucketIds.get(0))) {
						// Recent-mode items all share a fixed album name, whatever bucket they
						// came from.
						node.bucket_display_name = "手机最新图片";
					}
					// Filters may also change the node (size, display name) before it is added.
					if (filter != null) {
						if (!filter.accept(node)) {
							photos.add(node);
						}
					} else {
						photos.add(node);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// If a query threw before the merged cursor was built, the individual cursors are
			// closed here, so they are not left open.
			if (cursor == null) {
				MiscUtils.closeQuietly(otherCursor);
				MiscUtils.closeQuietly(videoCursor);
			}
			MiscUtils.closeQuietly(cursor);
		}

		return photos;
	}

	/**
	 * 读取PhotoNode节点
	 */
	private static PhotoNode readPhotoNode(Cursor cursor) {
		// Columns are read by position, so they must follow the order of
		// MergedCursor.PROJECTION_FULL; only the path is looked up by name. Any failed read
		// returns null.
		PhotoNode node = null;
		if (cursor != null) {
			try {
				int colIndex = 0;
				// (0) file_id ///////////////////////////////////////////////
				node = new PhotoNode();
				node.id = cursor.getInt(colIndex++);
                /*
                  file path
                 */
				// _data 文件路径
				node.path_local = cursor.getString(cursor
						.getColumnIndexOrThrow(MediaColumns.DATA));
				// Rows whose file no longer exists on disk are dropped here, before the remaining
				// columns are read.
				File file = new File(node.path_local);
				if (file == null || file.exists()) {
					// 文件存在，继续读取
				} else {
					node = null;
					return node;
				}
        /*
          (2) file type
         */
				// 多媒体文件类型(image, video, audio, etc.)
				// mime_type: video/mpeg
				// mime_type: image/jpeg
				node.mime_type = cursor.getString(2);
				// Any "video/" mime type gives type 4; everything else, including a null mime
				// type, gives type 1, which StrictPhotoFilter relies on.
				if (node.mime_type != null
						&& node.mime_type.startsWith("video/")) {
					node.type = 4L;
				} else {
					node.type = 1L;
				}
                /*
                 (3) file name
                 */
				// 文件名，有扩展名
				// 1319126178916.jpg
				node.display_name = cursor
						.getString(3);
                /*
                 (5) file size
                 */
				node.size = cursor.getLong(5);
                /*
                 (7) bucket group name
                 */
				// 相册名称
				node.bucket_display_name = cursor
						.getString(7);

				// (8) file create time /////////////////////////////////////////////
				// 文件创建时间
				node.create_time = cursor
						.getLong(8);
				// (9) file last modify time ///////////////////////////////////////////
				// 文件最后修改时间
				node.modify_time = cursor
						.getLong(9);

				// (10) date taken ///////////////////////////////////////////////////
				// 拍摄时间
				node.date_taken = cursor.getLong(10);

				// (11) latitude ////////////////////////////////////////////////////
				// 纬度
				node.latitude = cursor.getDouble(11);

				// (12) longitude ///////////////////////////////////////////////////
				// 经度
				node.longitude = cursor.getDouble(12);

				// (13) description (of the file) ////////////////////////////////////
				// 备注
				node.description = cursor.getString(13);

				// (14) width ///////////////////////////////////////////////////////
				// 宽度
				node.width = cursor.getLong(14);

				// (15) height //////////////////////////////////////////////////////
				// 高度
				node.height = cursor.getLong(15);
			} catch (Exception e) {
				node = null;
			}
		}

		return node;
	}

	/**
	 * Uses the same numeric codes as getAlbumSortOrder, but date codes sort by date added: codes
	 * 3, 5 and 9 give DATE_ADDED descending, while the album order uses date taken for them.
	 */
	private static String getPhotoSortOrder(int sortBy) {
		String sortOrder = null;
		switch (sortBy) {
			case 0:
				sortOrder = ImageColumns.DISPLAY_NAME + " ASC";
				break;
			case 1:
				sortOrder = ImageColumns.DISPLAY_NAME + " DESC";
				break;
			case 2:
			case 4:
				sortOrder = ImageColumns.DATE_ADDED + " ASC";
				break;
			case 3:
			case 5:
				sortOrder = ImageColumns.DATE_ADDED + " DESC";
				break;
			case 6:
				sortOrder = ImageColumns.DATE_MODIFIED + " ASC";
				break;
			case 7:
				sortOrder = ImageColumns.DATE_MODIFIED + " DESC";
				break;
			case 8:
				sortOrder = ImageColumns.DATE_ADDED + " ASC";
				break;
			case 9:
				sortOrder = ImageColumns.DATE_ADDED + " DESC";
				break;
			default:
				sortOrder = ImageColumns.DISPLAY_NAME + " ASC";
		}

		return sortOrder;
	}
}
