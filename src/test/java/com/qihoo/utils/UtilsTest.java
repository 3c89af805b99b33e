/*
 * Robolectric tests of two helpers. The ZipUtils.unzip tests use archives built in a temporary
 * folder and check the written files, the skipping of an entry whose name climbs out with "..", a
 * missing archive, and folders that have no entry of their own. The DateUtils.formatDate test
 * checks the labels for today, yesterday, over a year ago and a future date.
 */
package com.qihoo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void unzipWritesEntriesButSkipsThoseEscapingTheFolder() throws Exception {
        File zip = tmp.newFile("face.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // A folder entry, a file inside it, and an entry whose ".." would put it beside the
            // out folder.
            for (String name : new String[]{"model/", "model/a.bin", "../evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                // Folder entries carry no data, and each file's content is its own name, which the
                // read-back compares against.
                if (!name.endsWith("/")) {
                    out.write(name.getBytes());
                }
                out.closeEntry();
            }
        }
        File dir = new File(tmp.getRoot(), "out");
        // unzip still reports success even though the climbing entry was skipped.
        assertTrue(ZipUtils.unzip(RuntimeEnvironment.getApplication(), zip.getPath(), dir.getPath(), true));
        assertEquals("model/a.bin", new String(FileUtils.readBytes(new File(dir, "model/a.bin"))));
        // evil.txt would sit in the temporary root, the parent of out, had the ".." been followed.
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        // An archive that does not exist makes unzip return false.
        assertFalse(ZipUtils.unzip(RuntimeEnvironment.getApplication(), new File(tmp.getRoot(), "none.zip").getPath(), dir.getPath(), true));
    }

    @Test
    public void unzipCreatesFoldersThatHaveNoEntryOfTheirOwn() throws Exception {
        File zip = tmp.newFile("model.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Only the file entry exists; model/ and model/data/ have no entries, so unzip has to
            // create them.
            out.putNextEntry(new ZipEntry("model/data/a.bin"));
            out.write("a".getBytes());
            out.closeEntry();
        }
        File dir = new File(tmp.getRoot(), "out");
        assertTrue(ZipUtils.unzip(RuntimeEnvironment.getApplication(), zip.getPath(), dir.getPath(), true));
        assertEquals("a", new String(FileUtils.readBytes(new File(dir, "model/data/a.bin"))));
    }

    @Test
    public void dateLabelsSayTodayYesterdayOrAYearAgo() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar c = Calendar.getInstance();
        assertEquals("今天", DateUtils.formatDate(context, c.getTime()));
        c.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("昨天", DateUtils.formatDate(context, c.getTime()));
        // The date is now two years and a day back, past one year.
        c.add(Calendar.YEAR, -2);
        assertEquals("一年前", DateUtils.formatDate(context, c.getTime()));
        Calendar future = Calendar.getInstance();
        future.add(Calendar.YEAR, 2);
        Date later = future.getTime();
        // A future date falls back to the plain yyyy-MM-dd form, formatted here the same way for
        // the comparison.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(later), DateUtils.formatDate(context, later));
    }
}
