/*
 * Checks face grouping in the gallery by drawing synthetic camera photos, adding them to the media
 * store, and letting an album load trigger the face scan. Each photo is a blue 320x240 JPEG with
 * an optional skin-coloured oval; the marks argument adds dark eyes or a dark mouth so two kinds
 * of face can be told apart. Each scenario prepares a fresh gallery, creates the model directory,
 * sets the has-photo preference and calls init on FaceDataManager. scannedPersons waits for a
 * scan-done callback with a non-empty list and returns the last one. Results are checked both in
 * the PersonModel lists from the callback and in the rows PersonDBHelper stores.
 */
package com.qihoo.gallery.facedetect;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;

import com.qihoo.face360.FaceAttrInfo;
import com.qihoo.face360.SZFaceDetect;
import com.qihoo.gallery.data.GalleryTestSupport;
import com.qihoo.gallery.data.bucket.BucketDataManager;
import com.qihoo.gallery.download.FaceFileManager;
import com.qihoo.gallery.prefs.GalleryPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.media.MediaFiles;

import static com.qihoo.gallery.data.GalleryTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The people tab's data: faces found in the camera photos are grouped into persons. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceGroupingTest {

    /**
     * A plain face: marks 0 draws neither eyes nor mouth.
     */
    private static void photo(String name, boolean withFace) throws Exception {
        photo(name, withFace, 0);
    }

    /** A camera photo with a face oval; marks 1 gives the face dark eyes, 2 a dark mouth. */
    private static void photo(String name, boolean withFace, int marks) throws Exception {
        // Files go under DCIM/Camera and are added to the media store with the current time as
        // their date.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        draw(file, withFace, marks);
        MediaFiles.addImage(RuntimeEnvironment.getApplication(), file, System.currentTimeMillis());
    }

    private static void draw(File file, boolean withFace, int marks) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(40, 90, 200));
        if (withFace) {
            Paint skin = new Paint();
            skin.setColor(Color.rgb(224, 172, 140));
            // The oval spans x 120 to 200 and y 60 to 170; the eye boxes (y 90 to 102) and the
            // mouth box (y 135 to 150) lie inside it.
            canvas.drawOval(120, 60, 200, 170, skin);
            Paint dark = new Paint();
            dark.setColor(Color.rgb(60, 40, 30));
            if (marks == 1) {
                canvas.drawRect(135, 90, 155, 102, dark);
                canvas.drawRect(165, 90, 185, 102, dark);
            } else if (marks == 2) {
                canvas.drawRect(140, 135, 180, 150, dark);
            }
        }
        // FileOutputStream fails if the folder is missing, so the parent folders are created
        // first.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    @Test
    public void mergedPersonsBecomeOne() throws Exception {
        startScan();
        photo("a.jpg", true, 1);
        photo("b.jpg", true, 1);
        // Two eye-marked faces and one mouth-marked face are expected to form two persons.
        photo("c.jpg", true, 2);
        List<PersonModel> people = scannedPersons();
        assertEquals(2, people.size());

        // The sub-list holds only the second person and is copied into a new list; after the
        // merge, every stored face must carry the first person's id.
        FaceDataManager.getInstance().mergeFaces(new ArrayList<>(people.subList(1, 2)), people.get(0));
        assertEquals(1, PersonDBHelper.getInstance().loadAllPersons().size());
        for (FaceAttrInfo face : PersonDBHelper.getInstance().loadAllFaces()) {
            assertEquals(people.get(0).id, face.personId);
        }
    }

    @Test
    public void mergingIntoMeWhoseSelfieMatchedNoPhoto() throws Exception {
        startScan();
        File selfie = new File(RuntimeEnvironment.getApplication().getFilesDir(), "selfie.jpg");
        // The selfie carries the mouth mark while both camera photos carry eye marks, so the self
        // person matches no photo and its faces field is null.
        draw(selfie, true, 2);
        FaceDataManager.getInstance().detectSelfFace(selfie.getPath());
        photo("a.jpg", true, 1);
        photo("b.jpg", true, 1);
        PersonModel me = null;
        PersonModel other = null;
        // The merged person is taken as the self person and the normal one as the other; if
        // several persons match a test, the last one wins.
        for (PersonModel person : scannedPersons()) {
            if (person.isMerged()) me = person;
            else if (person.isNormal()) other = person;
        }
        assertNull(me.faces);

        // Merging must bring the other person's two faces into me and leave one stored person.
        FaceDataManager.getInstance().mergeFaces(new ArrayList<>(Arrays.asList(other)), me);
        assertEquals(2, me.faces.size());
        assertEquals(1, PersonDBHelper.getInstance().loadAllPersons().size());
        for (FaceAttrInfo face : PersonDBHelper.getInstance().loadAllFaces()) {
            assertEquals(me.id, face.personId);
        }
    }

    @Test
    public void photosMetBeforeTheModelIsStartedAreScannedOnceItIs() throws Exception {
        Application app = GalleryTestSupport.freshGallery();
        File models = new File(FaceFileManager.getUnzipDirectory(app));
        models.mkdirs();
        GalleryPrefs.putBoolean("pref_has_photo", true);
        photo("a.jpg", true, 1);
        photo("b.jpg", true, 1);
        // the model is still being unpacked: the detector exists but is not started, as in a new process
        new SZFaceDetect().FaceDestroy();
        FaceDataManager.getInstance().extractModelAsync(new File(app.getCacheDir(), "model.zip").getPath());
        // The album load meets the two photos while the detector is not started; dataReady marks
        // the load as finished, and the sleep gives background work time to pass over the photos
        // before init.
        BucketDataManager.getInstance().requestAlbumList(albums -> { });
        await(() -> BucketDataManager.getInstance().dataReady);
        Thread.sleep(500);

        // Only now is the scan started; the assertion needs both earlier photos to end up in one
        // person.
        FaceDataManager.getInstance().init(models.getAbsolutePath());
        List<List<PersonModel>> done = new ArrayList<>();
        FaceDataManager.getInstance().registerListener((list, scanDone) -> {
            if (scanDone && !list.isEmpty()) done.add(new ArrayList<>(list));
        });
        await(() -> !done.isEmpty());
        // The last finished list is used, and its first person must hold both faces.
        assertEquals(2, done.get(done.size() - 1).get(0).faces.size());
    }

    @Test
    public void facelessPhotosOfALaterSessionJoinTheSameHiddenPerson() throws Exception {
        startScan();
        photo("a.jpg", true);
        photo("sky.jpg", false);
        scannedPersons();
        // a new app session: new managers, same database
        com.qihoo.gallery.HostApplication.endDataModules();
        FaceDataManager.getInstance().release();
        FaceDataManager.instance = null;
        FaceDataManager.getInstance().init(FaceFileManager.getUnzipDirectory(RuntimeEnvironment.getApplication()));
        // sky.jpg was stored in the first session, while sea.jpg is scanned only in the second.
        photo("sea.jpg", false);
        scannedPersons();

        List<Long> owners = new ArrayList<>();
        for (FaceAttrInfo face : PersonDBHelper.getInstance().loadAllFaces()) {
            // Collects the person ids of the rows for the two faceless photos; both rows must
            // exist and carry the same id.
            if (Arrays.asList("sky.jpg", "sea.jpg").contains(new File(face.path).getName())) owners.add(face.personId);
        }
        assertEquals(2, owners.size());
        assertEquals(owners.get(0), owners.get(1));
    }

    private static void startScan() throws Exception {
        Application app = GalleryTestSupport.freshGallery();
        File models = new File(FaceFileManager.getUnzipDirectory(app));
        models.mkdirs();
        GalleryPrefs.putBoolean("pref_has_photo", true);
        FaceDataManager.getInstance().init(models.getAbsolutePath());
    }

    /**
     * Each call adds a new listener that keeps copies of finished, non-empty lists only, then
     * loads the album list to start the scan; the newest copy is returned.
     */
    private static List<PersonModel> scannedPersons() throws Exception {
        List<List<PersonModel>> done = new ArrayList<>();
        FaceDataManager.getInstance().addListener((list, scanDone) -> {
            if (scanDone && !list.isEmpty()) done.add(new ArrayList<>(list));
        });
        BucketDataManager.getInstance().requestAlbumList(albums -> { });
        await(() -> !done.isEmpty());
        return done.get(done.size() - 1);
    }

    @Test
    public void cameraFacesOfOnePersonFormOneGroup() throws Exception {
        Application app = GalleryTestSupport.freshGallery();
        // the face component is in place and the user has taken a selfie
        File models = new File(FaceFileManager.getUnzipDirectory(app));
        models.mkdirs();
        GalleryPrefs.putBoolean("pref_has_photo", true);
        FaceDataManager.getInstance().init(models.getAbsolutePath());
        photo("a.jpg", true);
        photo("b.jpg", true);
        photo("sky.jpg", false);
        List<List<PersonModel>> done = new ArrayList<>();
        FaceDataManager.getInstance().addListener((list, scanDone) -> {
            if (scanDone && !list.isEmpty()) done.add(new ArrayList<>(list));
        });

        // loading the albums scans the camera album
        BucketDataManager.getInstance().requestAlbumList(albums -> { });
        await(() -> !done.isEmpty());

        // Two unmarked faces match each other, so one person holds both, and sky.jpg yields no
        // person.
        List<PersonModel> people = done.get(done.size() - 1);
        assertEquals(1, people.size());
        assertEquals(2, people.get(0).faces.size());
        // stored: that person, and every scanned photo (the faceless one too, so it is not scanned again)
        assertEquals(1, PersonDBHelper.getInstance().loadAllPersons().size());
        List<String> scanned = new ArrayList<>();
        // Rows are matched by file name only, so the directory part of face.path does not matter.
        for (FaceAttrInfo face : PersonDBHelper.getInstance().loadAllFaces()) scanned.add(new File(face.path).getName());
        assertTrue(scanned.containsAll(java.util.Arrays.asList("a.jpg", "b.jpg", "sky.jpg")));
    }
}
