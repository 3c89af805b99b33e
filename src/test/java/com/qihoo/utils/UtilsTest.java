package com.qihoo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.qihoo.utils.net.NetUtils;
import com.qihoo.utils.net.NetworkChangeBroadcastReceiver;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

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
            for (String name : new String[]{"model/", "model/a.bin", "../evil.txt"}) {
                out.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    out.write(name.getBytes());
                }
                out.closeEntry();
            }
        }
        File dir = new File(tmp.getRoot(), "out");
        assertTrue(ZipUtils.unzip(RuntimeEnvironment.getApplication(), zip.getPath(), dir.getPath(), true));
        assertEquals("model/a.bin", new String(FileUtils.readBytes(new File(dir, "model/a.bin"))));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        assertFalse(ZipUtils.unzip(RuntimeEnvironment.getApplication(), new File(tmp.getRoot(), "none.zip").getPath(), dir.getPath(), true));
    }

    @Test
    public void dateLabelsSayTodayYesterdayOrAYearAgo() {
        Context context = RuntimeEnvironment.getApplication();
        Calendar c = Calendar.getInstance();
        assertEquals("今天", DateUtils.formatDate(context, c.getTime()));
        c.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals("昨天", DateUtils.formatDate(context, c.getTime()));
        c.add(Calendar.YEAR, -2);
        assertEquals("一年前", DateUtils.formatDate(context, c.getTime()));
        Calendar future = Calendar.getInstance();
        future.add(Calendar.YEAR, 2);
        Date later = future.getTime();
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(later), DateUtils.formatDate(context, later));
    }

    @Test
    public void connectivityBroadcastUpdatesTheNetworkTheAppSees() {
        Context app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        NetworkChangeBroadcastReceiver.register(app);
        ShadowConnectivityManager cm = Shadow.extract(app.getSystemService(Context.CONNECTIVITY_SERVICE));

        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(NetUtils.isWifiConnected());

        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        mobile.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE"); // as a device names it
        cm.setActiveNetworkInfo(mobile);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(NetUtils.isWifiConnected());
        assertTrue(NetUtils.isNetworkConnected());
        NetworkChangeBroadcastReceiver.unregister(app);
    }
}
