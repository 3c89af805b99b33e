package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qihoo.gallery.Camera.MyCameraActivity;
import com.qihoo.gallery.Camera.MyCameraActivityTest;
import com.qihoo.gallery.R;
import com.qihoo.gallery.facedetect.FaceDataManager;
import com.qihoo.gallery.facedetect.FaceGroupActivity;
import com.qihoo.gallery.facedetect.PersonDetailActivity;
import com.qihoo.gallery.facedetect.PersonModel;
import com.qihoo.gallery.home.HomePageActivity;
import com.qihoo.gallery.photo.PhotoListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import stubs.gallery.GalleryBackendServer;
import stubs.media.MediaFiles;

/** With the face component the start fetched, after a selfie taken with the camera screen the people tab groups the camera album's faces into persons; a person's photos and group screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PeopleTabTest {

    @Test
    public void selfieThenPersonsOfTheCameraAlbum() throws Exception {
        ScreenData.mediaWithTwoAlbums();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        for (int i = 0; i < 3; i++) {
            // The faces sit at x offsets 40, 50 and 60. Their capture times are 1 ms apart, newest
            // first.
            File photo = face(new File(dcim, "face" + i + ".jpg"), 40 + 10 * i);
            MediaFiles.addImage(RuntimeEnvironment.getApplication(), photo, System.currentTimeMillis() - i);
        }
        GalleryBackendServer backend = new GalleryBackendServer();
        // Serves the face component from the local backend for this start only.
        System.setProperty("gallery.config.host", backend.baseUrl());
        ScreenData.startDataModules();
        // the start fetches the face component (the backend serves it) and starts face detection from it
        HomePageActivity activity = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FaceDataManager.getInstance().isInitialized();
            }
        });
        // The backend is only needed until face detection is initialised. It is stopped, and its
        // property cleared, so neither outlives this test.
        backend.stop();
        System.clearProperty("gallery.config.host");
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Count 0: the people tab is waited for while it lists nothing, before the selfie.
        final RecyclerView people = ScreenData.homeList(activity, 2, 0);
        // The enter button lives in the list's page view, not in the list.
        View page = (View) people.getParent();

        page.findViewById(R.id.enter_layout).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyCameraActivity.class.getName(), camera.getComponent().getClassName());
        // The user's face is in front of the camera; the camera screen takes the selfie and hands it back.
        System.setProperty("host.camera.picture", face(new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.jpg"), 60).getPath());
        try {
            // The camera screen is started with the intent the home screen sent, so its result
            // matches that request.
            MyCameraActivity selfie = Robolectric.buildActivity(MyCameraActivity.class, camera).setup().get();
            MyCameraActivityTest.shoot(selfie);
            shadowOf(activity).receiveResult(camera, shadowOf(selfie).getResultCode(), shadowOf(selfie).getResultIntent());
        } finally {
            // Cleared in finally, so a failed shot still leaves the property unset for later
            // tests.
            System.clearProperty("host.camera.picture");
        }
        // The three camera photos hold the selfie's face: one person, "me", after the scan header.
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Two items means the header plus one person card (view type 5). That person must
                // hold all three camera faces.
                return people.getAdapter().getItemCount() == 2 && people.getAdapter().getItemViewType(1) == 5
                        && ((PersonModel) ((PhotoListAdapter) people.getAdapter()).getModes().get(1)).faces.size() == 3;
            }
        });
        // The scan's header says it has finished and how many persons it found.
        View header = ScreenData.item(people, 0);
        assertEquals("扫描完成", ((TextView) header.findViewById(R.id.summary_text)).getText().toString());
        assertEquals("共发现1个人物", ((TextView) header.findViewById(R.id.more_text)).getText().toString());
        // Opening the person card starts the person's detail screen.
        ScreenData.item(people, 1).findViewById(R.id.imageView).performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(PersonDetailActivity.class.getName(), detail.getComponent().getClassName());
        PersonDetailActivity person = Robolectric.buildActivity(PersonDetailActivity.class, detail).setup().get();
        RecyclerView photos = (RecyclerView) person.findViewById(R.id.recyclerview);
        // The person's header, then its three photos.
        assertEquals(4, photos.getAdapter().getItemCount());
        // Four items: the person header (view type 7) at position 0, then the three photos.
        assertEquals(7, photos.getAdapter().getItemViewType(0));

        // Merging: the person's group screen offers no one to merge with, as "me" is the only person.
        shadowOf(person).clickMenuItem(R.id.action_face_group);
        Intent group = shadowOf(person).getNextStartedActivity();
        FaceGroupActivity merge = Robolectric.buildActivity(FaceGroupActivity.class, group).setup().get();
        // The button names the person as "我".
        assertEquals(merge.getString(R.string.face_group_button_text, "我"),
                ((Button) merge.findViewById(R.id.button)).getText().toString());
        final PhotoListAdapter others = (PhotoListAdapter) ((RecyclerView) merge.findViewById(R.id.recyclerview)).getAdapter();
        // The merge candidates load in the background; getModes stays null until they arrive.
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return others.getModes() != null;
            }
        });
        // There are no other persons to merge with.
        assertEquals(0, others.getItemCount());
    }

    /** A JPEG of a skin-coloured oval (the face stand-in's face) with two eyes on a blue background. */
    private static File face(File file, int offset) throws Exception {
        // Creates DCIM/Camera or the cache dir when missing, or ImageIO.write has nowhere to
        // write.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(320, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(40, 60, 160));
        g.fillRect(0, 0, 320, 320);
        g.setColor(new Color(224, 172, 140));
        // A 120×160 oval from x = offset + 60 and y = 60. With offset 40 it spans x 100–220.
        g.fillOval(offset + 60, 60, 120, 160);
        // two dark eyes in its upper half, which a sideways selfie moves
        g.setColor(new Color(30, 20, 20));
        // Each eye is 24×18 at y 105, one at x = offset + 85 and one at offset + 131: 46 px apart
        // at any offset.
        g.fillOval(offset + 85, 105, 24, 18);
        g.fillOval(offset + 131, 105, 24, 18);
        g.dispose();
        ImageIO.write(image, "jpg", file);
        return file;
    }
}
