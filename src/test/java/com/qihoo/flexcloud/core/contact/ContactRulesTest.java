/*
 * Checks ContactAccessor and the comparators directly against the test contacts provider
 * registered for "com.android.contacts". Contacts are raw contacts with a name row and a phone
 * row. The tests cover grouping and merging by name, deleting by id, and sorting contact cards and
 * history versions.
 */
package com.qihoo.flexcloud.core.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.ContactsContract;

import com.qihoo.flexcloud.core.contact.accessor.ContactAccessor;
import com.qihoo.flexcloud.module.contacts.ContactCard;
import com.qihoo.flexcloud.module.contacts.ContactMerger;
import com.qihoo.flexcloud.module.contacts.model.AddressBookDevice;
import com.qihoo.flexcloud.module.contacts.model.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import stubs.providers.ContactsProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {
	private ContentResolver resolver;
	/**
	 * One accessor is shared by every method of a test, and JUnit creates a new instance per test.
	 */
	private final ContactAccessor accessor = new ContactAccessor();

	@Before
	public void setUp() {
		// Registers the test provider for the contacts authority before each test, so each test
		// starts with no contacts.
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, "com.android.contacts");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	/**
	 * Inserts a raw contact with the given account type, then a name row and a mobile phone row
	 * (data2 = 2 is the platform's mobile phone type). The second insert reuses v: raw_contact_id
	 * stays the same, while mimetype and data1 are overwritten.
	 */
	private long addContact(String accountType, String name, String phone) {
		ContentValues raw = new ContentValues();
		raw.put("account_type", accountType);
		long rawId = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, raw));
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", rawId);
		v.put("mimetype", "vnd.android.cursor.item/name");
		v.put("data1", name);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
		v.put("mimetype", "vnd.android.cursor.item/phone_v2");
		v.put("data1", phone);
		v.put("data2", 2);
		resolver.insert(ContactsContract.Data.CONTENT_URI, v);
		return rawId;
	}

	@Test
	public void sameNamedContactsAreMergedButNotMessengerOnesOrSkippedNames() {
		// Two plain 王五 entries form a duplicate name. The two 李四 differ in account type, and the
		// one with the given account type is not grouped.
		addContact(null, "王五", "111");
		addContact(null, "王五", "222");
		addContact(null, "李四", "333");
		addContact("com.tencent.mm.account", "李四", "444");

		// With an empty skip set only 王五 is grouped; putting 王五 in the skip set leaves no group.
		ArrayList<ContactMerger> groups = accessor.groupContactsByKey(resolver, null, new HashSet<String>());
		assertEquals(1, groups.size());
		assertEquals("王五", groups.get(0).displayName);
		assertTrue(accessor.groupContactsByKey(resolver, null, new HashSet<String>(Arrays.asList("王五"))).isEmpty());

		// A successful merge is expected to return an empty list, and afterwards no duplicate
		// group is left.
		assertTrue(accessor.mergeGroups(groups, resolver).isEmpty());
		assertTrue(accessor.groupContactsByKey(resolver, null, new HashSet<String>()).isEmpty());
	}

	@Test
	public void deleteContactsReturnsTheDeletedIds() {
		HashSet<Long> ids = new HashSet<Long>(Arrays.asList(addContact(null, "王五", "111"), addContact(null, "李四", "333")));
		// With a callback that always returns true, the accessor returns exactly the ids it was
		// given.
		assertEquals(ids, accessor.deleteContacts(ids, resolver, count -> true));
	}

	private static ContactCard card(String initial, String name) {
		ContactCard card = new ContactCard();
		card.initial = initial;
		Contact contact = new Contact();
		contact.setDisplayName(name);
		card.setContact(contact);
		return card;
	}

	private static AddressBookDevice version(String v) {
		AddressBookDevice d = new AddressBookDevice();
		d.version = v;
		return d;
	}

	/**
	 * Cards sort by initial with "#" last (within "L", 李四 comes before 林一), and history versions
	 * "1", "5", "3" sort as 5, 3, 1.
	 */
	@Test
	public void listsSortByIndexLetterWithHashLastAndHistoryNewestFirst() {
		ContactCard hash = card("#", "123");
		ContactCard zhang = card("Z", "张三");
		ContactCard li = card("L", "李四");
		ContactCard lin = card("L", "林一");
		ArrayList<ContactCard> cards = new ArrayList<ContactCard>(Arrays.asList(hash, zhang, lin, li));
		Collections.sort(cards, new ContactNameComparator());
		assertEquals(Arrays.asList(li, lin, zhang, hash), cards);

		AddressBookDevice v1 = version("1"), v5 = version("5"), v3 = version("3");
		ArrayList<AddressBookDevice> history = new ArrayList<AddressBookDevice>(Arrays.asList(v1, v5, v3));
		Collections.sort(history, new RankComparator());
		assertEquals(Arrays.asList(v5, v3, v1), history);
	}
}
