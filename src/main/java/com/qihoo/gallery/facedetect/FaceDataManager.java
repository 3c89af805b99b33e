/*
 * Keeps one process-wide face library. It loads the face SDK and scans photos on a background
 * thread, grouping the detected faces into persons. Persons and faces are stored through
 * PersonDBHelper, and the in-memory person list is pushed to registered callbacks on the main
 * thread through notifyFaces. A scan does nothing until init succeeds, either directly or after
 * extractModelAsync unzips the model. The person list, the listener list and the scanning and
 * scanDone flags are shared between the scan thread and callers, and all SDK detect, classify and
 * destroy calls hold this object's monitor.
 */
package com.qihoo.gallery.facedetect;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.qihoo.face360.FaceAttrInfo;
import com.qihoo.face360.SZFaceDetect;
import com.qihoo.gallery.R;
import com.qihoo.gallery.data.Model.BaseMode;
import com.qihoo.gallery.data.Model.ImageMode;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.data.bucket.DataManager;
import com.qihoo.gallery.download.DownloadHelper;
import com.qihoo.gallery.prefs.GalleryPrefs;
import com.qihoo.utils.AppContext;
import com.qihoo.utils.Logger;
import com.qihoo.utils.ToastUtils;
import com.qihoo.utils.thread.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FaceDataManager
{
	/**
	 * Replaced by both init and extractModelAsync; detection, classification and destroy calls on
	 * it are made while holding this manager's monitor.
	 */
	private SZFaceDetect faceSDK;

	/**
	 * Person list handed as the same object to listeners; several methods lock on it, and
	 * loadFaces swaps in the list read from the database.
	 */
	List<PersonModel> faces = new ArrayList<>();

	List<FaceListCallback> listeners = new ArrayList<>();

	private ScanThread scanThread;
	/**
	 * Image paths that already have a stored face row, filled by loadFaces; ScanThread skips every
	 * photo whose path is found here.
	 */
	private Set<String> scannedPaths = new HashSet<>();

	public static FaceDataManager instance;

	/**
	 * Set true by loadFaces and ScanThread, and cleared when a scan ends, is cancelled, or
	 * receives no photos.
	 */
	private boolean scanning = false;
	/**
	 * Set only when a scan runs through all its photos; mergeFaces is refused until then.
	 */
	private boolean scanDone = false;
	private boolean initialized = false;

	/**
	 * The single type-1 "no_person" entry that collects faceless photos; null until read from the
	 * database or created by the first faceless photo.
	 */
	private PersonModel selfFace;

	/**
	 * Type-3 copy of the first person, put at the head of the list during an unfinished first
	 * scan; its label carries progress such as "12/40".
	 */
	private PersonModel scanProgressFace;

	private PersonDBHelper database;

	FaceDataManager()
	{
		database = PersonDBHelper.getInstance();
	}

	public static final String
			faceDir = com.qihoo.gallery.helper.GalleryUtils.galleryDirPath + File.separator;


	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static FaceDataManager getInstance()
	{
		if (instance == null)
		{
			instance = new FaceDataManager();
		}
		return instance;
	}

	public void init(String faceSdkPath)
	{
		faceSDK = new SZFaceDetect();
		// A return of 0 counts as success; any other value leaves initialized as it was.
		if (faceSDK.FaceInit(faceSdkPath) == 0)
		{
			initialized = true;

			//初始化成功后发送广播
			AppContext.getAppContext().sendBroadcast(new Intent(DownloadHelper.downloadStateAction));
		}
	}

	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Replaces the SDK object at once, then unzips on a new thread; init runs only after a
	 * successful unzip, so initialized stays false until then.
	 */
	public void extractModelAsync(String zipPath)
	{
		faceSDK = new SZFaceDetect();
		new Thread(new UnzipRunnable(this, zipPath)).start();
	}


	/**
	 * Runs on the scan thread before any photo is processed. It rebuilds persons from the
	 * database, attaches each stored face to the person whose id equals its personId, and records
	 * every face path. It then sorts the list and notifies with scanDone false. Any exception is
	 * printed and leaves the list as far as it got.
	 */
	private void loadFaces()
	{
		synchronized (faces)
		{
			scanning = true;
			faces.clear();

			try
			{
				faces = database.loadAllPersons();
				// That list leaves out hidden persons, so the stored "no_person" entry is read
				// on its own.
				selfFace = database.loadPersonByType(1);

				List<FaceAttrInfo> faceList = database.loadAllFaces();

				// Matching costs persons times faces comparisons; a face whose personId matches no
				// loaded person joins nobody, but its path is still recorded below.
				for (PersonModel model : faces)
				{
					for (FaceAttrInfo attr : faceList)
					{
						if (model.id == attr.personId)
						{
							model.addFace(attr);
						}
					}
				}

				for (FaceAttrInfo attr : faceList)
				{
					scannedPaths.add(attr.path);
				}

				sortFaces();

				// The placeholder is added only while pref_face_scan_finished is unset and the
				// sorted first person is merged, so later loads show no progress entry.
				if (faces != null && faces.size() > 0)
				{
					if (!GalleryPrefs.getBoolean("pref_face_scan_finished", false) &&
							faces.get(0).isMerged())
					{
						scanProgressFace = new PersonModel(faces.get(0));
						scanProgressFace.type = 3;
						faces.add(0, scanProgressFace);
					}
				}
				notifyFaces(faces, false);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void sortFaces()
	{
		// Sorts in place, so listeners holding this list see the new order.
		Collections.sort(faces, new FaceSortComparator(this));
	}

	/**
	 * Stops and joins any earlier scan, then starts a new thread only when pref_has_photo is true.
	 * Results reach registered listeners through notifyFaces.
	 */
	public void scanPhotos(List<BaseMode> photos, FaceListCallback listener)
	{
		if (scanThread != null)
		{
			// A cancelled scan stops only at its next photo, so wait for it to end before this
			// clear.
			stopScanThread();
			faces.clear();
		}

		if (GalleryPrefs.getBoolean("pref_has_photo", false))
		{
			scanThread = new ScanThread(photos, listener);
			scanThread.start();
		}
	}

	public void scanAlbum(boolean delayed)
	{
		// Skipped while a scan is running unless delayed is true. If the album bucket is missing,
		// an empty list is scanned, which only sends a final notification.
		if (GalleryPrefs.getBoolean("pref_has_photo", false) && (!scanning || delayed))
		{
			List bucketList = null;
			String name = AppContext.getAppContext().getString(R.string.photo_album_name);
			BucketDataManager mBucketDataManager = BucketDataManager.getInstance();
			bucketList=mBucketDataManager.getBucketModes(name);
			if (bucketList != null)
			{
				// The bucket list is copied so the scan thread walks its own list.
				List photos = new ArrayList(bucketList);
				getInstance().scanPhotos(photos, null);
			}
			else
			{
				List photos=new ArrayList();
				getInstance().scanPhotos(photos, null);
			}
		}
	}


	/**
	 * Writes the person, then re-sends the current list with the last scanDone value.
	 */
	public void saveFace(PersonModel model)
	{
		database.updatePerson(model);
		notifyFaces(faces, scanDone);
	}

	/**
	 * Linear search of the in-memory list; returns null when no person has that id.
	 */
	public PersonModel findFaceById(long rowId)
	{
		synchronized (faces)
		{
			for (PersonModel personModel : faces)
			{
				if (rowId == personModel.id)
				{
					return personModel;
				}
			}
			return null;
		}
	}

	/**
	 * Stops the scan and drops the listeners. The SDK is destroyed under the same monitor as
	 * detection, so no detect call is running at that moment. A new init is needed before scanning
	 * again.
	 */
	public void release()
	{
		if (scanThread != null)
		{
			stopScanThread();
		}
		clearListeners();
		if (faceSDK != null)
		{
			faces.clear();
			initialized = false;
			synchronized (this)
			{
				faceSDK.FaceDestroy();
			}
		}
	}

	/**
	 * Blocks the caller until the scan thread exits. If the wait is interrupted, the interrupt
	 * status is restored and the method returns with the thread possibly still running.
	 */
	private void stopScanThread()
	{
		scanThread.cancel();
		try
		{
			scanThread.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}


	/**
	 * category must be a person id in decimal text, or parseLong throws NumberFormatException.
	 * Uses the first non-stranger person with that id. With includeFacesOne false, the person
	 * itself comes first, then each face image DataManager still knows; with true, only the
	 * images. An unknown id yields an empty list.
	 */
	public List<BaseMode> getFacePhotos(String category, boolean includeFacesOne)
	{
		List<BaseMode> models = new ArrayList<>();
		long rowId = Long.parseLong(category);
		for (PersonModel person : faces)
		{
			if (person.isStranger())
			{
				continue;
			}
			if (person == null || rowId != person.id || person.faces == null)
			{
				continue;
			}
			if (!includeFacesOne)
			{
				models.add(person);
			}
			for (FaceAttrInfo face : person.faces)
			{
				ImageMode mode = DataManager.getInstance().getImageMode(face.path);
				if (mode != null)
				{
					models.add(mode);
				}
			}
			break;
		}
		return models;
	}

	public void deleteFaceByPath(String path)
	{
		// Touches only the database; the in-memory list and scannedPaths keep the path.
		database.deleteFaceByPath(path);
	}

	/**
	 * A listener registering after a finished scan gets the current list at once with scanDone
	 * true. If bucket data is ready, scanAlbum(false) is also requested, which does nothing while
	 * a scan runs.
	 */
	public void registerListener(FaceListCallback listener)
	{
		if (!scanning && scanDone)
		{
			listener.onFacesLoaded(faces, true);
		}
		if (BucketDataManager.getInstance().dataReady) {
			getInstance().scanAlbum(false);
		}
		addListener(listener);
	}


	public void addListener(FaceListCallback listener)
	{
		synchronized (listeners)
		{
			// Registering the same listener twice keeps one entry.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeListener(FaceListCallback listener)
	{
		synchronized (listeners)
		{
			if (listeners != null && listener != null)
				listeners.remove(listener);
		}
	}


	public void clearListeners()
	{
		synchronized (listeners)
		{
			listeners.clear();
		}
	}


	/**
	 * 合并人像
	 *
	 * @param fromList 准备合并的人像列表
	 * @param toPerson 目标人像
	 */
	public void mergeFaces(List<PersonModel> fromList, PersonModel toPerson)
	{
		if (fromList == null || fromList.size() == 0 || toPerson == null)
		{
			return;
		}
		// Merging is blocked until a scan has completed and while one is running, so it cannot
		// mix with writes from a running scan.
		if (!scanDone || scanning)
		{
			ToastUtils.showShort(AppContext.getAppContext(), "请在头像扫描完成后再进行此操作");
			return;
		}

		long personId = toPerson.id;

		// 更新数据库
		List<FaceAttrInfo> faceInfos = new ArrayList<>();

		// Each source person's faces are re-pointed to the target id and added to it, its checked
		// flag is cleared and its row deleted. The sources then leave the list and listeners are
		// notified.
		for (PersonModel person : fromList)
		{
			if (person.faces != null)
			{
				faceInfos.addAll(person.faces);
				for (FaceAttrInfo attrInfo : person.faces)
				{
					attrInfo.personId = personId;
					toPerson.addFace(attrInfo);
				}
			}
			person.isChecked = false;
			database.deletePerson(person.id);
		}

		// 去掉头像列表
		faces.removeAll(fromList);

		notifyFaces(faces, true);

		// faceInfos now holds every moved face, so their stored person ids are updated in one
		// call.
		database.updateFacesPersonId(faceInfos, personId);
	}


	/**
	 * A null or empty result means no face was found, as ScanThread treats it.
	 */
	private List<FaceAttrInfo> detectFaces(String filePath)
	{
		synchronized (this)
		{
			return faceSDK.FaceDetect(filePath);
		}
	}

	/**
	 * Returns 0 when either feature is null, below ScanThread's 0.65 match threshold, so a missing
	 * feature never matches.
	 */
	private float compareFeatures(float[] a, float[] b)
	{
		synchronized (this)
		{
			float classify = 0;
			if (a != null && b != null)
			{
				classify = faceSDK.FaceFeatClassify(a, b, 512);
			}
			else
				Logger.debug("FaceDataManager", "faceClassify  feat null");
			return classify;
		}
	}

	/**
	 * Builds a type-4 person for one photo. With exactly one detected face, it takes that face's
	 * feature, the face_self name and the face itself. It is inserted into the database only if no
	 * merged person without faces is in the list. With zero or several faces, only path is set;
	 * with no SDK, the bare person is returned.
	 */
	public PersonModel detectSelfFace(String filePath)
	{
		PersonModel person = new PersonModel(4);

		if (faceSDK != null)
		{
			Logger.debug("FaceDataManager", "faceDetectMe path=" + filePath);
			List<FaceAttrInfo> list = detectFaces(filePath);
			if (list != null && list.size() == 1)
			{
				for (FaceAttrInfo info : list)
				{
					info.path = filePath;

					boolean belongs = false;
					for (PersonModel p : faces)
					{
						if (p.isMerged() && p.faces == null)
						{
							belongs = true;
							person.feature = info.feat;
							person.name = AppContext.getAppContext().getResources().getString(R.string.face_self);
							person.addFaceAndUpdateStats(info);
						}
					}

					if (!belongs)
					{
						person.feature = info.feat;
						person.name = AppContext.getAppContext().getResources().getString(R.string.face_self);
						person.addFaceAndUpdateStats(info);
						person.id = database.insertPerson(person);
					}

					Logger.debug("time", info.toString());
				}
			}
			else
			{
				person.path = filePath;
			}
		}
		return person;
	}


	private void processFaceAsync(PersonModel model)
	{
		// Starts a separate thread for each person passed in.
		new Thread(new LogMyselfTask(this, model)).start();
	}

	/**
	 * Passes the very list it receives to the main-thread runnable, so listeners see later changes
	 * the scan makes to it.
	 */
	public void notifyFaces(List<PersonModel> faces, boolean scanDone)
	{
		ThreadUtils.runOnMainThread(new FaceListNotifyRunnable(this, faces, scanDone));
	}

	/**
	 * 头像扫描线程
	 */
	class ScanThread extends Thread
	{
		FaceListCallback listener;
		List<BaseMode> photos;
		/**
		 * Volatile so that a cancel from another thread is seen by the loop.
		 */
		volatile boolean cancelled = false;

		ScanThread(List<BaseMode> photos, FaceListCallback listener)
		{
			this.listener = listener;
			this.photos = photos;
			// photos must be non-null here, since size() is called before run checks it.
			this.totalCount = photos.size();
		}

		int totalCount = 0;
		int processedCount = 0;

		/**
		 * processedCount counts every visited photo, including skipped ones, so a label such as
		 * "7/20" counts skipped photos too.
		 */
		private void updateProgress()
		{
			if (scanProgressFace != null)
			{
				scanProgressFace.label = processedCount + "/" + totalCount;
			}
		}

		@Override
		public void run()
		{
			// Returns without touching scanning or notifying anyone.
			if (faceSDK == null || !initialized)
			{
				return;
			}
			scanning = true;
			long t1 = System.currentTimeMillis();

			// Sends scanDone true to listeners but leaves the scanDone field as it was.
			if (photos == null || photos.size() == 0)
			{
				scanning = false;
				notifyFaces(faces, true);
				return;
			}

			//log to umeng stats
			int faceImageCount = 0;

			// Restores persons and scannedPaths so photos already stored are skipped below.
			loadFaces();

			for (BaseMode model : photos)
			{
				processedCount++;
				if (cancelled)
				{
					// A cancelled scan leaves scanDone unchanged and sends no final notification.
					scanning = false;
					return;
				}

				// only images whose mode type is not 2 are scanned
				if (!(model instanceof ImageMode) || ((ImageMode) model).mModeType == 2)
				{
					continue;
				}

				String filepath = model.mData;
				// db contains this path
				if (scannedPaths.contains(filepath))
				{
					Logger.debug("time", " db contain path = " + filepath);
					continue;
				}
				if (TextUtils.isEmpty(filepath) || !new File(filepath).exists())
				{
					Logger.debug("time", " file not exist path= " + filepath);
					continue;
				}

				long t3 = System.currentTimeMillis();
				Logger.debug("time", " start path= " + filepath);
				List<FaceAttrInfo> list = detectFaces(filepath);
				Logger.debug("time", "用时:" + (System.currentTimeMillis() - t3) + " end path= " + filepath);

				// Photos without a face are all stored under a single "no_person" entry of type 1,
				// created on the first one and restored by loadFaces.
				if (list == null || list.size() <= 0)
				{
					Logger.debug("time", "no person");
					boolean hasSelf = false;

					if (selfFace != null)
					{
						FaceAttrInfo info = new FaceAttrInfo();
						info.path = filepath;
						selfFace.addFaceAndUpdateStats(info);
						hasSelf = true;
						database.insertFace(info, selfFace.id);
					}

					if (!hasSelf)
					{
						selfFace = new PersonModel(1);
						selfFace.name = "no_person";
						FaceAttrInfo info = new FaceAttrInfo();
						info.path = filepath;
						selfFace.addFaceAndUpdateStats(info);
						selfFace.id = database.insertPerson(selfFace);
						database.insertFace(info, selfFace.id);
					}

					updateProgress();
					notifyFaces(faces, false);
					continue;
				}
				else
					faceImageCount++;

				// three or more faces: treated as a group photo, only the first face is stored
				if (list.size() >= 3)
				{
					Logger.debug("time", "合照:" + filepath);
					FaceAttrInfo f = list.get(0);

					// merge to group
					PersonModel group = null;
					boolean merged = false;
					for (PersonModel p : faces)
					{
						if (p.isGroup())
						{
							group = p;

							f.path = filepath;
							group.addFaceAndUpdateStats(f);
							// Counts rise only after a first scan has finished; see
							// incrementFaceCount.
							incrementFaceCount(group);
							merged = true;

							f.rowId = database.insertFace(f, group.id);

							break;
						}
					}

					synchronized (faces)
					{
						if (!merged)
						{
							group = new PersonModel(2);
							f.path = filepath;
							group.addFaceAndUpdateStats(f);
							group.getDisplayName(f.gender, f.age);
							group.id = database.insertPerson(group);
							f.personId = group.id;
							f.rowId = database.insertFace(f, group.id);
							faces.add(group);
						}
					}


					updateProgress();
					notifyFaces(faces, false);
				}
				else
				{
					// Each face is compared with every person except strangers, hidden persons and
					// groups, and the first with similarity above 0.65 takes it. Otherwise a new
					// person is inserted and added, so a second face in the same photo can match
					// that new person.
					for (FaceAttrInfo f : list)
					{
						f.path = model.mData;
						boolean belongs = false;
						for (PersonModel p : faces)
						{
							if (p.isStranger() || p.isHidden())
								continue;

							if (p.isGroup())
							{
								continue;
							}

							float matching = compareFeatures(f.feat, p.getFeature());
							if (matching > 0.65)
							{
								if (p != null)
								{
									f.path = filepath;
									p.addFaceAndUpdateStats(f);
									incrementFaceCount(p);
									belongs = true;

									f.rowId = database.insertFace(f, p.id);
									break;
								}
							}
						}

						synchronized (faces)
						{
							if (!belongs)
							{
								PersonModel person = new PersonModel();
								f.path = filepath;
								person.addFaceAndUpdateStats(f);
								person.getDisplayName(f.gender, f.age);
								person.id = database.insertPerson(person);
								f.personId = person.id;
								f.rowId = database.insertFace(f, person.id);
								faces.add(person);
							}
						}

						updateProgress();
						notifyFaces(faces, false);

						Logger.debug("time", f.toString());
					}
				}
			}
			// Reached only if no cancel was seen during the loop.
			scanning = false;
			scanDone = true;
			synchronized (faces)
			{
				// Merged persons get a background LogMyselfTask. Normal persons with a positive
				// count and at least one face get a generated tag name, which is saved.
				for (PersonModel person : faces)
				{
					if (person.isMerged())
					{
						processFaceAsync(person);
					}
					else
					{
						if (person.count > 0)
						{
							if (person.isNormal() && person.faces != null && person.faces.size() > 0)
							{
								person.generateTagName();

								PersonDBHelper.getInstance().updatePerson(person);
							}
						}
					}
				}
			}
			// From now on, loadFaces adds no progress placeholder and incrementFaceCount starts
			// counting.
			GalleryPrefs.putBoolean("pref_face_scan_finished", true);
			if (scanProgressFace != null)
			{
				scanProgressFace.label = "";
				scanProgressFace.selected = true;
			}
			sortFaces();
			notifyFaces(faces, true);

			long t4 = System.currentTimeMillis();

			//log to umeng stats
			Context context = AppContext.getAppContext();
			// Reports scan time in milliseconds cast to int, the number of photos given, and the
			// number of photos in which a face was found.
			com.umeng.analytics.MobclickAgent.onEventValue(context, "ocr_scantime_count", null, (int) (t4 - t1));
			com.umeng.analytics.MobclickAgent.onEventValue(context, "ocr_scanpics_count", null, photos != null ? photos.size() : 0);
			com.umeng.analytics.MobclickAgent.onEventValue(context, "ocr_scanfaces_count", null, faceImageCount);

			Logger.debug("time", " 总用时：" + (t4 - t1));
			// photos.size() is non-zero here because an empty list returned earlier.
			Logger.debug("time", " 平均时间：" + (t4 - t1) / photos.size());
			Logger.debug("time", " 检出有人脸的照片个数：" + faceImageCount);
		}

		void cancel()
		{
			cancelled = true;
		}

		/**
		 * During a first scan, this leaves count unchanged.
		 */
		void incrementFaceCount(PersonModel person)
		{
			if (GalleryPrefs.getBoolean("pref_face_scan_finished", false))
			{
				person.count++;
			}
		}

	}

}
