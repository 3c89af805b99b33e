/*
 * Runs the SDK's download queue against a local cloud server and reads the outcome from the SDK's
 * own database. setUp starts the server, sets a Wi-Fi network, initialises the core under the
 * app's files directory and points the SDK at the server. Each test logs in, queues nodes with
 * addDownloadJobs and polls the download_disk table through awaitStatus until its first row
 * reaches status 4444. tearDown logs out, finishes the manager, stops the server and clears the
 * manager singleton, in that order.
 */
package com.qihoo.flexcloud.core.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.net.ApiClient;
import com.qihoo.flexcloud.module.account.AccountApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

import stubs.cloud.CloudStorageServer;

/**
 * A restore the cloud stand-in refuses (DownloadManager2): the job fails with the server's errno.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTransferTest {
    private CloudStorageServer server;

    @Before
    public void setUp() throws Exception {
        server = new CloudStorageServer().start();
        // Each server method is registered as not preferring https, so the client's first try goes
        // over plain http to the local server.
        for (String method : CloudStorageServer.METHODS) {
            ApiClient.addNoPreferHttpsApi(method);
        }
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        CoreEnv.init(app, new File(app.getFilesDir(), "cloud").getPath());
        // The server's address becomes the host the SDK reads from this system property.
        System.setProperty("flexcloud.server.host", server.getAddress());
    }

    @After
    public void tearDown() throws Exception {
        // logout and onFinish must reach the instance used during the test, so they come before
        // the field is cleared; afterwards getInstance would hand them a new manager.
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
        // The listener returns null account info and ignores retry and stop calls; none of them is
        // checked here.
        GlobalManager.getInstance().login(user, new AccountApi.BackupChangeListener() {
            public AccountApi.AccountInfo getAccountInfo() { return null; }
            public void onRetry() { }
            public void onStopped() { }
        });
    }

    /** Waits for the first row of table to reach the status; returns its columns. */
    private static String[] awaitStatus(String table, int status, String columns) throws Exception {
        String[] row = null;
        // Up to 300 rounds of 100 ms each, about 30 s, before the AssertionError.
        for (int i = 0; i < 300; i++) {
            // Runs whatever the job posted to the main looper before each look at the table.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            Cursor c = GlobalManager.getInstance().getAppState().dbHelper.getReadableDb()
                    .rawQuery("select status, " + columns + " from " + table, null);
            // A first row in another status is not an answer, and the loop keeps polling.
            if (c.moveToNext() && c.getInt(0) == status) {
                row = new String[c.getColumnCount() - 1];
                for (int k = 0; k < row.length; k++) {
                    // Shifted by one to skip status: for columns "error_num", row has length 1 and
                    // row[0] holds column 1 as a string, such as "3001".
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

    @Test
    public void serverErrorMarksDownloadJobFailedWithItsErrno() throws Exception {
        login("missing");
        FileNode node = missingFile();
        ArrayList<Node> nodes = new ArrayList<Node>();
        nodes.add(node);
        GlobalManager.getInstance().getDownloadDisk().addDownloadJobs(nodes, CoreEnv.storageDir, 2);

        assertEquals("3001", awaitStatus("download_disk", 4444, "error_num")[0]);
    }

    @Test
    public void jobWithoutSavePathIsPlacedInTheDownloadDirectory() throws Exception {
        login("nopath");
        FileNode node = missingFile();
        ArrayList<Node> nodes = new ArrayList<Node>();
        nodes.add(node);
        GlobalManager.getInstance().getDownloadDisk().addDownloadJobs(nodes, null, 2);

        String localFile = awaitStatus("download_disk", 4444, "local_file")[0];
        String dir = GlobalManager.getInstance().getAppState().downloadDir.getCanonicalPath();
        // The trailing separator stops a sibling directory whose name merely starts with the
        // download path from passing; the actual path is the failure message.
        assertTrue(localFile, localFile.startsWith(dir + File.separator));
    }

    @Test
    public void fileAfterAFolderNodeIsStillQueued() throws Exception {
        login("folder");
        // A plain Node, not a FileNode, placed ahead of the file in the same list.
        Node folder = new Node();
        folder.nid = "folder";
        FileNode node = missingFile();
        ArrayList<Node> nodes = new ArrayList<Node>();
        nodes.add(folder);
        nodes.add(node);
        GlobalManager.getInstance().getDownloadDisk().addDownloadJobs(nodes, CoreEnv.storageDir, 2);

        // The file still reaches the failed state with its errno, so the folder entry did not stop
        // the rest of the list from being queued.
        assertEquals("3001", awaitStatus("download_disk", 4444, "error_num")[0]);
    }

    /** A 10-byte file that the cloud stand-in doesn't hold. */
    private static FileNode missingFile() {
        FileNode node = new FileNode();
        node.nid = "missing";
        node.path_remote = "/Camera/M.jpg";
        node.countSize = 10;
        return node;
    }
}
