package com.qihoo.flexcloud.core.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.qihoo.flexcloud.core.beans.FileNode;
import com.qihoo.flexcloud.core.beans.Node;
import com.qihoo.flexcloud.core.beans.User;
import com.qihoo.flexcloud.core.beans.transfer.UploadJobInfo;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.net.ApiClient;
import com.qihoo.flexcloud.module.account.AccountApi;
import com.qihoo.flexcloud.module.photo.PhotoBackupItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

import stubs.cloud.CloudStorageServer;

/**
 * Photo backup in blocks (UploadWorker: hash, address, blocks, commit) and restore
 * (DownloadManager2: address, block list, blocks, state on failure) against the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTransferTest {
    private CloudStorageServer server;

    @Before
    public void setUp() throws Exception {
        server = new CloudStorageServer().start();
        for (String method : CloudStorageServer.METHODS) {
            ApiClient.addNoPreferHttpsApi(method);
        }
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CoreEnv.init(app, new File(app.getFilesDir(), "cloud").getPath());
        System.setProperty("flexcloud.server.host", server.getAddress());
    }

    @After
    public void tearDown() throws Exception {
        GlobalManager.getInstance().logout(RuntimeEnvironment.getApplication(), false);
        GlobalManager.getInstance().onFinish();
        server.stop();
        // the SDK's process-wide manager: the next test starts from none
        Field instance = GlobalManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Logs in; each test uses its own account, so its own database. */
    private static void login(String account) {
        User user = new User();
        user.accountName = account;
        user.qid = "100";
        user.token = "tok";
        GlobalManager.getInstance().login(user, new AccountApi.BackupChangeListener() {
            public AccountApi.AccountInfo getAccountInfo() { return null; }
            public void onRetry() { }
            public void onStopped() { }
        });
    }

    private static String[] awaitFinished(String table, String columns) throws Exception {
        return awaitStatus(table, 10000, columns);
    }

    /** Waits for the first row of table to reach the status; returns its columns. */
    private static String[] awaitStatus(String table, int status, String columns) throws Exception {
        String[] row = null;
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Cursor c = GlobalManager.getInstance().getAppState().dbHelper.getReadableDb()
                    .rawQuery("select status, " + columns + " from " + table, null);
            if (c.moveToNext() && c.getInt(0) == status) {
                row = new String[c.getColumnCount() - 1];
                for (int k = 0; k < row.length; k++) {
                    row[k] = c.getString(k + 1);
                }
            }
            c.close();
            if (row != null) {
                return row;
            }
        }
        throw new AssertionError(table + " job did not reach " + status);
    }

    private static byte[] randomBytes(int size) {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        return data;
    }

    @Test
    public void downloadsPhotoBlocksIntoTargetFolder() throws Exception {
        login("restore");
        byte[] data = randomBytes(512 * 1024 + 10);
        String nid = server.putPhoto("/Camera/R.jpg", data, 0);
        FileNode node = new FileNode();
        node.nid = nid;
        node.path_remote = "/Camera/R.jpg";
        node.countSize = data.length;
        ArrayList<Node> nodes = new ArrayList<Node>();
        nodes.add(node);
        File dir = new File(CoreEnv.storageDir, "restore");
        GlobalManager.getInstance().getDownloadDisk().addDownloadJobs(nodes, dir.getPath(), 2);

        String localFile = awaitFinished("download_disk", "local_file")[0];
        assertEquals(new File(dir, "Camera/R.jpg").getCanonicalPath(), localFile);
        assertArrayEquals(data, Files.readAllBytes(new File(localFile).toPath()));
    }

    @Test
    public void serverErrorMarksDownloadJobFailedWithItsErrno() throws Exception {
        login("missing");
        FileNode node = new FileNode();
        node.nid = "missing";
        node.path_remote = "/Camera/M.jpg";
        node.countSize = 10;
        ArrayList<Node> nodes = new ArrayList<Node>();
        nodes.add(node);
        GlobalManager.getInstance().getDownloadDisk().addDownloadJobs(nodes, CoreEnv.storageDir, 2);

        assertEquals("3001", awaitStatus("download_disk", 4444, "error_num")[0]);
    }

    @Test
    public void uploadsFileInSha1BlocksToAPhotoNode() throws Exception {
        login("backup");
        byte[] data = randomBytes(512 * 1024 * 2 + 1000);
        File file = new File(CoreEnv.storageDir, "IMG_1.jpg");
        Files.write(file.toPath(), data);
        PhotoBackupItem item = new PhotoBackupItem();
        item.localPath = file.getPath();
        item.remotePath = "/Camera/IMG_1.jpg";
        item.size = data.length;
        item.status = 2;
        item.mediaType = 1;
        ArrayList<UploadJobInfo> jobs = new ArrayList<UploadJobInfo>();
        jobs.add(UploadJobInfo.createFromMedia(item, "0", 0, 0));
        GlobalManager.getInstance().getUploadDisk().enqueueJobs(jobs);

        // hashed, sent in blocks (the server checks each block's size and SHA-1), committed and
        // added as a photo node holding the file's bytes
        String[] row = awaitFinished("upload_disk", "fhash, nid");
        String fhash = row[0];
        assertArrayEquals(data, server.photoBytes(row[1]));
        // 512 KiB blocks; the file hash is the SHA-1 of the blocks' hex SHA-1s
        StringBuilder blockHashes = new StringBuilder();
        for (int off = 0; off < data.length; off += 512 * 1024) {
            blockHashes.append(sha1(Arrays.copyOfRange(data, off, Math.min(data.length, off + 512 * 1024))));
        }
        assertEquals(sha1(blockHashes.toString().getBytes("UTF-8")), fhash);
    }

    private static String sha1(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
