/*
 * Robolectric tests of the T9 contact search screen. setUp registers a contacts provider and adds
 * two contacts, then each test builds the activity and drives its list, digit field and confirm
 * button. The tests wait until the list shows the expected count before acting. Picking a row and
 * confirming returns that contact's name and number in the result intent, and confirming with
 * nothing picked cancels.
 */
package com.qihoo.gallery.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;

import com.qihoo.gallery.R;
import com.qihoo.gallery.t9search.T9SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import stubs.providers.ContactsProviderStandIn;

/** Naming a person by a contact found with T9 digits. */
@RunWith(RobolectricTestRunner.class)
public class T9SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        ScreenData.newProcess();
        // Registered before any contact is added, because addContact writes through the content
        // resolver to whatever provider holds ContactsContract.AUTHORITY.
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        addContact("张三", "138 0000 0001");
        addContact("李四", "139-0000-0002");
    }

    @Test
    public void digitsFindTheContactWhoseNameIsReturned() throws Exception {
        final T9SearchActivity activity = Robolectric.buildActivity(T9SearchActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        // A count of 2 is both contacts listed with no digits typed; polling keeps the adapter
        // from being read before it is filled.
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
        // 9 and 4 are the keys of "z" and "h" (zhang).
        ((EditText) activity.findViewById(R.id.editText)).setText("94");
        // Runs the tasks queued on the main looper, so any work queued by setText has run before
        // the count is read.
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        // Selecting the single remaining row at position 0 gives confirm a contact to return.
        shadowOf(list).performItemClick(0);
        activity.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("张三", shadowOf(activity).getResultIntent().getStringExtra(" key_name"));
        // The stored number 138 0000 0001 comes back as 13800000001, with its spaces dropped.
        assertEquals("13800000001", shadowOf(activity).getResultIntent().getStringExtra(" key_contact_num"));
    }

    @Test
    public void aPhoneRowWithoutANumberLeavesTheOthersListed() throws Exception {
        // The third contact's phone row has a null number, and the list still settles at 2, so
        // that row is left out while the other two stay.
        addContact("王五", null);
        T9SearchActivity activity = Robolectric.buildActivity(T9SearchActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listView);
        ScreenData.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2;
            }
        });
    }

    @Test
    public void confirmWithoutANameCancels() {
        T9SearchActivity activity = Robolectric.buildActivity(T9SearchActivity.class).setup().get();
        activity.findViewById(R.id.confirm).performClick();
        // No row was clicked, so confirm sets RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * Writes one contact as three inserts: a raw contact, then a name row and a phone row that are
     * both tied to it through RAW_CONTACT_ID. A null number goes into the phone row as it is.
     */
    private static void addContact(String name, String number) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues raw = new ContentValues();
        raw.put(ContactsContract.RawContacts.ACCOUNT_NAME, "phone");
        Uri rawUri = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, raw);
        // The new raw contact's id is the last path segment of the URI that the insert returns.
        long id = Long.parseLong(rawUri.getLastPathSegment());
        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        nameRow.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, nameRow);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }
}
