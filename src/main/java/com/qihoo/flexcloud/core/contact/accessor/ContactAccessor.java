/*
 * Reads and writes the device address book through the Android contacts provider for a
 * backup-and-restore flow. Loaders query the Contacts, RawContacts and Data tables, keep only
 * contacts picked by getBackupContactIds, and fill Contact models through one read helper per
 * mimetype. Writers turn Contact models into ContentProviderOperation lists, which insertContacts,
 * mergeContacts and deleteContacts send with applyBatch in batches that flush at 200 operations.
 * Group titles are cached in groupTitles, which initGroupTitles refreshes before loads or writes
 * that resolve group memberships. Summed raw contact versions and lookup keys let callers detect
 * changed contacts, and group, photo and permission helpers complete the class.
 */
package com.qihoo.flexcloud.core.contact.accessor;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.init.CoreEnv;
import com.qihoo.flexcloud.core.util.DataUtils;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.ErrorUtils;
import com.qihoo.flexcloud.module.contacts.ContactCard;
import com.qihoo.flexcloud.module.contacts.ContactGroup;
import com.qihoo.flexcloud.module.contacts.ContactMerger;
import com.qihoo.flexcloud.module.contacts.model.Contact;
import com.qihoo.flexcloud.module.contacts.model.ContactEntity;
import com.qihoo.flexcloud.module.contacts.model.ContactEvent;
import com.qihoo.flexcloud.module.contacts.model.ContactSummary;
import com.qihoo.flexcloud.module.contacts.model.ContactVersion;
import com.qihoo.flexcloud.module.contacts.model.Email;
import com.qihoo.flexcloud.module.contacts.model.GroupMembership;
import com.qihoo.flexcloud.module.contacts.model.InstantMessage;
import com.qihoo.flexcloud.module.contacts.model.Nickname;
import com.qihoo.flexcloud.module.contacts.model.Note;
import com.qihoo.flexcloud.module.contacts.model.Organization;
import com.qihoo.flexcloud.module.contacts.model.Phone;
import com.qihoo.flexcloud.module.contacts.model.Photo;
import com.qihoo.flexcloud.module.contacts.model.PostalAddress;
import com.qihoo.flexcloud.module.contacts.model.RelatedContact;
import com.qihoo.flexcloud.module.contacts.model.Relation;
import com.qihoo.flexcloud.module.contacts.model.SipAddress;
import com.qihoo.flexcloud.module.contacts.model.Website;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * State lives in the instance fields groupTitles and lastPermissionCheck and in static column
 * caches shared by all instances; getInstance hands out one shared object, so its caches carry
 * over between calls.
 */
public class ContactAccessor {
	/**
	 * Created by getInstance on first use; the shown code never resets it.
	 */
	private static ContactAccessor instance;

	/**
	 * Column order matters: readers fetch contact_id at position 1, mimetype at 2 and
	 * raw_contact_id at 3 by index, while the read helpers look data columns up by name. New
	 * columns must not be inserted before position 4, or those positional reads shift.
	 */
	private static final String[] dataProjection = new String[] { "_id", "contact_id", "mimetype", "raw_contact_id",
			"is_primary", "data1", "data2", "data3", "data4", "data5", "data6", "data7", "data8", "data9", "data10",
			"data11", "data12", "data13", "data14", "data15" };
	/**
	 * Phone column positions, filled from the first cursor readPhone sees and reused for every
	 * later row and query; slot 0 is left unset. They stay correct only while every cursor
	 * reaching readPhone uses dataProjection.
	 */
	private static int[] phoneColumnIndexes = null;
	/**
	 * Name column positions shared by readName and readRelatedName and filled by whichever runs
	 * first; like phoneColumnIndexes they assume each cursor uses dataProjection.
	 */
	private static int[] nameColumnIndexes = null;
	/**
	 * fillContactInfoBatch reads positions 0 (contact_id), 2 and 3 (account name and type) and 4
	 * (version).
	 */
	private static String[] rawContactProjection = { "contact_id", "_id", "account_name", "account_type", "version" };
	/**
	 * getBackupContactIds reads positions 0, 1 and 2: contact id, raw contact id and account type.
	 */
	private static final String[] rawContactSyncProjection = { "contact_id", "_id", "account_type", "sync1", "sync2",
			"sync3", "sync4" };

	/**
	 * Progress hook for long operations. Most callers stop and return false or null when
	 * onProgress returns false, while loadRelatedContacts ignores the result. The argument varies
	 * by caller: 1 per phase, contacts written since the last report, or a batch size.
	 */
	public interface ProgressCallback {
		boolean onProgress(int loadedCount);
	}

	// accounts of messaging apps whose raw contacts are not backed up on their own
	public HashSet<String> excludedAccounts = new HashSet();

	/**
	 * True when Build.MODEL matches one specific model string; name rows are then written with
	 * only the display name in data1, without structured parts.
	 */
	private boolean legacyModel = false;

	/**
	 * Wall-clock millis of the last write-based probe in checkReadPermission; starting at 0 lets
	 * the first probe run.
	 */
	private long lastPermissionCheck = 0L;

	/**
	 * Group id to title for non-deleted groups. initGroupTitles replaces it, findOrCreateGroupId
	 * and updateGroupIds add groups they create, and readGroupMembership drops memberships whose
	 * id is missing here.
	 */
	private SparseArray<String> groupTitles = new SparseArray();

	/**
	 * Sets the legacy flag from the device model and seeds excludedAccounts with four
	 * messaging-app account types; the set is public, so it can change after construction.
	 */
	public ContactAccessor() {
		this.legacyModel = Build.MODEL.equalsIgnoreCase("GT-I9000");

		this.excludedAccounts.add("com.tencent.mobileqq.account");
		this.excludedAccounts.add("com.tencent.mm.account");
		this.excludedAccounts.add("com.whatsapp");
		this.excludedAccounts.add("com.immomo.momo");
	}

	/**
	 * Creates the shared instance on the first call and returns the same object on later calls.
	 */
	public static ContactAccessor getInstance() {
		if (instance == null)
			instance = new ContactAccessor();
		return instance;
	}

	/**
	 * Builds a small index of backed-up contacts (display name, phones, structured name parts)
	 * that findMatchingContact compares against incoming cards. Three queries run in order:
	 * Contacts for names, phone rows, then name rows, each filling the map keyed by contact id.
	 * Returns null when the backup id set cannot be read or any query throws.
	 */
	public HashMap<Long, RelatedContact> loadRelatedContacts(String accountType, ContentResolver contentResolver,
			ContactAccessor.ProgressCallback progressCallback) throws Exception {
		Cursor contactCursor = null;
		Cursor phoneCursor = null;
		Cursor nameCursor = null;
		HashMap<Long, RelatedContact> relatedMap = new HashMap<>();
		// Only contacts with a raw contact picked by getBackupContactIds enter the map, and the
		// later phases look rows up in that map, so contacts of other accounts are ignored
		// throughout.
		HashMap<Long, Long> backupContactIds = getBackupContactIds(contentResolver, accountType);
		if (backupContactIds == null) {
			return null;
		}

		// One progress step per phase; the return value is not checked, so this method cannot be
		// cancelled.
		progressCallback.onProgress(1);
		try {
			contactCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "_id",
					"display_name" }, null, null, null);
			if (contactCursor != null) {
				while (DataUtils.moveToNextSafely(contactCursor)) {
					long contactId = contactCursor.getLong(0);
					String displayName = contactCursor.getString(1);
					if (backupContactIds.containsKey(Long.valueOf(contactId))) {
						RelatedContact relatedContact = new RelatedContact();
						relatedContact.setDisplayName(displayName);
						relatedContact.setContactId(contactId);
						relatedMap.put(Long.valueOf(contactId), relatedContact);
					}
				}
			}
			MiscUtils.closeQuietly(contactCursor);
			progressCallback.onProgress(1);

			// Phone rows come from the phone-specific URI but with dataProjection, so contact_id
			// is still at position 1; a contact's phone set is created on its first phone.
			phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, dataProjection,
					null, null, null);

			if (phoneCursor != null) {
				while (DataUtils.moveToNextSafely(phoneCursor)) {
					long contactId = phoneCursor.getLong(1);
					if (relatedMap.containsKey(Long.valueOf(contactId))) {
						RelatedContact relatedContact = relatedMap.get(Long.valueOf(contactId));
						Phone phone = new Phone();
						if (relatedContact.getPhones() == null) {
							relatedContact.setPhones(new LinkedHashSet());
						}
						// Fields are read by column name rather than through readPhone's cache,
						// and only number, row id and type are copied.
						phone.setNumber(phoneCursor.getString(phoneCursor.getColumnIndex("data1")));
						phone.setId(phoneCursor.getLong(phoneCursor.getColumnIndex("_id")));
						phone.setType(phoneCursor.getInt(phoneCursor.getColumnIndex("data2")));
						relatedContact.getPhones().add(phone);
					}
				}
			}
			MiscUtils.closeQuietly(phoneCursor);
			progressCallback.onProgress(1);

			// Only structured-name rows; readRelatedName decides which row wins when a contact has
			// several raw contacts.
			nameCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, dataProjection, "mimetype=?",
					new String[] { "vnd.android.cursor.item/name" }, null);
			if (nameCursor != null) {
				int count = nameCursor.getCount();
				int i = 0;

				while (DataUtils.moveToNextSafely(nameCursor)) {
					long contactId = nameCursor.getLong(1);
					if (relatedMap.containsKey(Long.valueOf(contactId))) {
						RelatedContact relatedContact = relatedMap.get(Long.valueOf(contactId));
						readRelatedName(nameCursor, relatedContact);
					}

					++i;
					// Reports progress each time more than half the row count has passed since the
					// last report. With count 10 the call fires at row 6 (12 > 10) and the counter
					// resets; rows 7 to 10 only bring it to 4, so one call is made.
					if (i * 2 > count) {
						progressCallback.onProgress(1);
						i = 0;
					}
				}
			}

			return relatedMap;

		} catch (Exception e) {
			// Any failure discards the partly built map and returns null.
			AppLog.logToFile("ContactAccessorSdk5", "error:initRelateMap " + e.toString());
			return null;
		} finally {
			MiscUtils.closeQuietly(contactCursor);
			MiscUtils.closeQuietly(phoneCursor);
			MiscUtils.closeQuietly(nameCursor);
		}
	}

	/**
	 * Returns an entity for the first related contact, in the map's hash order, that is not in
	 * skippedContactIds and that isMatch accepts; only contactId and fullName are set. A null
	 * relateMap yields null, and skippedContactIds must be non-null whenever relateMap is.
	 */
	public ContactEntity findMatchingContact(ContactCard paramContactCard,
			HashSet<Long> skippedContactIds, HashMap<Long, RelatedContact> relateMap) {
		if (relateMap != null) {
			for (RelatedContact relateContact : relateMap.values()) {

				// Ids in skippedContactIds are never returned, so adding each returned id to that
				// set before the next call keeps one local contact from matching two cards.
				if (!skippedContactIds.contains(relateContact.getContactId())) {
					boolean isMatch = isMatch(relateContact, paramContactCard);
					if (isMatch) {
						ContactEntity ce = new ContactEntity();
						ce.contactId = relateContact.getContactId();
						ce.fullName = paramContactCard.name;
						return ce;
					}
				}
			}

		}
		return null;
	}

	/**
	 * Compares a card with a local contact using the card's phones, group key and name key against
	 * the local display name, given name and phones. Traced cases: card phones without a group key
	 * need a shared phone; card phones with a group key need a name match plus a shared phone,
	 * unless the local contact has no phones; no card phones with a group key need only the name
	 * match; no phones and no group key match any contact.
	 */
	private boolean isMatch(RelatedContact paramRelatedContact, ContactCard paramContactCard) {
		boolean bool = false;
		LinkedHashSet<Phone> set = paramContactCard.getContact().getPhoneNumbers();
		String groupName = paramContactCard.getContact().getGroupKey();
		String relateName = paramRelatedContact.getDisplayName();
		String groupName2 = paramContactCard.getContact().getNameKey();
		String relateName2 = paramRelatedContact.getGivenName();
		if (!DataUtils.isEmpty(set)) {
			if (TextUtils.isEmpty(groupName)) {
				// without a key only a shared phone number counts as a match
				if (paramRelatedContact.getPhones() != null) {
					for (Phone phone : set) {
						if (paramRelatedContact.getPhones().contains(phone)) {
							bool = true;
							break;
						}
					}
				}
			} else {
				// Either key can match: the name key against the given name, or the group key
				// against the display name. Shared phones are found by contains, so Phone.equals
				// decides what counts as the same number.
				if (groupName2.equals(relateName2) || groupName.equals(relateName)) {

					if (DataUtils.isEmpty(paramRelatedContact.getPhones())) {
						bool = true;
					} else {
						for (Phone phone : set) {
							if (paramRelatedContact.getPhones().contains(phone)) {
								bool = true;
								break;
							}
						}
					}

				}
			}
		} else {
			if (!TextUtils.isEmpty(groupName)) {
				if (groupName2.equals(relateName2) || groupName.equals(relateName)) {
					bool = true;
				}
			} else {
				// A card with neither phones nor a group key matches the first unskipped contact
				// that findMatchingContact tries.
				bool = true;
			}
		}

		return bool;

	}

	/**
	 * Loads each backed-up contact with all its data rows into Contact models keyed by contact id.
	 * Group titles are refreshed first so membership rows can resolve titles. Photos are read as
	 * full blobs when loadHighResPhotos is set, otherwise only as row-id references. Returns an
	 * empty map when the backup id set fails, and whatever was filled so far when a query throws.
	 */
	public HashMap<Long, Contact> loadLocalContacts(ContentResolver contentResolver, String accountType,
			boolean loadHighResPhotos) {
		initGroupTitles(contentResolver);
		Cursor contactCursor = null;
		Cursor dataCursor = null;
		HashMap<Long, Contact> resultMap = new HashMap();

		HashMap<Long, Long> backupContactIds = getBackupContactIds(contentResolver, accountType);
		// An empty map rather than null, so mergeContacts can look ids up without a null check.
		if (backupContactIds == null) {
			return resultMap;
		}

		try {

			contactCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { "_id", "display_name" }, null, null, null);
			Contact currentContact;
			if (contactCursor != null) {
				// The map is recreated sized to the contact count; nothing has been added yet, so
				// no entries are lost.
				resultMap = new HashMap(contactCursor.getCount());

				while (DataUtils.moveToNextSafely(contactCursor)) {
					long contactId = contactCursor.getLong(0);
					String displayName = contactCursor.getString(1);

					if (backupContactIds.containsKey(Long.valueOf(contactId))) {
						currentContact = new Contact();
						currentContact.setId(contactId);
						currentContact.setDisplayName(displayName);

						// Records the raw contact picked by getBackupContactIds; update and merge
						// operations later write new data rows to this raw id.
						long rawId = backupContactIds.get(Long.valueOf(contactId));
						currentContact.setRawId(rawId);
						resultMap.put(Long.valueOf(contactId), currentContact);
					}
				}
			}
			MiscUtils.closeQuietly(contactCursor);
			// The id map is not needed once the contacts exist, so it is cleared before the large
			// Data scan.
			backupContactIds.clear();

			// One unfiltered scan over every data row on the device; rows of contacts not in
			// resultMap are skipped by the lookup below instead of by an SQL filter.
			dataCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, dataProjection, null, null, null);
			Contact parseContact;
			if (dataCursor != null) {
				while (DataUtils.moveToNextSafely(dataCursor)) {
					long contactId = dataCursor.getLong(1);
					long rawId = dataCursor.getLong(3);
					if (resultMap.containsKey(Long.valueOf(contactId))) {
						parseContact = resultMap.get(Long.valueOf(contactId));
						// Every data row adds its raw contact id, so a contact lists all its raw
						// contacts, with repeats depending on what addRawId does.
						parseContact.addRawId(rawId);

						String mimeType = dataCursor.getString(2);

						// Dispatches by mimetype to one reader per kind; rows of other mimetypes
						// add nothing beyond the raw id recorded above.
						if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
							readPhone(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/name".equals(mimeType)) {
							readName(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
							readEmail(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
							readPostalAddress(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/organization".equals(mimeType)) {
							readOrganization(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/website".equals(mimeType)) {
							readWebsite(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/im".equals(mimeType)) {
							readIm(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
							readContactEvent(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/note".equals(mimeType)) {
							readNote(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/photo".equals(mimeType)) {
							// Blob mode copies photo bytes into the model; reference mode records
							// only the row id, which is enough to delete or replace old photo rows
							// without loading images.
							if (loadHighResPhotos) {
								readPhotoBlob(dataCursor, parseContact);
							} else {
								readPhotoReference(dataCursor, parseContact);
							}
						} else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
							readNickname(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/sip_address".equals(mimeType)) {
							readSipAddress(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/group_membership".equals(mimeType)) {
							readGroupMembership(dataCursor, parseContact);
						} else if ("vnd.android.cursor.item/relation".equals(mimeType)) {
							readRelation(dataCursor, parseContact);
						}
					}
				}
			}
		} catch (Exception e) {
			// Errors are logged and the partly filled map is still returned, so callers cannot
			// tell a partial load from a full one.
			AppLog.logToFile("ContactAccessorSdk5", "error:initLocalContacts" + e.toString());
			e.printStackTrace();
		} finally {
			MiscUtils.closeQuietly(dataCursor);
			MiscUtils.closeQuietly(contactCursor);
		}
		return resultMap;
	}

	/**
	 * Counts contacts that exist in the Contacts table and also have a picked backup raw contact.
	 * Example: Contacts ids {1,2,3} with backup ids {2,3,9} give 2.
	 */
	public int countExistingContacts(ContentResolver contentResolver, String accountType) {
		Cursor cursor = null;
		int count = 0;
		HashSet<Long> contactIds = new HashSet<>();
		try {
			cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "_id" }, null,
					null, null);
			if (cursor != null) {
				while (DataUtils.moveToNextSafely(cursor)) {
					contactIds.add(Long.valueOf(cursor.getLong(0)));
				}
			}
		} catch (Exception e) {
			// A failed Contacts query returns 0 before the backup ids are read.
			return count;
		} finally {
			MiscUtils.closeQuietly(cursor);
		}

		// When getBackupContactIds fails it returns null and the count stays 0.
		HashMap<Long, Long> backupContactIds = getBackupContactIds(contentResolver, accountType);
		if (backupContactIds != null) {
			for (Long contactId : backupContactIds.keySet()) {
				if (contactIds.contains(contactId)) {
					++count;
				}
			}
		}
		return count;
	}

	/**
	 * Returns every contact id in the Contacts table, whatever its account; on failure it returns
	 * the ids collected before the error.
	 */
	public HashSet<Long> loadContactIds(ContentResolver contentResolver) {
		Cursor cursor = null;
		HashSet<Long> contactIds = new HashSet<>();
		try {
			cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "_id" },
					null, null, null);
			if (cursor != null) {
				while (DataUtils.moveToNextSafely(cursor)) {
					long l = cursor.getLong(0);
					contactIds.add(Long.valueOf(l));
				}
			}
			return contactIds;

		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:loadContactIds" + e.toString());
			return contactIds;
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Returns ids of non-deleted groups, or the ids gathered so far if the query throws.
	 */
	public HashSet<Long> loadGroupIds(ContentResolver contentResolver) {
		Cursor cursor = null;
		HashSet<Long> groupIds = new HashSet<>();
		try {
			cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
					new String[] { "_id" }, "deleted=?", new String[] { "0" }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long l = cursor.getLong(0);
					// Ids of 0 or less are left out, which also excludes the _id 0 group that
					// hasReadGroup inserts.
					if (l > 0L)
						groupIds.add(Long.valueOf(l));
				}
			}
			return groupIds;

		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:loadGroupIds" + e.getMessage());
			return groupIds;
		} finally {
			DataUtils.closeCursor(cursor);
		}

	}

	/**
	 * Fills one contact from its own Data rows, filtered by contact id. Unlike loadLocalContacts
	 * it records no raw ids; errors are logged and leave the contact partly filled.
	 */
	private void loadContactInfo(ContentResolver contentResolver, Contact contact, boolean loadHighResPhotos) {
		Cursor cursor = null;
		try {
			String[] projection = dataProjection;
			cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, projection,
					"contact_id=?", new String[] { String.valueOf(contact.getId()) }, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					String str = cursor.getString(2);

					if ("vnd.android.cursor.item/phone_v2".equals(str)) {
						readPhone(cursor, contact);
					} else if ("vnd.android.cursor.item/name".equals(str)) {
						readName(cursor, contact);
					} else if ("vnd.android.cursor.item/email_v2".equals(str)) {
						readEmail(cursor, contact);
					} else if ("vnd.android.cursor.item/postal-address_v2".equals(str)) {
						readPostalAddress(cursor, contact);
					} else if ("vnd.android.cursor.item/organization".equals(str)) {
						readOrganization(cursor, contact);
					} else if ("vnd.android.cursor.item/website".equals(str)) {
						readWebsite(cursor, contact);
					} else if ("vnd.android.cursor.item/im".equals(str)) {
						readIm(cursor, contact);
					} else if ("vnd.android.cursor.item/contact_event".equals(str)) {
						readContactEvent(cursor, contact);
					} else if ("vnd.android.cursor.item/note".equals(str)) {
						readNote(cursor, contact);
					} else if ((loadHighResPhotos) && ("vnd.android.cursor.item/photo".equals(str))) {
						readPhotoBlob(cursor, contact);
					} else if ("vnd.android.cursor.item/nickname".equals(str))
						readNickname(cursor, contact);
					else if ("vnd.android.cursor.item/sip_address".equals(str))
						readSipAddress(cursor, contact);
					else if ("vnd.android.cursor.item/group_membership".equals(str))
						readGroupMembership(cursor, contact);
					else if ("vnd.android.cursor.item/relation".equals(str)) {
						readRelation(cursor, contact);
					}
				}
			}
		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:loadInfo" + e.getMessage());
		} finally {
			DataUtils.closeCursor(cursor);
		}

	}

	/**
	 * Builds a Phone from one row and appends it to the contact's insertion-ordered set, creating
	 * the set on the first phone; duplicates collapse according to Phone.equals.
	 */
	private void readPhone(Cursor paramCursor, Contact contact) {
		Phone phone = new Phone();

		// column indexes are looked up once and reused for every row
		if (phoneColumnIndexes == null) {
			// Size 6 so slots 1 to 5 can hold data1, data2, is_primary, _id and data3.
			phoneColumnIndexes = new int[6];
			phoneColumnIndexes[1] = paramCursor.getColumnIndex("data1");
			phoneColumnIndexes[2] = paramCursor.getColumnIndex("data2");
			phoneColumnIndexes[3] = paramCursor.getColumnIndex("is_primary");
			phoneColumnIndexes[4] = paramCursor.getColumnIndex("_id");
			phoneColumnIndexes[5] = paramCursor.getColumnIndex("data3");
		}

		phone.setId(paramCursor.getLong(phoneColumnIndexes[4]));
		phone.setNumber(paramCursor.getString(phoneColumnIndexes[1]));
		phone.setType(paramCursor.getInt(phoneColumnIndexes[2]));
		phone.setPrimary(paramCursor.getInt(phoneColumnIndexes[3]));
		phone.setLabel(paramCursor.getString(phoneColumnIndexes[5]));

		LinkedHashSet linkedHashSet = contact.getPhoneNumbers();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(phone);
			contact.setPhoneNumbers(linkedHashSet);

		} else {
			linkedHashSet.add(phone);
		}
	}

	/**
	 * Copies the structured name parts and the name row id onto the contact.
	 */
	private void readName(Cursor paramCursor, Contact contact) {
		if (nameColumnIndexes == null) {
			nameColumnIndexes = new int[7];
			nameColumnIndexes[0] = paramCursor.getColumnIndex("_id");
			nameColumnIndexes[1] = paramCursor.getColumnIndex("data3");
			nameColumnIndexes[2] = paramCursor.getColumnIndex("data2");
			nameColumnIndexes[3] = paramCursor.getColumnIndex("data5");
			nameColumnIndexes[4] = paramCursor.getColumnIndex("data4");
			nameColumnIndexes[5] = paramCursor.getColumnIndex("data6");
			nameColumnIndexes[6] = paramCursor.getColumnIndex("data1");
		}

		String name = paramCursor.getString(nameColumnIndexes[6]);
		// A later name row overwrites earlier values only if the contact has no structured name
		// yet or this row's full name (data1) equals the contact's display name, so with several
		// raw contacts the row matching the shown name wins. Columns: data3 family, data2 given,
		// data5 middle, data4 prefix, data6 suffix.
		if ((!contact.hasStructuredName()) || (name.equals(contact.getDisplayName()))) {
			contact.setNameId(paramCursor.getLong(nameColumnIndexes[0]));
			contact.setLastName(paramCursor.getString(nameColumnIndexes[1]));
			contact.setFirstName(paramCursor.getString(nameColumnIndexes[2]));
			contact.setMiddleName(paramCursor.getString(nameColumnIndexes[3]));
			contact.setPrefix(paramCursor.getString(nameColumnIndexes[4]));
			contact.setSuffix(paramCursor.getString(nameColumnIndexes[5]));
		}
	}

	/**
	 * Same selection rule as readName, but the parts go onto a RelatedContact and no row id is
	 * kept; it shares the static name column cache with readName.
	 */
	private void readRelatedName(Cursor paramCursor, RelatedContact related) {
		if (nameColumnIndexes == null) {
			nameColumnIndexes = new int[7];
			nameColumnIndexes[0] = paramCursor.getColumnIndex("_id");
			nameColumnIndexes[1] = paramCursor.getColumnIndex("data3");
			nameColumnIndexes[2] = paramCursor.getColumnIndex("data2");
			nameColumnIndexes[3] = paramCursor.getColumnIndex("data5");
			nameColumnIndexes[4] = paramCursor.getColumnIndex("data4");
			nameColumnIndexes[5] = paramCursor.getColumnIndex("data6");
			nameColumnIndexes[6] = paramCursor.getColumnIndex("data1");
		}

		String name = paramCursor.getString(nameColumnIndexes[6]);
		if ((!related.hasStructuredName()) || (name.equals(related.getDisplayName()))) {
			related.setFamilyName(paramCursor.getString(nameColumnIndexes[1]));
			related.setGivenName(paramCursor.getString(nameColumnIndexes[2]));
			related.setMiddleName(paramCursor.getString(nameColumnIndexes[3]));
			related.setPrefix(paramCursor.getString(nameColumnIndexes[4]));
			related.setSuffix(paramCursor.getString(nameColumnIndexes[5]));
		}
	}

	/**
	 * Relation rows: data1 name, data2 type, data3 label, added to the contact's ordered relation
	 * set.
	 */
	private void readRelation(Cursor paramCursor, Contact contact) {
		Relation relation = new Relation();
		int nameIndex = paramCursor.getColumnIndex("data1");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int labelIndex = paramCursor.getColumnIndex("data3");
		relation.setId(paramCursor.getLong(paramCursor.getColumnIndex("_id")));
		relation.setName(paramCursor.getString(nameIndex));
		relation.setType(paramCursor.getInt(typeIndex));
		relation.setLabel(paramCursor.getString(labelIndex));

		LinkedHashSet<Relation> linkedHashSet = contact.getRelations();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(relation);
			contact.setRelations(linkedHashSet);

		} else
			linkedHashSet.add(relation);
	}

	/**
	 * Email rows: data1 address, data2 type, data3 label and the primary flag; positions are
	 * looked up for each row rather than cached.
	 */
	private void readEmail(Cursor paramCursor, Contact contact) {
		Email email = new Email();
		int dataIndex = paramCursor.getColumnIndex("data1");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int isPrimaryIndex = paramCursor.getColumnIndex("is_primary");
		int _idIndex = paramCursor.getColumnIndex("_id");
		int labelIndex = paramCursor.getColumnIndex("data3");

		email.setId(paramCursor.getLong(_idIndex));
		email.setAddress(paramCursor.getString(dataIndex));
		email.setType(paramCursor.getInt(typeIndex));
		email.setPrimary(paramCursor.getInt(isPrimaryIndex));
		email.setLabel(paramCursor.getString(labelIndex));

		LinkedHashSet linkedHashSet = contact.getEmails();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(email);
			contact.setEmails(linkedHashSet);
		} else
			linkedHashSet.add(email);
	}

	/**
	 * Stores a membership only if data1 resolves to a non-empty title in groupTitles, so
	 * initGroupTitles must run before loading; memberships of unknown or untitled groups are
	 * dropped and create no set.
	 */
	private void readGroupMembership(Cursor paramCursor, Contact contact) {
		GroupMembership membership = new GroupMembership();
		int dataIndex = paramCursor.getColumnIndex("data1");
		membership.setId(paramCursor.getLong(paramCursor.getColumnIndex("_id")));
		// Group ids are read as int because groupTitles is a SparseArray keyed by int.
		int groupId = paramCursor.getInt(dataIndex);
		String groupTitle = groupTitles.get(groupId);
		if (!TextUtils.isEmpty(groupTitle)) {
			membership.setGroupTitle(groupTitle);
			LinkedHashSet linkedHashSet = contact.getGroups();

			if (linkedHashSet == null) {
				linkedHashSet = new LinkedHashSet();
				contact.setGroups(linkedHashSet);
			}
			linkedHashSet.add(membership);
		}

	}

	/**
	 * SIP rows mirror email rows: data1 address, data2 type, data3 label and the primary flag.
	 */
	private void readSipAddress(Cursor paramCursor, Contact contact) {
		SipAddress sipAddress = new SipAddress();
		int dataIndex = paramCursor.getColumnIndex("data1");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int isPrimaryIndex = paramCursor.getColumnIndex("is_primary");
		int _idIndex = paramCursor.getColumnIndex("_id");
		int labelIndex = paramCursor.getColumnIndex("data3");

		sipAddress.setId(paramCursor.getLong(_idIndex));
		sipAddress.setAddress(paramCursor.getString(dataIndex));
		sipAddress.setType(paramCursor.getInt(typeIndex));
		sipAddress.setPrimary(paramCursor.getInt(isPrimaryIndex));
		sipAddress.setLabel(paramCursor.getString(labelIndex));

		LinkedHashSet linkedHashSet = contact.getSips();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(sipAddress);
			contact.setSips(linkedHashSet);
		} else
			linkedHashSet.add(sipAddress);
	}

	/**
	 * Reads the structured address parts: data4 street, data5 PO box, data6 neighborhood, data7
	 * region, data8 city, data9 postcode, data10 country and data2 type.
	 */
	private void readPostalAddress(Cursor paramCursor, Contact contact) {
		PostalAddress postalAddress = new PostalAddress();
		int countryIndex = paramCursor.getColumnIndex("data10");
		int cityIndex = paramCursor.getColumnIndex("data8");
		int regionIndex = paramCursor.getColumnIndex("data7");
		int streetIndex = paramCursor.getColumnIndex("data4");
		int postcodeIndex = paramCursor.getColumnIndex("data9");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int _idIndex = paramCursor.getColumnIndex("_id");
		int pobIndex = paramCursor.getColumnIndex("data5");
		int neiIndex = paramCursor.getColumnIndex("data6");

		postalAddress.setId(paramCursor.getLong(_idIndex));
		postalAddress.setCountry(paramCursor.getString(countryIndex));
		postalAddress.setCity(paramCursor.getString(cityIndex));
		postalAddress.setRegion(paramCursor.getString(regionIndex));
		postalAddress.setStreet(paramCursor.getString(streetIndex));
		postalAddress.setPostcode(paramCursor.getString(postcodeIndex));
		postalAddress.setType(paramCursor.getInt(typeIndex));
		postalAddress.setPoBox(paramCursor.getString(pobIndex));
		postalAddress.setNeighborhood(paramCursor.getString(neiIndex));

		LinkedHashSet linkedHashSet = contact.getAddresses();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(postalAddress);
			contact.setAddresses(linkedHashSet);
		} else
			linkedHashSet.add(postalAddress);
	}

	/**
	 * Organization rows: data1 company, data4 department, data3 title, data2 type and the primary
	 * flag.
	 */
	private void readOrganization(Cursor paramCursor, Contact contact) {
		Organization organization = new Organization();
		int companyIndex = paramCursor.getColumnIndex("data1");
		int departIndex = paramCursor.getColumnIndex("data4");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int primaryIndex = paramCursor.getColumnIndex("is_primary");
		int _idIndex = paramCursor.getColumnIndex("_id");
		int titleIndex = paramCursor.getColumnIndex("data3");

		organization.setId(paramCursor.getLong(_idIndex));
		organization.setName(paramCursor.getString(companyIndex));
		organization.setDepartment(paramCursor.getString(departIndex));
		organization.setType(paramCursor.getInt(typeIndex));
		organization.setPrimary(paramCursor.getInt(primaryIndex));
		organization.setTitle(paramCursor.getString(titleIndex));

		LinkedHashSet linkedHashSet = contact.getCompanies();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(organization);
			contact.setCompanies(linkedHashSet);
		} else
			linkedHashSet.add(organization);
	}

	/**
	 * Website rows keep only url (data1), type (data2) and row id.
	 */
	private void readWebsite(Cursor paramCursor, Contact contact) {
		Website website = new Website();
		int urlIndex = paramCursor.getColumnIndex("data1");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int _idIndex = paramCursor.getColumnIndex("_id");

		website.setId(paramCursor.getLong(_idIndex));
		website.setUrl(paramCursor.getString(urlIndex));
		website.setType(paramCursor.getInt(typeIndex));

		LinkedHashSet linkedHashSet = contact.getWebsites();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(website);
			contact.setWebsites(linkedHashSet);
		} else
			linkedHashSet.add(website);
	}

	/**
	 * IM rows: data1 handle, data2 type, data3 custom label, data5 protocol, data6 custom
	 * protocol. The protocol is kept as a string, matching the string compare with "-1" used when
	 * writing.
	 */
	private void readIm(Cursor paramCursor, Contact contact) {
		InstantMessage instantMessage = new InstantMessage();
		int handleIndex = paramCursor.getColumnIndex("data1");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int customLabelIndex = paramCursor.getColumnIndex("data3");
		int protocotIndex = paramCursor.getColumnIndex("data5");
		int customProtocotIndex = paramCursor.getColumnIndex("data6");
		int _idIndex = paramCursor.getColumnIndex("_id");

		instantMessage.setId(paramCursor.getLong(_idIndex));
		instantMessage.setHandle(paramCursor.getString(handleIndex));
		instantMessage.setType(paramCursor.getInt(typeIndex));
		instantMessage.setCustomLabel(paramCursor.getString(customLabelIndex));
		instantMessage.setProtocol(paramCursor.getString(protocotIndex));
		instantMessage.setCustomProtocol(paramCursor.getString(customProtocotIndex));

		LinkedHashSet linkedHashSet = contact.getInstantMessages();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(instantMessage);
			contact.setInstantMessages(linkedHashSet);
		} else
			linkedHashSet.add(instantMessage);
	}

	/**
	 * Event rows: data1 date string, data3 label, data2 type.
	 */
	private void readContactEvent(Cursor paramCursor, Contact contact) {
		ContactEvent contactEvent = new ContactEvent();
		int dataIndex = paramCursor.getColumnIndex("data1");
		int labelIndex = paramCursor.getColumnIndex("data3");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int _idIndex = paramCursor.getColumnIndex("_id");

		contactEvent.setId(paramCursor.getLong(_idIndex));
		contactEvent.setDate(paramCursor.getString(dataIndex));
		contactEvent.setLabel(paramCursor.getString(labelIndex));
		contactEvent.setType(paramCursor.getInt(typeIndex));

		LinkedHashSet linkedHashSet = contact.getEvents();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(contactEvent);
			contact.setEvents(linkedHashSet);
		} else
			linkedHashSet.add(contactEvent);
	}

	/**
	 * Nickname rows: data1 name, data3 label, data2 type.
	 */
	private void readNickname(Cursor paramCursor, Contact contact) {
		Nickname nickname = new Nickname();
		int dataIndex = paramCursor.getColumnIndex("data1");
		int labelIndex = paramCursor.getColumnIndex("data3");
		int typeIndex = paramCursor.getColumnIndex("data2");
		int _idIndex = paramCursor.getColumnIndex("_id");

		nickname.setId(paramCursor.getLong(_idIndex));
		nickname.setName(paramCursor.getString(dataIndex));
		nickname.setLabel(paramCursor.getString(labelIndex));
		nickname.setType(paramCursor.getInt(typeIndex));
		LinkedHashSet linkedHashSet = contact.getNicknames();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(nickname);
			contact.setNicknames(linkedHashSet);
		} else {
			linkedHashSet.add(nickname);
		}
	}

	/**
	 * Note rows keep only the text (data1) and the row id.
	 */
	private void readNote(Cursor paramCursor, Contact contact) {
		Note note = new Note();
		int dataIndex = paramCursor.getColumnIndex("data1");
		int _idIndex = paramCursor.getColumnIndex("_id");

		note.setId(paramCursor.getLong(_idIndex));
		note.setNote(paramCursor.getString(dataIndex));

		LinkedHashSet linkedHashSet = contact.getNotes();
		if (linkedHashSet == null) {
			linkedHashSet = new LinkedHashSet();
			linkedHashSet.add(note);
			contact.setNotes(linkedHashSet);
		} else {
			linkedHashSet.add(note);
		}
	}

	/**
	 * Copies the data15 bytes into a new Photo with the row id; rows whose blob is null add
	 * nothing.
	 */
	private void readPhotoBlob(Cursor paramCursor, Contact contact) {
		byte[] photo;
		Photo localPhoto;
		int blobIndex = paramCursor.getColumnIndex("data15");
		int _idIndex = paramCursor.getColumnIndex("_id");

		if (!paramCursor.isNull(blobIndex)) {
			photo = paramCursor.getBlob(blobIndex);
			if (photo != null) {
				localPhoto = new Photo();
				localPhoto.setId(paramCursor.getLong(_idIndex));
				localPhoto.setData(photo);
				LinkedHashSet linkedHashset = contact.getPhotos();
				if (linkedHashset == null) {
					linkedHashset = new LinkedHashSet();
					linkedHashset.add(localPhoto);
					contact.setPhotos(linkedHashset);
				} else {
					linkedHashset.add(localPhoto);
				}
			}
		}
	}

	/**
	 * Adds a Photo holding only the row id when data15 is non-null, without reading the bytes; the
	 * build methods use these ids to delete old photo rows.
	 */
	private void readPhotoReference(Cursor paramCursor, Contact contact) {
		Photo localPhoto;
		int photoIdIndex = paramCursor.getColumnIndex("data15");
		int _idIndex = paramCursor.getColumnIndex("_id");

		if (!paramCursor.isNull(photoIdIndex)) {
			localPhoto = new Photo();
			localPhoto.setId(paramCursor.getLong(_idIndex));
			LinkedHashSet linkedHashSet = contact.getPhotos();
			if (linkedHashSet == null) {
				linkedHashSet = new LinkedHashSet();
				linkedHashSet.add(localPhoto);
				contact.setPhotos(linkedHashSet);
			} else {
				linkedHashSet.add(localPhoto);
			}
		}

	}

	/**
	 * Reloads the id-to-title cache from non-deleted groups. The map is replaced before the query,
	 * so a failed query leaves the cache empty and later lookups find no titles.
	 */
	public void initGroupTitles(ContentResolver contentResolver) {
		groupTitles = new SparseArray();
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
					new String[] { "_id", "title" }, "deleted=?", new String[] { "0" }, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					int i = cursor.getInt(0);
					String str = cursor.getString(1);
					groupTitles.put(i, str);
				}
			}

		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:initSysGroups" + e.toString());
		} finally {
			DataUtils.closeCursor(cursor);
		}
	}

	/**
	 * Returns the id of a group with this title, creating one when none exists; -1 for an empty
	 * title or a failed insert. The insert runs at once, outside any caller batch, so building
	 * operations can already change the group table.
	 */
	public int findOrCreateGroupId(ContentResolver contentResolver, String title) {
		int groupId = -1;
		if (!TextUtils.isEmpty(title)) {
			int i = groupTitles.size();
			// SparseArray keeps its keys sorted, so among groups with the same title the lowest id
			// is chosen.
			for (int j = 0; j < i; j++) {
				int k = groupTitles.keyAt(j);
				String str = groupTitles.get(k, "");
				if (str.equals(title)) {
					groupId = k;
					break;
				}
			}

			if (groupId == -1) {
				Uri uri = insertGroup(contentResolver, title);
				if (uri != null) {
					// The new id is the last path segment of the returned group uri; a segment
					// that is not an int gives -1, which is returned without caching.
					groupId = DataUtils.toInt(uri.getLastPathSegment(), -1);
					if (groupId != -1) {
						groupTitles.put(groupId, title);
					}
				}
			}
		}

		return groupId;
	}

	/**
	 * Inserts a visible group with null account name and type through a one-operation batch and
	 * returns the created row's uri, or null if the batch throws or yields no results.
	 */
	public Uri insertGroup(ContentResolver contentResolver, String title) {
		Uri uri = null;
		try {
			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(ContactsContract.Groups.CONTENT_URI);
			builder.withValue("account_name", null);
			builder.withValue("account_type", null);
			builder.withValue("title", title);
			builder.withValue("group_visible", Integer.valueOf(1));

			operations.add(builder.build());
			ContentProviderResult[] results = contentResolver.applyBatch("com.android.contacts", operations);
			if (results.length > 0) {
				uri = results[0].uri;
				AppLog.debug("ContactAccessorSdk5", "insert group" + title);
			}
		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:insertGroup" + e.toString());
		}

		return uri;
	}

	/**
	 * True when every char lies in 19968..40869 inclusive; the first char outside that range
	 * returns false. An empty string returns true, and a null argument throws on length().
	 */
	public static boolean isChineseName(String paramString) {
		if (paramString.length() > 0) {
			for (int i = 0; i < paramString.length(); i++) {
				int chr = paramString.charAt(i);
				if ((chr < 19968) || (chr > 40869)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * True only when all seven name-related fields are null or empty; the build methods then write
	 * or update no name row.
	 */
	private boolean isEmptyContact(Contact contact) {

		return (DataUtils.isEmptyOrNull(contact.getLastName()))
				&& (DataUtils.isEmptyOrNull(contact.getMiddleName()))
				&& (DataUtils.isEmptyOrNull(contact.getFirstName()))
				&& (DataUtils.isEmptyOrNull(contact.getPrefix()))
				&& (DataUtils.isEmptyOrNull(contact.getSuffix()))
				&& (DataUtils.isEmptyOrNull(contact.getFullName()))
				&& (DataUtils.isEmptyOrNull(contact.getGroupKey()));
	}

	/**
	 * Fills an address row insert. A positive rawId is written directly; otherwise raw_contact_id
	 * back-references the operation at insertPosition in the same batch, which is how
	 * buildInsertOperations points at a raw contact not yet created. flag is handed to
	 * formatAddress for the data1 text.
	 */
	private void buildPostalAddressValues(int flag,
			ContentProviderOperation.Builder paramBuilder, PostalAddress postalAddress, long rawId, int insertPosition) {
		if (rawId > 0L) {
			paramBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
		} else {
			paramBuilder.withValueBackReference("raw_contact_id", insertPosition);
		}

		paramBuilder.withValue("mimetype", "vnd.android.cursor.item/postal-address_v2");
		paramBuilder.withValue("data2", Integer.valueOf(postalAddress.getType()));
		// A custom label is written only for type 0.
		if (postalAddress.getType() == 0)
			paramBuilder.withValue("data3", postalAddress.getLabel());
		// Street and neighborhood share data4: street alone, neighborhood alone, or both joined by
		// a space. Street "A" with neighborhood "B" gives "A B"; both empty leave data4 null.
		String hood = null;
		if (DataUtils.isEmptyOrNull(postalAddress.getStreet())) {
			if (!DataUtils.isEmptyOrNull(postalAddress.getNeighborhood()))
				hood = postalAddress.getNeighborhood();
		} else {
			if (DataUtils.isEmptyOrNull(postalAddress.getNeighborhood()))
				hood = postalAddress.getStreet();
			else
				hood = new StringBuilder().append(postalAddress.getStreet()).append(" ")
						.append(postalAddress.getNeighborhood()).toString();
		}

		paramBuilder.withValue("data5", postalAddress.getPoBox());
		paramBuilder.withValue("data4", hood);
		paramBuilder.withValue("data7", postalAddress.getRegion());
		paramBuilder.withValue("data8", postalAddress.getCity());
		paramBuilder.withValue("data9", postalAddress.getPostcode());
		paramBuilder.withValue("data10", postalAddress.getCountry());
		paramBuilder.withValue("data1", postalAddress.formatAddress(flag));
		paramBuilder.withValue("is_primary", Integer.valueOf(postalAddress.isPrimary()));
	}

	/**
	 * Loads full data for the cards in chunks of up to 1000 through loadContactDetails, refreshing
	 * group titles first and checking for cancel before each chunk. For 600 cards end starts at
	 * 600, so one chunk covers 0 to 600 and the loop ends. Returns false on cancel or a failed
	 * chunk.
	 */
	public boolean loadContactDetailsInBatches(ArrayList<ContactCard> cards, ContentResolver contentResolver,
			ContactAccessor.ProgressCallback progressCallback) {
		initGroupTitles(contentResolver);
		int size = cards.size();
		int stepSize = 1000;
		int start = 0;
		int end = size < stepSize ? size : 0;

		while (start < size) {
			List<ContactCard> chunk = cards.subList(start, end);

			if (!progressCallback.onProgress(1)) {
				return false;
			}

			if (!loadContactDetails(chunk, contentResolver)) {
				return false;
			}

			start = end;
			// The next end moves on by 1000, capped at size: with size 2500, end 1000 becomes
			// 2000, then 2500.
			end = end + stepSize >= size ? size : end + stepSize;
		}
		return true;
	}

	/**
	 * Fills the Contact models of the given cards from all their Data rows with a single IN-list
	 * query. Cards sharing a contact id leave only the last card's Contact filled. Photo rows are
	 * not read here. Returns false if the query throws.
	 */
	public boolean loadContactDetails(List<ContactCard> cards, ContentResolver contentResolver) {
		Cursor dataCursor = null;
		Contact contact = null;

		HashMap<Long, Contact> contactMap = new HashMap<>();

		for (ContactCard contactCard : cards) {
			contactMap.put(Long.valueOf(contactCard.contactId), contactCard.getContact());
		}

		// Builds the selection from long ids with the trailing comma removed; ids 4 and 9 give
		// "contact_id in (4,9)". The text holds only digits, commas and parentheses.
		StringBuffer query = new StringBuffer();
		query.append("contact_id in (");
		for (Long cid : contactMap.keySet()) {
			query.append(cid.longValue());
			query.append(',');
		}
		if (query.charAt(query.length() - 1) == ',') {
			query.deleteCharAt(query.length() - 1);
		}
		query.append(")");
		try {
			dataCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, dataProjection,
					query.toString(), null, null);

			if (dataCursor != null)
				while (DataUtils.moveToNextSafely(dataCursor)) {
					long cid = dataCursor.getLong(1);
					if (contactMap.containsKey(Long.valueOf(cid))) {
						contact = contactMap.get(Long.valueOf(cid));
						String mimeType = dataCursor.getString(2);
						if ("vnd.android.cursor.item/phone_v2".equals(mimeType)) {
							readPhone(dataCursor, contact);
						} else if ("vnd.android.cursor.item/name".equals(mimeType)) {
							readName(dataCursor, contact);
						} else if ("vnd.android.cursor.item/email_v2".equals(mimeType)) {
							readEmail(dataCursor, contact);
						} else if ("vnd.android.cursor.item/postal-address_v2".equals(mimeType)) {
							readPostalAddress(dataCursor, contact);
						} else if ("vnd.android.cursor.item/organization".equals(mimeType)) {
							readOrganization(dataCursor, contact);
						} else if ("vnd.android.cursor.item/website".equals(mimeType)) {
							readWebsite(dataCursor, contact);
						} else if ("vnd.android.cursor.item/im".equals(mimeType)) {
							readIm(dataCursor, contact);
						} else if ("vnd.android.cursor.item/contact_event".equals(mimeType)) {
							readContactEvent(dataCursor, contact);
						} else if ("vnd.android.cursor.item/note".equals(mimeType)) {
							readNote(dataCursor, contact);
						} 
						else if ("vnd.android.cursor.item/nickname".equals(mimeType)) {
							readNickname(dataCursor, contact);
						} 
						else if ("vnd.android.cursor.item/sip_address".equals(mimeType)) {
							readSipAddress(dataCursor, contact);
						} 
						else if ("vnd.android.cursor.item/group_membership".equals(mimeType)) {
							readGroupMembership(dataCursor, contact);
						} 
						else if ("vnd.android.cursor.item/relation".equals(mimeType)) {
							readRelation(dataCursor, contact);
						}
					}

				}

		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:loadPullBatch");
			return false;
		} finally {
			MiscUtils.closeQuietly(dataCursor);
		}
		return true;
	}
	
	
	/**
	 * Deletes contacts by id in batches of 200 and returns the ids whose delete removed at least
	 * one row; ids of 0 or less are skipped. A batch that throws is logged and its operations stay
	 * queued, so the next id triggers another attempt with them included.
	 */
	public HashSet<Long> deleteContacts(HashSet<Long> contactIds, ContentResolver contentResolver, ContactAccessor.ProgressCallback progressCallback) {
		HashSet<Long> deletedIds = new HashSet<>();

		if (!DataUtils.isEmpty(contactIds)) {

			int failedBatches = 0;
			int successCount = 0;

			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			for (Long key : contactIds) {
				// Non-positive ids are skipped before any operation is built.
				if (key.longValue() <= 0L)
					continue;

				// Each operation deletes through Contacts/<id>, which removes the aggregate
				// contact together with its raw contacts.
				ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(Uri.withAppendedPath(
						ContactsContract.Contacts.CONTENT_URI, String.valueOf(key)));

				operations.add(builder.build());

				if (operations.size() >= 200) {
					try {
						ContentProviderResult[] results = contentResolver.applyBatch(
								"com.android.contacts", operations);
						successCount = 0;
						if (results.length > 0) {
							// Results line up with operations by index, so result i belongs to the
							// id in operation i.
							for (int i = 0; i < results.length; i++) {
								ContentProviderResult result = results[i];
								if (result.count.intValue() > 0) {
									++successCount;
									// The id is parsed from the uri of the matching delete
									// operation, since a delete result carries no uri.
									long id = ContentUris.parseId(operations.get(i).getUri());
									deletedIds.add(id);
								}

							}
							// Cleared only after the results were matched by index above.
							operations.clear();

							// give up once two batches have deleted nothing
							if (successCount == 0 && ++failedBatches >= 2) {
								progressCallback.onProgress(contactIds.size() - deletedIds.size());
								return deletedIds;
							}
							if (!progressCallback.onProgress(operations.size())) {
								return deletedIds;
							}
							AppLog.logToFile("ContactAccessorSdk5", "deleteMedias count" + results.length);
						}
					} catch (Exception e) {
						AppLog.logToFile("ContactAccessorSdk5", "error:deleteMedias" + e.toString());
					}
				}
			}

			// Sends the remaining deletes; a failure here is logged and the ids already collected
			// are returned.
			if (!operations.isEmpty()) {
				try {
					ContentProviderResult[] results = contentResolver.applyBatch("com.android.contacts",
							operations);
					for (int i = 0; i < results.length; i++) {
						ContentProviderResult result = results[i];
						if (result.count.intValue() > 0) {
							++successCount;
							long id = ContentUris.parseId(operations.get(i).getUri());
							deletedIds.add(id);
						}
					}

					if (progressCallback.onProgress(operations.size())) {
						operations.clear();
						AppLog.logToFile("ContactAccessorSdk5", "deleteMedias count " + results.length);
					}
				} catch (Exception ex) {
					AppLog.logToFile("ContactAccessorSdk5", "error:deleteMedias" + ex.toString());
				}
			}
		}
		return deletedIds;
	}

	/**
	 * Applies cards to existing local contacts: mode 1 syncs, adding and removing data rows so the
	 * local contact mirrors the card, other modes merge by adding missing rows only. Local
	 * contacts come from loadLocalContacts without photo blobs; cards whose contact is not there
	 * are loaded one by one. Returns false on cancel, on a contact that cannot be loaded, or on a
	 * failed batch, and batches already applied stay applied.
	 */
	public boolean mergeContacts(ArrayList<ContactCard> cardsToImport, HashMap<Long, ContactEntity> entityMap, int mode, ContentResolver contentResolver, String accountType, ContactAccessor.ProgressCallback progressCallback) throws Exception {
		initGroupTitles(contentResolver);
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		HashMap<Long, Contact> localContacts = loadLocalContacts(contentResolver,
				accountType, false);
		// Three progress steps for the local load; cancelling here returns before any write.
		if (!progressCallback.onProgress(3)) {
			localContacts.clear();
			return false;
		}

		Contact oldContact = null;
		int processed = 0;
		for (ContactCard contactCard : cardsToImport) {
			Contact newContact = contactCard.getContact();
			long contactId = contactCard.contactId;

			if (localContacts.containsKey(Long.valueOf(contactId))) {
				oldContact = localContacts.get(Long.valueOf(contactId));
			} else {
				// Contacts outside the backup selection are loaded directly; loadContactById
				// returns an empty Contact when the id has no rows, so null here means a query
				// error.
				oldContact = loadContactById(contactCard.contactId, contentResolver);
			}
			if (oldContact == null) {
				return false;
			}
			++processed;

			ContactEntity contactEntity = entityMap.get(Long.valueOf(contactCard.contactId));
			// mergeState bookkeeping: a non-zero state is reset to 0 when the local contact now
			// matches the card; in sync mode a zero state becomes 2 when the card has no phones
			// but the local contact has some.
			if (contactEntity != null) {
				if (contactEntity.mergeState != 0) {
					if (oldContact.matchesContact(newContact))
						contactEntity.mergeState = 0;
				} else if ((mode == 1)
						&& (!DataUtils.isEmpty(oldContact.getPhoneNumbers()))
						&& (DataUtils.isEmpty(newContact.getPhoneNumbers()))) {
					contactEntity.mergeState = 2;
				}

			}

			if (mode == 1) {
				syncContact(oldContact, newContact, contentResolver, operations);

				AppLog.debug("ContactAccessorSdk5", "Sync:old===" + oldContact.getId() + " new==="
						+ contactCard.name);
			} else {

				mergeContact(oldContact, newContact, contentResolver, operations);

				AppLog.debug("ContactAccessorSdk5", "Merger:old===" + oldContact.getId() + " new==="
						+ contactCard.name);
			}

			// photos are large, so a contact with photos flushes the batch right away
			if ((operations.size() < 200) && (DataUtils.isEmpty(newContact.getPhotos()))) {
				continue;
			}

			// Only the queued operations are sent; a throw stops the whole merge with earlier
			// batches already written.
			try {
				contentResolver.applyBatch("com.android.contacts", operations);
				operations.clear();
				if (!progressCallback.onProgress(processed)) {
					return false;
				}
				// processed counts contacts since the last flush, so each progress call reports
				// only that batch. Flushes after 150 contacts and then after 80 more report 150,
				// then 80.
				processed = 0;
			} catch (Exception e) {
				AppLog.logToFile("ContactAccessorSdk5", "error:mergerMedias" + e.toString());
				return false;
			}
		}

		// The local contact map is only needed for lookups and is freed before the final batch.
		localContacts.clear();

		if (!operations.isEmpty()) {
			try {
				contentResolver.applyBatch("com.android.contacts", operations);

				if (!progressCallback.onProgress(processed)) {
					return false;
				}
			} catch (Exception e) {
				AppLog.logToFile("ContactAccessorSdk5", "error:mergerMedias" + e.toString());
				return false;
			}
		}

		return true;
	}

	/**
	 * Creates a new raw contact with all its data rows for each card, then looks up the aggregate
	 * contact id of each new raw contact. Entities carry the card name and group key in and leave
	 * with contactId set by linkRawContacts. Returns null on any batch failure, cancel or link
	 * failure; batches already applied stay in the provider.
	 */
	public ArrayList<ContactEntity> insertContacts(ArrayList<ContactCard> cards, ContentResolver contentResolver,
			ContactAccessor.ProgressCallback progressCallback) {
		initGroupTitles(contentResolver);
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();
		// position of each raw contact insert in the batch -> its entity
		SparseArray<ContactEntity> pendingEntities = new SparseArray<>(cards.size());
		HashMap<Long, ContactEntity> insertedEntities = new HashMap<>();
		HashMap<Long, ContactEntity> linkBatch = new HashMap<>();
		ArrayList<ContactEntity> result = new ArrayList<>();
		ContentProviderResult[] results = null;
		int pendingCount = 0;
		for (ContactCard contactCard : cards) {
			Contact contact = contactCard.getContact();
			ContactEntity contactEntity = new ContactEntity();
			contactEntity.fullName = contactCard.name;
			contactEntity.groupKey = contactCard.getContact().getGroupKey();
			AppLog.debug("ContactAccessorSdk5", "insert in" + contactCard.name);
			// rawContactIndex is the position of this card's raw contact insert in the current
			// operations list; its data rows back-reference that position.
			int rawContactIndex = buildInsertOperations(contact, contentResolver, operations);

			pendingEntities.put(rawContactIndex, contactEntity);
			++pendingCount;
			// Flushes at 200 operations or right after a card with photos. The check runs only
			// after a whole card is queued, so a raw contact insert and its back-referencing rows
			// always go in the same batch.
			if ((operations.size() < 200) && (DataUtils.isEmpty(contact.getPhotos()))) {
				continue;
			}
			try {
				results = contentResolver.applyBatch("com.android.contacts", operations);

				if (!progressCallback.onProgress(pendingCount)) {
					return null;
				}
				// Only positions recorded in pendingEntities hold raw contact inserts, whose
				// result uris end in the new raw contact id. Cards queued at positions 0 and 5 map
				// results[0] and results[5] to their entities.
				for (int i = 0; i < results.length; ++i) {
					if (pendingEntities.indexOfKey(i) < 0) {
						continue;
					}

					// A non-positive id skips that entity, which then is missing from the result.
					long rawContactId = ContentUris.parseId(results[i].uri);
					if (rawContactId <= 0L) {
						continue;
					}
					insertedEntities.put(Long.valueOf(rawContactId), pendingEntities.get(i));
				}

				pendingCount = 0;
				pendingEntities.clear();
				// A fresh list restarts raw contact positions at 0, which is why pendingEntities
				// is cleared together with it.
				operations.clear();
				operations = new ArrayList<>();
			} catch (Exception e) {
				AppLog.logToFile("ContactAccessorSdk5", "error:insertInMedias" + e.toString());
				return null;
			}
		}

		if (!operations.isEmpty()) {
			try {
				results = contentResolver.applyBatch("com.android.contacts", operations);
				if (!progressCallback.onProgress(pendingCount)) {
					return null;
				}
				for (int i = 0; i < results.length; ++i) {
					if (pendingEntities.indexOfKey(i) < 0) {
						continue;
					}

					long rawContactId = ContentUris.parseId(results[i].uri);
					if (rawContactId <= 0L) {
						continue;
					}
					insertedEntities.put(Long.valueOf(rawContactId), pendingEntities.get(i));
				}
				operations.clear();
				pendingEntities.clear();
			} catch (Exception e) {
				AppLog.logToFile("ContactAccessorSdk5", "error:insertInMedias" + e.toString());
				return null;
			}
		}

		// Resolves contact ids in groups of 200 raw ids so each RawContacts query carries a
		// bounded IN list.
		if (!insertedEntities.isEmpty()) {

			for (Long rawContactId : insertedEntities.keySet()) {
				linkBatch.put(rawContactId, insertedEntities.get(rawContactId));
				if (linkBatch.size() >= 200) {
					if (!linkRawContacts(contentResolver, linkBatch)) {
						return null;
					}
					linkBatch.clear();
				}
			}

		}

		if (!linkBatch.isEmpty()) {
			if (!linkRawContacts(contentResolver, linkBatch)) {
				return null;
			}
			linkBatch.clear();
		}
		// The result follows HashMap order, not card order.
		result.addAll(insertedEntities.values());
		AppLog.debug("ContactAccessorSdk5", " all insert contact " + cards.size());
		return result;
	}

	/**
	 * Queries RawContacts for the given raw ids and writes each row's contact_id into the matching
	 * entity. Returns false if the cursor is null, the query throws, or any raw contact has
	 * contact_id 0; entities updated before that keep their new ids, and raw ids the query does
	 * not return keep their old contactId.
	 */
	private boolean linkRawContacts(ContentResolver contentResolver, HashMap<Long, ContactEntity> entityMap) {
		Cursor cursor = null;
		StringBuffer selection = new StringBuffer();
		selection.append("_id in (");
		for (Long rawContactId : entityMap.keySet()) {
			selection.append(rawContactId.longValue());
			selection.append(',');
		}
		if (selection.charAt(selection.length() - 1) == ',')
			selection.deleteCharAt(selection.length() - 1);
		selection.append(")");
		try {
			cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "_id",
					"contact_id" }, selection.toString(), null, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					long rawContactId = cursor.getLong(0);
					long contactId = cursor.getLong(1);
					ContactEntity contactEntity = entityMap.get(Long.valueOf(rawContactId));

					contactEntity.contactId = contactId;
					AppLog.debug("ContactAccessorSdk5",
							"insert rawid =" + String.valueOf(rawContactId) + "contactid=" + String.valueOf(contactId));
					// contact_id 0 means no aggregate contact is attached yet; the check runs
					// after the assignment, so that entity ends with 0.
					if (contactId == 0L) {
						return false;
					}
				}

				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:changeRawToContact" + e.toString());
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
		return false;
	}

	/**
	 * Sync mode: a full diff that both inserts and deletes data rows.
	 */
	private void syncContact(Contact oldContact, Contact newContact,
			ContentResolver contentResolver,
			ArrayList<ContentProviderOperation> operations) {
		buildUpdateOperations(oldContact, newContact, contentResolver, operations);
	}

	/**
	 * Merge mode: additive changes only, apart from photo replacement.
	 */
	private void mergeContact(Contact oldContact, Contact newContact,
			ContentResolver contentResolver,
			ArrayList<ContentProviderOperation> operations) {
		buildMergeOperations(oldContact, newContact, contentResolver, operations);
	}

	/**
	 * Appends operations that create one raw contact and its data rows for contact, and returns
	 * the index of the raw contact insert. Every data row back-references that index, so the group
	 * must be applied in one batch with nothing inserted before it in the list. Group titles may
	 * create groups at once through findOrCreateGroupId.
	 */
	public int buildInsertOperations(Contact contact, ContentResolver contentResolver, ArrayList<ContentProviderOperation> insertOperations) {
		int rawContactIndex = insertOperations.size();
		// Null account name and type make a device-local raw contact; aggregation_mode is set to 3
		// on every raw contact this method creates.
		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(ContactsContract.RawContacts.CONTENT_URI).withValue("account_name", null)
				.withValue("account_type", null).withValue("aggregation_mode", Integer.valueOf(3));
		// starred is a string on the model and is converted with DataUtils.toInt; an empty value
		// writes nothing.
		String str = contact.getStarred();
		if (!DataUtils.isEmptyOrNull(str)) {
			builder.withValue("starred", Integer.valueOf(DataUtils.toInt(str)));
		}

		insertOperations.add(builder.build());
		// Contacts whose name fields are all empty get no name row at all.
		if (!isEmptyContact(contact)) {
			builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
							"vnd.android.cursor.item/name");
			// flag means "write the plain structured parts". It starts false so legacy devices
			// write only data1; other devices set it true, and the Chinese-name path resets it
			// after writing its own parts.
			boolean flag = false;
			if (!legacyModel) {
				flag = true;
				String givenName = contact.getFirstName().trim();
				String middleName = contact.getMiddleName().trim();
				String displayName = contact.getDisplayName().trim();
				String familyName = contact.getLastName().trim();
				// for Chinese names the middle name is written as part of the given name
				if (!DataUtils.isEmptyOrNull(middleName) && isChineseName(familyName)) {
					String cnGivenName = new StringBuilder().append(middleName).append(givenName).toString();
					String cnFullName = new StringBuilder().append(familyName).append(cnGivenName).toString();
					// Example: family "A", middle "B", given "C", all inside isChineseName's
					// range: cnGivenName is "BC" and cnFullName "ABC"; "C" does not contain "B",
					// so data2 gets "BC" and no middle name is written. If given were "BC", the
					// rule applies only when the display name is at least as long as "ABBC".
					if ((isChineseName(cnFullName)) && (((!givenName.contains(middleName))) || (displayName.length() >= cnFullName.length()))) {
						builder.withValue("data2", cnGivenName);
						if (!DataUtils.isEmptyOrNull(contact.getLastName())) {
							builder.withValue("data3", contact.getLastName().trim());
						}
						if (!DataUtils.isEmptyOrNull(contact.getPrefix())) {
							builder.withValue("data4", contact.getPrefix().trim());
						}
						if (!DataUtils.isEmptyOrNull(contact.getSuffix())) {
							builder.withValue("data6", contact.getSuffix().trim());
						}
						flag = false;
					}
				}
			}

			// Plain path: each non-empty part goes to its own column, trimmed: data2 given, data3
			// family, data5 middle, data4 prefix, data6 suffix.
			if (flag) {
				if (!DataUtils.isEmptyOrNull(contact.getFirstName())) {
					builder.withValue("data2", contact.getFirstName().trim());
				}

				if (!DataUtils.isEmptyOrNull(contact.getLastName())) {
					builder.withValue("data3", contact.getLastName().trim());
				}

				if (!DataUtils.isEmptyOrNull(contact.getMiddleName())) {
					builder.withValue("data5", contact.getMiddleName().trim());
				}

				if (!DataUtils.isEmptyOrNull(contact.getPrefix())) {
					builder.withValue("data4", contact.getPrefix().trim());
				}

				if (!DataUtils.isEmptyOrNull(contact.getSuffix())) {
					builder.withValue("data6", contact.getSuffix().trim());
				}

			}

			// The trimmed display name is written as data1 on every path, including legacy
			// devices.
			builder.withValue("data1", contact.getDisplayName().trim());
			insertOperations.add(builder.build());
		}

		// Nicknames with empty names are skipped; a label is stored only for custom type 0.
		if (!DataUtils.isEmpty(contact.getNicknames())) {
			for (Nickname localNickname : contact.getNicknames()) {
				if (!DataUtils.isEmptyOrNull(localNickname.getName())) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/nickname").withValue("data2",
									Integer.valueOf(localNickname.getType()));
					if ((localNickname.getType() == 0) && (!DataUtils.isEmptyOrNull(localNickname.getLabel()))) {
						builder.withValue("data3", localNickname.getLabel());
					}
					builder.withValue("data1", localNickname.getName());
					insertOperations.add(builder.build());
				}

			}

		}

		// Phones follow the same pattern: empty numbers skipped, label only for type 0, primary
		// flag copied.
		if (!DataUtils.isEmpty(contact.getPhoneNumbers())) {
			for (Phone localPhone : contact.getPhoneNumbers()) {
				if (!DataUtils.isEmptyOrNull(localPhone.getNumber())) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/phone_v2").withValue("data2",
									Integer.valueOf(localPhone.getType()));
					if ((localPhone.getType() == 0) && (!DataUtils.isEmptyOrNull(localPhone.getLabel()))) {
						builder.withValue("data3", localPhone.getLabel());
					}
					builder.withValue("data1", localPhone.getNumber())
							.withValue("is_primary", Integer.valueOf(localPhone.isPrimary()));

					insertOperations.add(builder.build());
				}

			}

		}

		// An organization needs a name or a department; each non-empty one is written with type
		// and primary flag.
		if (!DataUtils.isEmpty(contact.getCompanies())) {
			for (Organization localOrganization : contact.getCompanies()) {
				if ((DataUtils.isEmptyOrNull(localOrganization.getName()))
						&& (DataUtils.isEmptyOrNull(localOrganization.getDepartment()))) {
					continue;
				}
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
								"vnd.android.cursor.item/organization").withValue("data2",
								Integer.valueOf(localOrganization.getType()));
				if (!DataUtils.isEmptyOrNull(localOrganization.getName())) {
					builder.withValue("data1", localOrganization.getName());
				}

				if (!DataUtils.isEmptyOrNull(localOrganization.getDepartment())) {
					builder.withValue("data4", localOrganization.getDepartment());
				}
				builder.withValue("is_primary", Integer.valueOf(localOrganization.isPrimary()));

				insertOperations.add(builder.build());
			}

		}

		if (!DataUtils.isEmpty(contact.getEmails())) {
			for (Email localEmail : contact.getEmails()) {
				if (!DataUtils.isEmptyOrNull(localEmail.getAddress())) {

					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/email_v2").withValue("data2",
									Integer.valueOf(localEmail.getType()));

					if ((localEmail.getType() == 0) && (!DataUtils.isEmptyOrNull(localEmail.getLabel()))) {
						builder.withValue("data3", localEmail.getLabel());
					}
					builder.withValue("data1", localEmail.getAddress());
					builder.withValue("is_primary", Integer.valueOf(localEmail.isPrimary()));
					insertOperations.add(builder.build());
				}

			}

		}

		// Addresses have no emptiness check, so each entry gets a row; the contact's region value
		// is passed through as the formatting flag.
		if (!DataUtils.isEmpty(contact.getAddresses())) {
			for (PostalAddress localPostalAddress : contact.getAddresses()) {
				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
				buildPostalAddressValues(contact.getRegion(), builder,
						localPostalAddress, -1L, rawContactIndex);
				insertOperations.add(builder.build());
			}

		}

		// IM rows are written even with an empty handle; data6 gets the custom protocol only when
		// the protocol is "-1", the platform's custom-protocol value.
		if (!DataUtils.isEmpty(contact.getInstantMessages())) {
			for (InstantMessage localInstantMessage : contact.getInstantMessages()) {

				builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
						.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
								"vnd.android.cursor.item/im").withValue("data2",
								Integer.valueOf(localInstantMessage.getType()));

				if ((localInstantMessage.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(localInstantMessage.getCustomLabel()))) {
					builder.withValue("data3", localInstantMessage.getCustomLabel());
				}
				if (!DataUtils.isEmptyOrNull(localInstantMessage.getProtocol())) {
					builder.withValue("data5", localInstantMessage.getProtocol());
				}
				if (("-1".equals(localInstantMessage.getProtocol()))
						&& (!DataUtils.isEmptyOrNull(localInstantMessage.getCustomProtocol())))
					builder.withValue("data6", localInstantMessage.getCustomProtocol());
				if (!DataUtils.isEmptyOrNull(localInstantMessage.getHandle())) {
					builder.withValue("data1", localInstantMessage.getHandle());
				}
				builder.withValue("is_primary", Integer.valueOf(localInstantMessage.isPrimary()));

				insertOperations.add(builder.build());
			}

		}

		if (!DataUtils.isEmpty(contact.getNotes())) {
			for (Note localNote : contact.getNotes()) {
				if (!DataUtils.isEmptyOrNull(localNote.getNote())) {

					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/note").withValue("data1",
									localNote.getNote());

					insertOperations.add(builder.build());
				}

			}

		}

		// Only photos with a non-null photo reference are written; the row stores getData() as the
		// data15 blob.
		if (!DataUtils.isEmpty(contact.getPhotos())) {
			for (Photo localPhoto : contact.getPhotos()) {
				if (localPhoto.getPhotoRef() != null) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/photo").withValue("data15",
									localPhoto.getData());

					builder.withValue("is_primary", Integer.valueOf(localPhoto.isPrimary()));

					insertOperations.add(builder.build());
				}

			}

		}

		if (!DataUtils.isEmpty(contact.getWebsites())) {
			for (Website localWebsite : contact.getWebsites()) {
				if (!DataUtils.isEmptyOrNull(localWebsite.getUrl())) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/website").withValue("data1",
									localWebsite.getUrl()).withValue("data2",
									Integer.valueOf(localWebsite.getType()));
					if ((localWebsite.getType() == 0) && (!DataUtils.isEmptyOrNull(localWebsite.getLabel()))) {
						builder.withValue("data3", localWebsite.getLabel());
					}
					insertOperations.add(builder.build());
				}

			}

		}

		if (!DataUtils.isEmpty(contact.getEvents())) {
			for (ContactEvent localContactEvent : contact.getEvents()) {
				if (!DataUtils.isEmptyOrNull(localContactEvent.getDate())) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/contact_event").withValue("data1",
									localContactEvent.getDate()).withValue("data2",
									Integer.valueOf(localContactEvent.getType()));
					if ((localContactEvent.getType() == 0) && (!DataUtils.isEmptyOrNull(localContactEvent.getLabel())))
						builder.withValue("data3", localContactEvent.getLabel());
					insertOperations.add(builder.build());
				}

			}

		}
		if (!DataUtils.isEmpty(contact.getSips())) {
			for (SipAddress localSipAddress : contact.getSips()) {
				if (!DataUtils.isEmptyOrNull(localSipAddress.getAddress())) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/sip_address").withValue("DATA2",
									Integer.valueOf(localSipAddress.getType()));
					if ((localSipAddress.getType() == 0)
							&& (!DataUtils.isEmptyOrNull(localSipAddress.getLabel()))) {
						builder.withValue("DATA3", localSipAddress.getLabel());
					}
					builder.withValue("DATA1", localSipAddress.getAddress());
					builder.withValue("is_primary", Integer.valueOf(localSipAddress.isPrimary()));
					insertOperations.add(builder.build());
				}

			}

		}

		// Titles are resolved to ids through findOrCreateGroupId, which may insert a group at
		// once; memberships whose group cannot be found or created are dropped.
		LinkedHashSet<GroupMembership> groups = contact.getGroups();
		if (!DataUtils.isEmpty(groups)) {
			for (GroupMembership membership : groups) {

				String title = membership.getGroupTitle();
				if (!TextUtils.isEmpty(title)) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
					int groupId = findOrCreateGroupId(contentResolver, title);
					if (groupId != -1) {
						builder.withValue("data1", Integer.valueOf(groupId));
						builder.withValueBackReference("raw_contact_id", rawContactIndex);

						builder.withValue("mimetype", "vnd.android.cursor.item/group_membership");
						insertOperations.add(builder.build());

					}

				}
			}
		}
		
		// Relations with empty names are skipped; a label is stored only for custom type 0.
		LinkedHashSet<Relation> relations = contact.getRelations();
		if (!DataUtils.isEmpty(relations)) {
			for (Relation relation : relations) {
				if (!DataUtils.isEmptyOrNull(relation.getName())) {
					builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
							.withValueBackReference("raw_contact_id", rawContactIndex).withValue("mimetype",
									"vnd.android.cursor.item/relation")
							.withValue("data1", relation.getName())
							.withValue("data2", Integer.valueOf(relation.getType()));
					if ((relation.getType() == 0)
							&& (!DataUtils.isEmptyOrNull(relation.getLabel()))) {
						builder.withValue("data3", relation.getLabel());
					}
					insertOperations.add(builder.build());
				}

			}

		}

		// The caller maps this index to its entity and reads the raw contact uri from the same
		// position in the batch results.
		return rawContactIndex;
	}

	/**
	 * Appends operations that make the local raw contact mirror newContact. For each data kind,
	 * items in newContact but not in oldContact (by equals) are inserted against oldContact's raw
	 * id, and old items missing from newContact are deleted by their row id. The name row is
	 * updated in place and starred on the raw contact. Returns true on every path.
	 */
	private boolean buildUpdateOperations(Contact oldContact,
			Contact newContact, ContentResolver contentResolver,
			ArrayList<ContentProviderOperation> operations) {
		// All inserts target this one raw contact, the one getBackupContactIds picked, even when
		// the contact has several raw contacts.
		long rawId = oldContact.getRawId();

		// The name row is updated only when the display name changed, an old name row exists
		// (nameId non-zero) and the new contact has some name part.
		if ((!newContact.getDisplayName().equals(oldContact.getDisplayName()))
				&& (oldContact.getNameId() != 0L) && (!isEmptyContact(newContact))) {

			ContentProviderOperation.Builder localBuilder = ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI);
			localBuilder.withSelection(new StringBuilder().append("_id=").append(oldContact.getNameId()).toString(),
					null);

			// Same Chinese-name rule and flag handling as buildInsertOperations, except that the
			// parts are not trimmed before the checks.
			boolean flag = false;
			if (!legacyModel) {
				flag = true;
				String givenName = newContact.getFirstName();
				String middleName = newContact.getMiddleName();
				String displayName = newContact.getDisplayName();
				String familyName = newContact.getLastName();
				// for Chinese names the middle name is written as part of the given name
				if ((!DataUtils.isEmptyOrNull(middleName))
						&& (isChineseName(familyName))) {
					String cnGivenName = new StringBuilder().append(middleName).append(givenName).toString();
					String cnFullName = new StringBuilder().append(familyName).append(cnGivenName).toString();
					if ((isChineseName(cnFullName))
							&& (((!givenName.contains(middleName)) || (displayName.length() >= cnFullName
									.length())))) {
						localBuilder.withValue("data2", cnGivenName);
						if (!DataUtils.isEmptyOrNull(newContact.getLastName())) {
							localBuilder.withValue("data3", newContact.getLastName().trim());
						}

						if (!DataUtils.isEmptyOrNull(newContact.getPrefix())) {
							localBuilder.withValue("data4", newContact.getPrefix().trim());
						}

						if (!DataUtils.isEmptyOrNull(newContact.getSuffix())) {
							localBuilder.withValue("data6", newContact.getSuffix().trim());
						}
						flag = false;
					}
				}
			}

			if (flag) {
				if (!DataUtils.isEmptyOrNull(newContact.getFirstName())) {
					localBuilder.withValue("data2", newContact.getFirstName().trim());
				}

				if (!DataUtils.isEmptyOrNull(newContact.getLastName())) {
					localBuilder.withValue("data3", newContact.getLastName().trim());
				}

				if (!DataUtils.isEmptyOrNull(newContact.getMiddleName())) {
					localBuilder.withValue("data5", newContact.getMiddleName().trim());
				}

				if (!DataUtils.isEmptyOrNull(newContact.getPrefix())) {
					localBuilder.withValue("data4", newContact.getPrefix().trim());
				}

				if (!DataUtils.isEmptyOrNull(newContact.getSuffix())) {
					localBuilder.withValue("data6", newContact.getSuffix().trim());
				}

			}

			localBuilder.withValue("data1", newContact.getDisplayName().trim());
			operations.add(localBuilder.build());
		}

		if (!DataUtils.isEmpty(newContact.getNicknames())) {
			for (Nickname nickname : newContact.getNicknames()) {
				if (DataUtils.isEmptyOrNull(nickname.getName()))
					continue;
				if ((DataUtils.isEmpty(oldContact.getNicknames()))
						|| (!oldContact.getNicknames().contains(nickname))) {
					AppLog.info("ContactAccessorSdk5", "nickname not found; " + nickname);
					ContentProviderOperation.Builder localBuilder = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI);
					localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
					localBuilder.withValue("mimetype", "vnd.android.cursor.item/nickname");
					localBuilder.withValue("data2", Integer.valueOf(nickname.getType()));
					if ((nickname.getType() == 0)
							&& (!DataUtils.isEmptyOrNull(nickname.getLabel()))) {
						localBuilder.withValue("data3", nickname.getLabel());
					}
					localBuilder.withValue("data1", nickname.getName());
					operations.add(localBuilder.build());
				}

			}

		}

		// Deletes old nicknames absent from the new set; when the new contact has no nicknames,
		// every named old one is removed.
		if (!DataUtils.isEmpty(oldContact.getNicknames())) {
			for (Nickname nickname : oldContact.getNicknames()) {
				if (DataUtils.isEmptyOrNull(nickname.getName()))
					continue;
				if ((DataUtils.isEmpty(newContact.getNicknames()))
						|| (!newContact.getNicknames().contains(nickname))) {
					AppLog.info("ContactAccessorSdk5", "nickname delete: " + nickname);
					ContentProviderOperation.Builder localBuilder = ContentProviderOperation
							.newDelete(ContactsContract.Data.CONTENT_URI);
					localBuilder.withSelection(new StringBuilder().append("_id=").append(nickname.getId()).toString(),
							null);
					operations.add(localBuilder.build());
				}

			}

		}

		if (!DataUtils.isEmpty(newContact.getPhoneNumbers())) {
			for (Phone phone : newContact.getPhoneNumbers()) {
				if (DataUtils.isEmptyOrNull(phone.getNumber()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getPhoneNumbers()))
						&& (oldContact.getPhoneNumbers().contains(phone))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "phone not found; " + phone);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/phone_v2");
				localBuilder.withValue("data2", Integer.valueOf(phone.getType()));
				if ((phone.getType() == 0) && (!DataUtils.isEmptyOrNull(phone.getLabel())))
					localBuilder.withValue("data3", phone.getLabel());
				localBuilder.withValue("data1", phone.getNumber());
				localBuilder.withValue("is_primary", Integer.valueOf(phone.isPrimary()));
				operations.add(localBuilder.build());
			}

		}

		// Old phones are deleted only when the new contact has at least one phone, so a card
		// without phones never clears local numbers.
		if (!DataUtils.isEmpty(oldContact.getPhoneNumbers()) && !DataUtils.isEmpty(newContact.getPhoneNumbers())) {
			for (Phone phone : oldContact.getPhoneNumbers()) {

				if (DataUtils.isEmptyOrNull(phone.getNumber()))
					continue;
				if ((!DataUtils.isEmpty(newContact.getPhoneNumbers()))
						&& (newContact.getPhoneNumbers().contains(phone))) {
					continue;
				}
				AppLog.logToFile("ContactAccessorSdk5", "phone delete: " + phone);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(phone.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(newContact.getCompanies())) {
			for (Organization org : newContact.getCompanies()) {
				if ((DataUtils.isEmptyOrNull(org.getName()))
						&& (DataUtils.isEmptyOrNull(org.getDepartment())))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getCompanies()))
						&& (oldContact.getCompanies().contains(org))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "company not found; " + org);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/organization");
				localBuilder.withValue("data2", Integer.valueOf(org.getType()));
				if (!DataUtils.isEmptyOrNull(org.getName())) {
					localBuilder.withValue("data1", org.getName());
				}

				if (!DataUtils.isEmptyOrNull(org.getDepartment())) {
					localBuilder.withValue("data4", org.getDepartment());
				}

				localBuilder.withValue("is_primary", Integer.valueOf(org.isPrimary()));

				operations.add(localBuilder.build());
			}

		}

		// Old companies with a name or department that the new contact lacks are deleted by row
		// id.
		if (!DataUtils.isEmpty(oldContact.getCompanies())) {
			for (Organization org : oldContact.getCompanies()) {
				if ((DataUtils.isEmptyOrNull(org.getName()))
						&& (DataUtils.isEmptyOrNull(org.getDepartment())))
					continue;
				if ((!DataUtils.isEmpty(newContact.getCompanies()))
						&& (newContact.getCompanies().contains(org))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "Company delete: " + org.getName());
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(org.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(newContact.getEmails())) {
			for (Email email : newContact.getEmails()) {
				if (DataUtils.isEmptyOrNull(email.getAddress()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getEmails()))
						&& (oldContact.getEmails().contains(email))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "email not found; " + email);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/email_v2");
				localBuilder.withValue("data2", Integer.valueOf(email.getType()));
				if ((email.getType() == 0) && (!DataUtils.isEmptyOrNull(email.getLabel()))) {
					localBuilder.withValue("data3", email.getLabel());
				}
				localBuilder.withValue("data1", email.getAddress());
				localBuilder.withValue("is_primary", Integer.valueOf(email.isPrimary()));
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(oldContact.getEmails())) {
			for (Email email : oldContact.getEmails()) {
				if (DataUtils.isEmptyOrNull(email.getAddress()))
					continue;
				if ((!DataUtils.isEmpty(newContact.getEmails()))
						&& (newContact.getEmails().contains(email))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "email delete: " + email.getAddress());
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(email.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}

		}

		// Addresses and IMs have no emptiness filter on either side, so each unmatched entry is
		// inserted or deleted.
		if (!DataUtils.isEmpty(newContact.getAddresses())) {
			for (PostalAddress address : newContact.getAddresses()) {
				if ((!DataUtils.isEmpty(oldContact.getAddresses()))
						&& (oldContact.getAddresses().contains(address))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "address not found; " + address);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				buildPostalAddressValues(newContact.getRegion(), localBuilder, address,
						rawId, 0);
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(oldContact.getAddresses())) {
			for (PostalAddress address : oldContact.getAddresses()) {
				if ((!DataUtils.isEmpty(newContact.getAddresses()))
						&& (newContact.getAddresses().contains(address))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "address delete: " + address);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(address.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(newContact.getInstantMessages())) {
			for (InstantMessage instantMessage : newContact.getInstantMessages()) {
				if ((!DataUtils.isEmpty(oldContact.getInstantMessages()))
						&& (oldContact.getInstantMessages().contains(instantMessage))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "im not found; " + instantMessage);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/im");
				localBuilder.withValue("data2", Integer.valueOf(instantMessage.getType()));
				if ((instantMessage.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(instantMessage.getCustomLabel()))) {
					localBuilder.withValue("data3", instantMessage.getCustomLabel());
				}
				if (!DataUtils.isEmptyOrNull(instantMessage.getProtocol())) {
					localBuilder.withValue("data5", instantMessage.getProtocol());
				}
				if (("-1".equals(instantMessage.getProtocol()))
						&& (!DataUtils.isEmptyOrNull(instantMessage.getCustomProtocol())))
					localBuilder.withValue("data6", instantMessage.getCustomProtocol());
				if (!DataUtils.isEmptyOrNull(instantMessage.getHandle())) {
					localBuilder.withValue("data1", instantMessage.getHandle());
				}
				localBuilder.withValue("is_primary", Integer.valueOf(instantMessage.isPrimary()));
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(oldContact.getInstantMessages())) {
			for (InstantMessage instantMessage : oldContact.getInstantMessages()) {
				if ((!DataUtils.isEmpty(newContact.getInstantMessages()))
						&& (newContact.getInstantMessages().contains(instantMessage))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "im delete: " + instantMessage);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(instantMessage.getId())
						.toString(), null);
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(newContact.getNotes())) {
			for (Note note : newContact.getNotes()) {
				if (DataUtils.isEmptyOrNull(note.getNote()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getNotes()))
						&& (oldContact.getNotes().contains(note))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "note not found; " + note);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/note");
				localBuilder.withValue("data1", note.getNote());
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(oldContact.getNotes())) {
			for (Note note : oldContact.getNotes()) {
				if (DataUtils.isEmptyOrNull(note.getNote()))
					continue;

				if ((!DataUtils.isEmpty(newContact.getNotes()))
						&& (newContact.getNotes().contains(note))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "note delete: " + note);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(note.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}

		}

		// Photos are not diffed: any new photo with a reference queues deletes for all old photo
		// rows by id, then its own insert.
		if (!DataUtils.isEmpty(newContact.getPhotos())) {
			for (Photo photo : newContact.getPhotos()) {
				if (photo.getPhotoRef() == null)
					continue;

				// a new photo replaces every existing one
				if (!DataUtils.isEmpty(oldContact.getPhotos())) {
					for (Photo oldPhoto : oldContact.getPhotos()) {
						ContentProviderOperation.Builder localBuilder2 = ContentProviderOperation
								.newDelete(ContactsContract.Data.CONTENT_URI);

						localBuilder2.withSelection(
								new StringBuilder().append("_id=").append(oldPhoto.getId()).toString(), null);
						operations.add(localBuilder2.build());
					}
				}

				AppLog.info("ContactAccessorSdk5", "photo  not found");
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/photo");
				localBuilder.withValue("data15", photo.getData());
				localBuilder.withValue("is_primary", Integer.valueOf(photo.isPrimary()));

				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(newContact.getWebsites())) {
			for (Website website : newContact.getWebsites()) {
				if (DataUtils.isEmptyOrNull(website.getUrl()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getWebsites()))
						&& (oldContact.getWebsites().contains(website))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "website not found; " + website);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/website");
				localBuilder.withValue("data1", website.getUrl());
				localBuilder.withValue("data2", Integer.valueOf(website.getType()));
				if ((website.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(website.getLabel()))) {
					localBuilder.withValue("data3", website.getLabel());
				}
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(oldContact.getWebsites())) {
			for (Website website : oldContact.getWebsites()) {
				if (DataUtils.isEmptyOrNull(website.getUrl()))
					continue;

				if ((!DataUtils.isEmpty(newContact.getWebsites()))
						&& (newContact.getWebsites().contains(website))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "website delete: " + website);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(website.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(newContact.getEvents())) {
			for (ContactEvent event : newContact.getEvents()) {
				if (DataUtils.isEmptyOrNull(event.getDate()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getEvents()))
						&& (oldContact.getEvents().contains(event))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "event not found; " + event);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/contact_event");
				localBuilder.withValue("data1", event.getDate());
				localBuilder.withValue("data2", Integer.valueOf(event.getType()));
				if ((event.getType() == 0) && (!DataUtils.isEmptyOrNull(event.getLabel()))) {
					localBuilder.withValue("data3", event.getLabel());
				}
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(oldContact.getEvents())) {
			for (ContactEvent event : oldContact.getEvents()) {
				if (DataUtils.isEmptyOrNull(event.getDate()))
					continue;

				if ((!DataUtils.isEmpty(newContact.getEvents()))
						&& (newContact.getEvents().contains(event))) {
					continue;
				}
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(event.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(newContact.getSips())) {
			for (SipAddress sipAddress : newContact.getSips()) {
				if (DataUtils.isEmptyOrNull(sipAddress.getAddress()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getSips()))
						&& (oldContact.getSips().contains(sipAddress))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "sip not found;" + sipAddress);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/sip_address");
				localBuilder.withValue("DATA2", Integer.valueOf(sipAddress.getType()));
				if ((sipAddress.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(sipAddress.getLabel())))
					localBuilder.withValue("DATA3", sipAddress.getLabel());
				localBuilder.withValue("DATA1", sipAddress.getAddress());
				localBuilder.withValue("is_primary", Integer.valueOf(sipAddress.isPrimary()));
				operations.add(localBuilder.build());
			}

		}

		if (!DataUtils.isEmpty(oldContact.getSips())) {
			for (SipAddress sipAddress : oldContact.getSips()) {
				if (DataUtils.isEmptyOrNull(sipAddress.getAddress()))
					continue;
				if ((!DataUtils.isEmpty(newContact.getSips()))
						&& (newContact.getSips().contains(sipAddress))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "sip delete: " + sipAddress);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);

				localBuilder.withSelection(new StringBuilder().append("_id=").append(sipAddress.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}

		}

		// Membership equality comes from GroupMembership.equals; for a new one the title is
		// resolved or created through findOrCreateGroupId before the insert is queued.
		LinkedHashSet<GroupMembership> groups = newContact.getGroups();
		if (!DataUtils.isEmpty(groups)) {
			for (GroupMembership membership : groups) {
				if (DataUtils.isEmptyOrNull(membership.getGroupTitle()))
					continue;
				if (!DataUtils.isEmpty(oldContact.getGroups())
						&& oldContact.getGroups().contains(membership))
					continue;

				AppLog.info("ContactAccessorSdk5", "group not found;" + membership);
				String title = membership.getGroupTitle();
				if (!TextUtils.isEmpty(title)) {
					ContentProviderOperation.Builder localBuilder2 = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI);
					int groupId = findOrCreateGroupId(contentResolver, title);
					if (groupId != -1) {
						localBuilder2.withValue("data1", Integer.valueOf(groupId));
						localBuilder2.withValue("raw_contact_id", Long.valueOf(rawId));

						localBuilder2.withValue("mimetype",
								"vnd.android.cursor.item/group_membership");
						operations.add(localBuilder2.build());
					}

				}
			}

		}

		// Old memberships are deleted by the data row id that readGroupMembership stored.
		if (!DataUtils.isEmpty(oldContact.getGroups())) {
			for (GroupMembership membership : oldContact.getGroups()) {
				if (DataUtils.isEmptyOrNull(membership.getGroupTitle()))
					continue;

				if ((!DataUtils.isEmpty(newContact.getGroups()))
						&& (newContact.getGroups().contains(membership))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "group delete: " + membership);
				ContentProviderOperation.Builder localBuilder3 = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);

				localBuilder3.withSelection(
						new StringBuilder().append("_id=").append(membership.getId()).toString(), null);
				operations.add(localBuilder3.build());
			}

		}
		
		
		if (!DataUtils.isEmpty(newContact.getRelations())) {
			for (Relation relation : newContact.getRelations()) {
				if (DataUtils.isEmptyOrNull(relation.getName()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getRelations())) && (oldContact.getRelations().contains(relation))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "relation not found; " + relation);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/relation");
				localBuilder.withValue("data1", relation.getName());
				localBuilder.withValue("data2", Integer.valueOf(relation.getType()));
				if ((relation.getType() == 0) && (!DataUtils.isEmptyOrNull(relation.getLabel()))) {
					localBuilder.withValue("data3", relation.getLabel());
				}
				operations.add(localBuilder.build());
			}
		}
		
		if (!DataUtils.isEmpty(oldContact.getRelations())) {
			for (Relation relation : oldContact.getRelations()) {
				if (DataUtils.isEmptyOrNull(relation.getName()))
					continue;

				if ((!DataUtils.isEmpty(newContact.getRelations())) && (newContact.getRelations().contains(relation))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "relation delete: " + relation);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newDelete(ContactsContract.Data.CONTENT_URI);
				localBuilder.withSelection(new StringBuilder().append("_id=").append(relation.getId()).toString(),
						null);
				operations.add(localBuilder.build());
			}
		}

		// starred is updated on the raw contact row selected by id; an empty value leaves it
		// untouched.
		String str = newContact.getStarred();
		if (!DataUtils.isEmptyOrNull(str)) {
			ContentProviderOperation.Builder localBuilder2 = ContentProviderOperation
					.newUpdate(ContactsContract.RawContacts.CONTENT_URI);
			localBuilder2.withSelection("_id=?", new String[] { String.valueOf(rawId) });
			localBuilder2.withValue("starred", Integer.valueOf(DataUtils.toInt(str)));
			operations.add(localBuilder2.build());
		}

		return true;
	}

	/**
	 * Merge counterpart of buildUpdateOperations: the same name update and the same inserts for
	 * missing items, but old rows are never deleted except photos replaced by a new one. Each
	 * inserted item is also added to oldContact, so a repeated item is not inserted twice.
	 */
	private boolean buildMergeOperations(Contact oldContact,
			Contact newContact, ContentResolver contentResolver,
			ArrayList<ContentProviderOperation> operations) {
		long rawId = oldContact.getRawId();

		String newDisplayName = newContact.getDisplayName();
		String oldDisplayName = oldContact.getDisplayName();

		AppLog.debug("ContactAccessorSdk5", "insert check  old  new ");
		if ((!newDisplayName.equals(oldDisplayName)) && (oldContact.getNameId() != 0L) && (!isEmptyContact(newContact))) {
			ContentProviderOperation.Builder localBuilder = ContentProviderOperation
					.newUpdate(ContactsContract.Data.CONTENT_URI);
			localBuilder.withSelection(new StringBuilder().append("_id=").append(oldContact.getNameId()).toString(),
					null);

			boolean flag = false;
			if (!legacyModel) {
				flag = true;
				String givenName = newContact.getFirstName();
				String middleName = newContact.getMiddleName();
				String displayName = newContact.getDisplayName();
				String familyName = newContact.getLastName();
				// for Chinese names the middle name is written as part of the given name
				if ((!DataUtils.isEmptyOrNull(middleName))
						&& (isChineseName(familyName))) {
					String cnGivenName = new StringBuilder().append(middleName).append(givenName).toString();
					String cnFullName = new StringBuilder().append(familyName).append(cnGivenName).toString();
					if ((isChineseName(cnFullName))
							&& (((!givenName.contains(middleName)) || (displayName.length() >= cnFullName
									.length())))) {
						localBuilder.withValue("data2", cnGivenName);
						if (!DataUtils.isEmptyOrNull(newContact.getLastName())) {
							localBuilder.withValue("data3", newContact.getLastName().trim());
						}

						if (!DataUtils.isEmptyOrNull(newContact.getPrefix())) {
							localBuilder.withValue("data4", newContact.getPrefix().trim());
						}

						if (!DataUtils.isEmptyOrNull(newContact.getSuffix())) {
							localBuilder.withValue("data6", newContact.getSuffix().trim());
						}
						flag = false;
					}
				}
			}

			if (flag) {
				if (!DataUtils.isEmptyOrNull(newContact.getFirstName())) {
					localBuilder.withValue("data2", newContact.getFirstName().trim());
				}

				if (!DataUtils.isEmptyOrNull(newContact.getLastName())) {
					localBuilder.withValue("data3", newContact.getLastName().trim());
				}

				if (!DataUtils.isEmptyOrNull(newContact.getMiddleName())) {
					localBuilder.withValue("data5", newContact.getMiddleName().trim());
				}

				if (!DataUtils.isEmptyOrNull(newContact.getPrefix())) {
					localBuilder.withValue("data4", newContact.getPrefix().trim());
				}

				if (!DataUtils.isEmptyOrNull(newContact.getSuffix())) {
					localBuilder.withValue("data6", newContact.getSuffix().trim());
				}

			}

			localBuilder.withValue("data1", newContact.getDisplayName().trim());
			operations.add(localBuilder.build());
		}

		if (!DataUtils.isEmpty(newContact.getNicknames())) {
			for (Nickname localNickname : newContact.getNicknames()) {
				if (DataUtils.isEmptyOrNull(localNickname.getName()))
					continue;
				if ((DataUtils.isEmpty(oldContact.getNicknames()))
						|| (!oldContact.getNicknames().contains(localNickname))) {
					AppLog.info("ContactAccessorSdk5", "nickname not found; " + localNickname);
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI);
					builder.withValue("raw_contact_id", Long.valueOf(rawId));
					builder.withValue("mimetype", "vnd.android.cursor.item/nickname");
					builder.withValue("data2", Integer.valueOf(localNickname.getType()));
					if ((localNickname.getType() == 0)
							&& (!DataUtils.isEmptyOrNull(localNickname.getLabel()))) {
						builder.withValue("data3", localNickname.getLabel());
					}
					builder.withValue("data1", localNickname.getName());
					operations.add(builder.build());
					// oldContact is the object held in mergeContacts' local map, so a later card
					// for the same contact in that run already sees this nickname as present.
					if (oldContact.getNicknames() == null) {
						oldContact.setNicknames(new LinkedHashSet());
					}
					oldContact.getNicknames().add(localNickname);
				}

			}

		}

		if (!DataUtils.isEmpty(newContact.getPhoneNumbers())) {
			for (Phone localPhone : newContact.getPhoneNumbers()) {
				if (DataUtils.isEmptyOrNull(localPhone.getNumber()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getPhoneNumbers()))
						&& (oldContact.getPhoneNumbers().contains(localPhone))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "phone not found; " + localPhone);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/phone_v2");
				localBuilder.withValue("data2", Integer.valueOf(localPhone.getType()));
				if ((localPhone.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(localPhone.getLabel()))) {
					localBuilder.withValue("data3", localPhone.getLabel());
				}
				localBuilder.withValue("data1", localPhone.getNumber());
				localBuilder.withValue("is_primary", Integer.valueOf(localPhone.isPrimary()));
				operations.add(localBuilder.build());
				if (oldContact.getPhoneNumbers() == null) {
					oldContact.setPhoneNumbers(new LinkedHashSet());
				}
				oldContact.getPhoneNumbers().add(localPhone);
			}

		}

		if (!DataUtils.isEmpty(newContact.getCompanies())) {
			for (Organization organization : newContact.getCompanies()) {
				if ((DataUtils.isEmptyOrNull(organization.getName()))
						&& (DataUtils.isEmptyOrNull(organization.getDepartment())))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getCompanies()))
						&& (oldContact.getCompanies().contains(organization))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "company not found; " + organization);
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue("raw_contact_id", Long.valueOf(rawId));
				builder.withValue("mimetype", "vnd.android.cursor.item/organization");
				builder.withValue("data2", Integer.valueOf(organization.getType()));
				if (!DataUtils.isEmptyOrNull(organization.getName())) {
					builder.withValue("data1", organization.getName());
				}

				if (!DataUtils.isEmptyOrNull(organization.getDepartment())) {
					builder.withValue("data4", organization.getDepartment());
				}

				builder.withValue("is_primary", Integer.valueOf(organization.isPrimary()));
				operations.add(builder.build());
				if (oldContact.getCompanies() == null)
					oldContact.setCompanies(new LinkedHashSet());
				oldContact.getCompanies().add(organization);
			}

		}

		if (!DataUtils.isEmpty(newContact.getEmails())) {
			for (Email localEmail : newContact.getEmails()) {
				if (DataUtils.isEmptyOrNull(localEmail.getAddress()))
					continue;

				if ((!DataUtils.isEmpty(oldContact.getEmails()))
						&& (oldContact.getEmails().contains(localEmail))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "email not found; " + localEmail);
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue("raw_contact_id", Long.valueOf(rawId));
				builder.withValue("mimetype", "vnd.android.cursor.item/email_v2");
				builder.withValue("data2", Integer.valueOf(localEmail.getType()));
				if ((localEmail.getType() == 0) && (!DataUtils.isEmptyOrNull(localEmail.getLabel()))) {
					builder.withValue("data3", localEmail.getLabel());
				}
				builder.withValue("data1", localEmail.getAddress());
				builder.withValue("is_primary", Integer.valueOf(localEmail.isPrimary()));
				operations.add(builder.build());
				if (oldContact.getEmails() == null) {
					oldContact.setEmails(new LinkedHashSet());
				}
				oldContact.getEmails().add(localEmail);
			}

		}

		if (!DataUtils.isEmpty(newContact.getAddresses())) {
			for (PostalAddress localPostalAddress : newContact.getAddresses()) {
				if ((!DataUtils.isEmpty(oldContact.getAddresses()))
						&& (oldContact.getAddresses().contains(localPostalAddress))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "address not found; " + localPostalAddress);
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);

				buildPostalAddressValues(newContact.getRegion(), builder, localPostalAddress,
						rawId, 0);
				operations.add(builder.build());
				if (oldContact.getAddresses() == null) {
					oldContact.setAddresses(new LinkedHashSet());
				}
				oldContact.getAddresses().add(localPostalAddress);
			}

		}

		if (!DataUtils.isEmpty(newContact.getInstantMessages())) {
			for (InstantMessage localInstantMessage : newContact.getInstantMessages()) {
				if ((!DataUtils.isEmpty(oldContact.getInstantMessages()))
						&& (oldContact.getInstantMessages().contains(localInstantMessage))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "im not found; " + localInstantMessage);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/im");
				localBuilder.withValue("data2", Integer.valueOf(localInstantMessage.getType()));
				if ((localInstantMessage.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(localInstantMessage.getCustomLabel()))) {
					localBuilder.withValue("data3", localInstantMessage.getCustomLabel());
				}
				if (!DataUtils.isEmptyOrNull(localInstantMessage.getProtocol())) {
					localBuilder.withValue("data5", localInstantMessage.getProtocol());
				}
				if (("-1".equals(localInstantMessage.getProtocol()))
						&& (!DataUtils.isEmptyOrNull(localInstantMessage.getCustomProtocol()))) {
					localBuilder.withValue("data6", localInstantMessage.getCustomProtocol());
				}
				if (!DataUtils.isEmptyOrNull(localInstantMessage.getHandle())) {
					localBuilder.withValue("data1", localInstantMessage.getHandle());
				}
				localBuilder.withValue("is_primary", Integer.valueOf(localInstantMessage.isPrimary()));
				operations.add(localBuilder.build());
				if (oldContact.getInstantMessages() == null) {
					oldContact.setInstantMessages(new LinkedHashSet());
				}
				oldContact.getInstantMessages().add(localInstantMessage);
			}

		}

		if (!DataUtils.isEmpty(newContact.getNotes())) {
			for (Note localNote : newContact.getNotes()) {
				if (DataUtils.isEmptyOrNull(localNote.getNote()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getNotes()))
						&& (oldContact.getNotes().contains(localNote))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "note not found; " + localNote);
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue("raw_contact_id", Long.valueOf(rawId));
				builder.withValue("mimetype", "vnd.android.cursor.item/note");
				builder.withValue("data1", localNote.getNote());
				operations.add(builder.build());
				if (oldContact.getNotes() == null)
					oldContact.setNotes(new LinkedHashSet());
				oldContact.getNotes().add(localNote);
			}

		}

		// Photos replace rather than add: every old photo row is deleted by id before the insert,
		// and the new photo joins oldContact's set.
		if (!DataUtils.isEmpty(newContact.getPhotos())) {
			for (Photo localPhoto : newContact.getPhotos()) {
				if (localPhoto.getPhotoRef() == null)
					continue;
				// a new photo replaces every existing one
				if (!DataUtils.isEmpty(oldContact.getPhotos())) {
					for (Photo oldPhoto : oldContact.getPhotos()) {
						ContentProviderOperation.Builder localBuilder2 = ContentProviderOperation
								.newDelete(ContactsContract.Data.CONTENT_URI);

						localBuilder2.withSelection(
								new StringBuilder().append("_id=").append(oldPhoto.getId()).toString(), null);
						operations.add(localBuilder2.build());
					}
				}

				AppLog.info("ContactAccessorSdk5", "photo  not found");
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue("raw_contact_id", Long.valueOf(rawId));
				builder.withValue("mimetype", "vnd.android.cursor.item/photo");
				builder.withValue("data15", localPhoto.getData());
				builder.withValue("is_primary", Integer.valueOf(localPhoto.isPrimary()));
				operations.add(builder.build());
				if (oldContact.getPhotos() == null) {
					oldContact.setPhotos(new LinkedHashSet());
				}
				oldContact.getPhotos().add(localPhoto);
			}

		}

		if (!DataUtils.isEmpty(newContact.getWebsites())) {
			for (Website localWebsite : newContact.getWebsites()) {
				if (DataUtils.isEmptyOrNull(localWebsite.getUrl()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getWebsites()))
						&& (oldContact.getWebsites().contains(localWebsite))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "website not found; " + localWebsite);
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue("raw_contact_id", Long.valueOf(rawId));
				builder.withValue("mimetype", "vnd.android.cursor.item/website");
				builder.withValue("data1", localWebsite.getUrl());
				builder.withValue("data2", Integer.valueOf(localWebsite.getType()));
				if ((localWebsite.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(localWebsite.getLabel()))) {
					builder.withValue("data3", localWebsite.getLabel());
				}
				operations.add(builder.build());
				if (oldContact.getWebsites() == null) {
					oldContact.setWebsites(new LinkedHashSet());
				}
				oldContact.getWebsites().add(localWebsite);
			}

		}

		if (!DataUtils.isEmpty(newContact.getEvents())) {
			for (ContactEvent localContactEvent : newContact.getEvents()) {
				if (DataUtils.isEmptyOrNull(localContactEvent.getDate()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getEvents()))
						&& (oldContact.getEvents().contains(localContactEvent))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "event not found; " + localContactEvent);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/contact_event");
				localBuilder.withValue("data1", localContactEvent.getDate());
				localBuilder.withValue("data2", Integer.valueOf(localContactEvent.getType()));
				if ((localContactEvent.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(localContactEvent.getLabel()))) {
					localBuilder.withValue("data3", localContactEvent.getLabel());
				}
				operations.add(localBuilder.build());
				if (oldContact.getEvents() == null) {
					oldContact.setEvents(new LinkedHashSet());
				}
				oldContact.getEvents().add(localContactEvent);
			}

		}

		if (!DataUtils.isEmpty(newContact.getSips())) {
			for (SipAddress localSipAddress : newContact.getSips()) {
				if (DataUtils.isEmptyOrNull(localSipAddress.getAddress()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getSips()))
						&& (oldContact.getSips().contains(localSipAddress))) {
					continue;
				}
				AppLog.info("ContactAccessorSdk5", "sip not found;" + localSipAddress);
				ContentProviderOperation.Builder localBuilder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				localBuilder.withValue("raw_contact_id", Long.valueOf(rawId));
				localBuilder.withValue("mimetype", "vnd.android.cursor.item/sip_address");
				localBuilder.withValue("DATA2", Integer.valueOf(localSipAddress.getType()));
				if ((localSipAddress.getType() == 0)
						&& (!DataUtils.isEmptyOrNull(localSipAddress.getLabel()))) {
					localBuilder.withValue("DATA3", localSipAddress.getLabel());
				}
				localBuilder.withValue("DATA1", localSipAddress.getAddress());
				localBuilder.withValue("is_primary", Integer.valueOf(localSipAddress.isPrimary()));
				operations.add(localBuilder.build());
				if (oldContact.getSips() == null) {
					oldContact.setSips(new LinkedHashSet());
				}
				oldContact.getSips().add(localSipAddress);
			}

		}

		// A membership is recorded on oldContact only when a group id was found or created.
		LinkedHashSet<GroupMembership> groups = newContact.getGroups();
		if (!DataUtils.isEmpty(groups)) {
			for (GroupMembership membership : groups) {
				if (DataUtils.isEmptyOrNull(membership.getGroupTitle()))
					continue;
				if (!DataUtils.isEmpty(oldContact.getGroups())
						&& oldContact.getGroups().contains(membership))
					continue;

				AppLog.info("ContactAccessorSdk5", "group not found;" + membership);
				String title = membership.getGroupTitle();
				if (!TextUtils.isEmpty(title)) {
					ContentProviderOperation.Builder builder = ContentProviderOperation
							.newInsert(ContactsContract.Data.CONTENT_URI);
					int groupId = findOrCreateGroupId(contentResolver, title);
					if (groupId != -1) {
						builder.withValue("data1", Integer.valueOf(groupId));
						builder.withValue("raw_contact_id", Long.valueOf(rawId));
						builder.withValue("mimetype", "vnd.android.cursor.item/group_membership");
						operations.add(builder.build());
						if (oldContact.getGroups() == null) {
							oldContact.setGroups(new LinkedHashSet());
						}
						oldContact.getGroups().add(membership);
					}
				}
			}
		}

		LinkedHashSet<Relation> relations = newContact.getRelations();
		if (!DataUtils.isEmpty(relations)) {
			for (Relation relation : relations) {
				if (DataUtils.isEmptyOrNull(relation.getName()))
					continue;
				if ((!DataUtils.isEmpty(oldContact.getRelations())) && (oldContact.getRelations().contains(relation))) {
					continue;
				}
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Data.CONTENT_URI);
				builder.withValue("raw_contact_id", Long.valueOf(rawId));
				builder.withValue("mimetype", "vnd.android.cursor.item/relation");
				builder.withValue("data1", relation.getName());
				builder.withValue("data2", Integer.valueOf(relation.getType()));
				if ((relation.getType() == 0) && (!DataUtils.isEmptyOrNull(relation.getLabel()))) {
					builder.withValue("data3", relation.getLabel());
				}
				operations.add(builder.build());
				if (oldContact.getRelations() == null) {
					oldContact.setRelations(new LinkedHashSet());
				}
				oldContact.getRelations().add(relation);
			}
		}

		// starred is updated on the raw contact row; an empty value leaves it untouched.
		String starred = newContact.getStarred();
		if (!DataUtils.isEmptyOrNull(starred)) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(ContactsContract.RawContacts.CONTENT_URI);
			builder.withSelection("_id=?", new String[] { String.valueOf(rawId) });
			builder.withValue("starred", Integer.valueOf(DataUtils.toInt(starred)));
			operations.add(builder.build());
		}

		return true;
	}
	
	/**
	 * Loads one contact by id: the first Data row gives display name and raw contact id, then
	 * loadContactInfo fills all data with photo blobs. Returns an empty Contact when the id has no
	 * rows and null only when the query throws.
	 */
	public Contact loadContactById(long contactId, ContentResolver contentResolver) {
		Contact contact = new Contact();

		Cursor cursor = null;
		try {
			cursor = contentResolver.query(
					ContactsContract.Data.CONTENT_URI,
					new String[] { "contact_id", "display_name", "raw_contact_id" }, "contact_id=" + contactId, null,
					null);

			// The raw id comes from whichever data row is returned first, so with several raw
			// contacts any of them may be picked.
			if (cursor != null)
				if (cursor.moveToFirst()) {
					contact.setDisplayName(cursor.getString(1));
					contact.setRawId(cursor.getLong(2));
					contact.setId(contactId);
					loadContactInfo(contentResolver, contact, true);
				}

			return contact;
		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error: loadContactById" + e.toString());
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
		return null;
	}
	
	/**
	 * Fills starred, display name, lookup key, photo id, account and version into entities in
	 * batches of 200 keyed by contact id, returning false as soon as a batch fails. Traced: 450
	 * entities run batches of 200, 200 and 50 and return the last result; exactly 200 returns true
	 * from the full batch; an empty map returns false.
	 */
	public boolean fillContactInfo(HashMap<Long, ContactEntity> entityMap, ContentResolver contentResolver) {
		boolean flag1 = false;
		HashMap<Long, ContactEntity> batch = new HashMap<>();
		boolean flag2 = false;

		for (ContactEntity contactEntity : entityMap.values()) {
			// Entities are keyed by contactId, so two entities with one contact id keep only the
			// later one in a batch.
			batch.put(Long.valueOf(contactEntity.contactId), contactEntity);

			if (batch.size() >= 200) {
				flag2 = fillContactInfoBatch(batch, contentResolver);
				if (!flag2)
					return flag1;
				batch.clear();
			}
		}
		flag1 = !batch.isEmpty() ? fillContactInfoBatch(batch, contentResolver) : flag2;

		return flag1;
	}
	
	/**
	 * Runs two queries for one batch: Contacts by _id for starred, display name, lookup key and
	 * photo ids, then non-deleted RawContacts by contact_id for account and version. Returns true
	 * when both ran and false if either throws.
	 */
	public boolean fillContactInfoBatch(HashMap<Long, ContactEntity> entityMap, ContentResolver contentResolver) {
		Cursor contactCursor = null;
		Cursor rawContactCursor = null;
		StringBuffer idSelection = new StringBuffer();
		HashMap<Long, Long> versionMap = new HashMap<>();
		// Both IN lists come from the same keys; keys 3 and 8 give "_id in (3,8)" and "contact_id
		// in (3,8)".
		idSelection.append("_id in (");
		for (Long contactId : entityMap.keySet()) {
			idSelection.append(contactId.longValue());
			idSelection.append(',');
		}
		if (idSelection.charAt(idSelection.length() - 1) == ',') {
			idSelection.deleteCharAt(idSelection.length() - 1);
		}
		idSelection.append(")");

		StringBuffer contactIdSelection = new StringBuffer();
		contactIdSelection.append("contact_id in (");
		for (Long contactId : entityMap.keySet()) {
			contactIdSelection.append(contactId.longValue());
			contactIdSelection.append(',');
		}
		if (contactIdSelection.charAt(contactIdSelection.length() - 1) == ',') {
			contactIdSelection.deleteCharAt(contactIdSelection.length() - 1);
		}

		contactIdSelection.append(")");
		try {
			String[] projection = { "_id", "starred", "display_name", "lookup", "photo_id", "photo_file_id" };
			contactCursor = contentResolver
					.query(ContactsContract.Contacts.CONTENT_URI, projection, idSelection.toString(), null,
							null);
			if (contactCursor != null)
				while (contactCursor.moveToNext()) {
					ContactEntity contactEntity = entityMap.get(Long.valueOf(contactCursor.getLong(0)));
					contactEntity.starred = contactCursor.getString(1);
					// groupKey is set from the display name.
					contactEntity.groupKey = contactCursor.getString(2);
					contactEntity.lookupKey = contactCursor.getString(3);
					long photoId = contactCursor.getLong(4);
					long photoFileId = contactCursor.getLong(5);
					// photoId is photo_id plus photo_file_id, so a change in either changes the
					// stored value; 12 and 0 give 12.
					contactEntity.photoId = (photoId + photoFileId);
				}

			rawContactCursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
					rawContactProjection, new StringBuilder().append(contactIdSelection.toString()).append(
							" and deleted=0").toString(), null, null);
			if (rawContactCursor != null) {
				while (rawContactCursor.moveToNext()) {
					long contactId = rawContactCursor.getLong(0);
					long version = rawContactCursor.getLong(4);
					String accountName = rawContactCursor.getString(2);
					String accountType = rawContactCursor.getString(3);
					ContactEntity contactEntity = entityMap.get(Long.valueOf(contactId));
					// the version of a contact is the sum of its raw contacts' versions
					if (versionMap.containsKey(Long.valueOf(contactId))) {
						version += versionMap.get(Long.valueOf(contactId)).longValue();
						versionMap.put(Long.valueOf(contactId), Long.valueOf(version));
					} else {
						versionMap.put(Long.valueOf(contactId), Long.valueOf(version));
					}

					// Per raw contact, the account is filled when the entity has none yet, or
					// overwritten when this raw contact's type is not excluded. Raw A (excluded)
					// then raw B ends with B; raw B then raw A also keeps B, because A is excluded
					// and the account is already set.
					if ((DataUtils.isEmptyOrNull(contactEntity.accountType))
							|| (!this.excludedAccounts.contains(accountType))) {
						contactEntity.accountName = accountName;
						contactEntity.accountType = accountType;
					}
					// localVersion is overwritten with the running sum, so after the last raw
					// contact it holds the total: versions 3 and 5 give 3, then 8.
					contactEntity.localVersion = version;
				}
			}
			return true;
		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:initInfoOneBatch" + e.toString());
		} finally {
			MiscUtils.closeQuietly(rawContactCursor);
			MiscUtils.closeQuietly(contactCursor);
		}
		return false;
	}
	
	
	/**
	 * Builds a summary per backed-up contact: display name or a fixed placeholder when empty, its
	 * non-empty phone numbers, and localVersion as the sum of its non-deleted raw contacts'
	 * versions. Returns null if the backup ids or any query fail.
	 */
	public HashMap<Long, ContactSummary> loadChangedContacts(ContentResolver contentResolver, String accountType) {
		Cursor cursor = null;
		HashMap<Long, ContactSummary> summaryMap = new HashMap<>();
		HashMap<Long, Long> backupContactIds = getBackupContactIds(contentResolver, accountType);

		if (backupContactIds == null) {
			return null;
		}

		try {
			cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { "_id", "display_name" }, null, null, null);
			if (cursor != null) {
				while (DataUtils.moveToNextSafely(cursor)) {
					long contactId = cursor.getLong(0);
					String str = cursor.getString(1);

					if (backupContactIds.containsKey(Long.valueOf(contactId))) {
						ContactSummary contactSummary = new ContactSummary();
						if (TextUtils.isEmpty(str)) {
							contactSummary.fullName = "(无姓名)";
						} else {
							contactSummary.fullName = str;
						}

						summaryMap.put(Long.valueOf(contactId), contactSummary);
					}
				}
			}
			MiscUtils.closeQuietly(cursor);

			cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
					"contact_id", "data1" }, null, null, null);
			if (cursor != null) {
				while (DataUtils.moveToNextSafely(cursor)) {
					long contactId = cursor.getLong(0);
					String phoneNumber = cursor.getString(1);

					if ((summaryMap.containsKey(Long.valueOf(contactId))) && (!TextUtils.isEmpty(phoneNumber))) {
						ContactSummary contactSummary = summaryMap.get(Long.valueOf(contactId));
						Phone phone = new Phone();
						phone.setNumber(phoneNumber);
						contactSummary.addPhone(phone);
					}
				}
			}
			MiscUtils.closeQuietly(cursor);

			cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
					"contact_id", "version" }, "deleted=0", null, null);
			if (cursor != null) {
				while (DataUtils.moveToNextSafely(cursor)) {
					long contactId = cursor.getLong(0);
					long version = cursor.getLong(1);

					if (summaryMap.containsKey(Long.valueOf(contactId))) {
						ContactSummary contactSummary = summaryMap.get(Long.valueOf(contactId));
						// Every non-deleted raw contact of the contact counts, whatever its
						// account; the sum assumes a new ContactSummary starts at 0.
						contactSummary.localVersion += version;
					}
				}
			}
			MiscUtils.closeQuietly(cursor);
			return summaryMap;
		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:loadChanges" + e.toString());
			return null;
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Returns the lookup key and summed raw contact version for each backed-up contact that has
	 * both; contacts missing from either map are dropped. Null on failure.
	 */
	public HashMap<Long, ContactVersion> loadContactVersions(ContentResolver contentResolver, String accountType) {
		Cursor cursor = null;
		HashMap<Long, String> lookupKeys = new HashMap<>();
		HashMap<Long, Long> versions = new HashMap<>();
		HashMap<Long, ContactVersion> result = new HashMap<>();
		HashMap<Long, Long> backupContactIds = getBackupContactIds(contentResolver, accountType);
		if (backupContactIds == null) {
			return null;
		}

		try {
			cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
					new String[] { "_id", "lookup" }, null, null, null);
			if (cursor != null) {
				while (DataUtils.moveToNextSafely(cursor)) {
					lookupKeys.put(cursor.getLong(0), cursor.getString(1));
				}
			}
			MiscUtils.closeQuietly(cursor);

			cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
					"contact_id", "version", "account_type" }, "deleted=0", null, null);
			if (cursor != null) {
				while (DataUtils.moveToNextSafely(cursor)) {
					long contactId = cursor.getLong(0);
					// Raw contacts with contact_id 0 have no aggregate and are not summed.
					if (contactId != 0L) {
						long version = cursor.getLong(1);
						long total;
						if (versions.containsKey(Long.valueOf(contactId))) {
							total = versions.get(Long.valueOf(contactId)).longValue();
							versions.put(Long.valueOf(contactId), Long.valueOf(total + version));
						} else {
							versions.put(Long.valueOf(contactId), Long.valueOf(version));
						}

					}

				}

			}
			MiscUtils.closeQuietly(cursor);

			// A backed-up contact 5 with lookup "k" and raw versions 2 and 4 yields lookupKey "k"
			// and localVersion 6.
			for (Long contactId : backupContactIds.keySet()) {
				if ((lookupKeys.containsKey(contactId)) && (versions.containsKey(contactId))) {

					ContactVersion contactVersion = new ContactVersion();
					contactVersion.lookupKey = lookupKeys.get(contactId);
					contactVersion.localVersion = versions.get(contactId).longValue();
					result.put(contactId, contactVersion);
				}
			}

			return result;

		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:loadChanges" + e.toString());
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
		return null;
	}
	
	/**
	 * Maps non-deleted group ids to titles, skipping empty titles; returns null if the query
	 * throws.
	 */
	public HashMap<Long, String> loadGroupNames(ContentResolver contentResolver) {
		Cursor cursor = null;
		HashMap<Long, String> groupNames = new HashMap<>();
		try {
			cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
					new String[] { "_id", "title" }, "deleted=?", new String[] { "0" }, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					long groupId = cursor.getLong(0);
					String title = cursor.getString(1);
					if (!TextUtils.isEmpty(title)) {
						groupNames.put(Long.valueOf(groupId), title);
					}
				}
			}
			return groupNames;

		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:loadGroups" + e.toString());
		} finally {
			DataUtils.closeCursor(cursor);
		}
		return null;
	}
	
	/**
	 * Looks a group up by name in the cached titles only, without querying or creating, so
	 * initGroupTitles or updateGroupIds must have filled the cache. Sets localId and returns true
	 * on the first match in ascending id order.
	 */
	public boolean fillGroupId(ContactGroup contactGroup) {
		String str = contactGroup.name;
		boolean flag = false;
		if (this.groupTitles != null) {
			int i = this.groupTitles.size();
			for (int j = 0; j < i; j++) {
				int k = this.groupTitles.keyAt(j);
				String s = this.groupTitles.get(k, "");
				if (s.equals(str)) {
					contactGroup.localId = k;
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Refreshes the title cache, then sets localId on each named group, creating missing groups. A
	 * failed insert throws with a message from ErrorUtils, leaving earlier groups already updated;
	 * groups with empty names are skipped and keep their localId.
	 */
	public boolean updateGroupIds(ContentResolver contentResolver, ArrayList<ContactGroup> groups) throws Exception {
		initGroupTitles(contentResolver);

		for (ContactGroup contactGroup : groups) {
			String str = contactGroup.name;
			if (TextUtils.isEmpty(str))
				continue;
			long l = 0L;
			int i = this.groupTitles.size();
			for (int j = 0; j < i; j++) {
				int k = this.groupTitles.keyAt(j);
				String s = this.groupTitles.get(k, "");
				if (s.equals(str)) {
					l = k;
					break;
				}

			}

			// 0 marks "not found"; found ids come from the groupTitles keys.
			if (l == 0L) {
				Uri uri = insertGroup(contentResolver, str);

				if (uri == null) {
					AppLog.logToFile("ContactAccessorSdk5", "error:groupInsert");
					throw new Exception(ErrorUtils.describeCode(339));
				}

				// The id is parsed with ContentUris.parseId and cast to int to match the
				// SparseArray key type.
				l = ContentUris.parseId(uri);
				this.groupTitles.put((int) l, str);
			}

			contactGroup.localId = l;
		}

		return true;
	}

	/**
	 * Renames each group, selected by localId, to its name in batches of 200; returns false on the
	 * first failed batch, with earlier batches already applied.
	 */
	public boolean updateGroups(ArrayList<ContactGroup> groups, ContentResolver contentResolver) {
		ArrayList<ContentProviderOperation> operations = new ArrayList<>();

		for (ContactGroup contactGroup : groups) {
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(ContactsContract.Groups.CONTENT_URI);
			builder.withSelection(new StringBuilder().append("_id=").append(contactGroup.localId)
					.toString(), null);
			builder.withValue("title", contactGroup.name);
			operations.add(builder.build());

			if (operations.size() < 200) {
				continue;
			}
			try {
				contentResolver.applyBatch("com.android.contacts", operations);

				operations.clear();
			} catch (Exception e) {
				AppLog.logToFile("ContactAccessorSdk5", "error:groupUpdate" + e.toString());
				e.printStackTrace();
				return false;
			}
		}
		if (!operations.isEmpty()) {
			try {
				contentResolver.applyBatch("com.android.contacts", operations);

				operations.clear();
			} catch (Exception e) {
				AppLog.logToFile("ContactAccessorSdk5", "error:groupUpdate" + e.toString());
				e.printStackTrace();
				return false;
			}

		}

		return true;
	}

	/**
	 * Deletes the listed groups with one IN-list delete; an empty set does nothing. Returns true
	 * on every path, and exceptions from the delete are not caught here.
	 */
	public boolean deleteGroups(HashSet<Long> groupIds, ContentResolver contentResolver) {
		if (!DataUtils.isEmpty(groupIds)) {
			StringBuilder selection = new StringBuilder();
			selection.append("_id in (");
			for (Long id : groupIds) {
				selection.append(id.longValue());
				selection.append(',');
			}

			if (selection.charAt(selection.length() - 1) == ',') {
				selection.deleteCharAt(selection.length() - 1);
			}

			selection.append(")");
			contentResolver.delete(ContactsContract.Groups.CONTENT_URI, selection.toString(), null);
		}

		return true;
	}
	
	/**
	 * Counts non-deleted, visible groups; 0 when the cursor is null or the query throws.
	 */
	public int countVisibleGroups(ContentResolver contentResolver) {
		int i = 0;
		Cursor cursor = null;
		try {
			cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[] { "_id" },
					"deleted=? and group_visible=?", new String[] { "0", "1" }, null);
			if (cursor != null) {
				i = cursor.getCount();
				return i;
			} else {
				return 0;
			}


		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:groupCount" + e.toString());
		} finally {
			DataUtils.closeCursor(cursor);
		}
		
		return 0;
	}

	/**
	 * Reads the contact's photo stream fully into a Photo's data in 1 KB reads. Returns null on
	 * any error, including the null stream the platform returns when the contact has no photo.
	 */
	public Photo loadContactPhoto(ContentResolver contentResolver, long contactId) {

		Photo localPhoto = new Photo();
		InputStream is = null;
		try {
			is = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));

			ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream(1024);
			byte[] buffer = new byte[1024];

			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				localByteArrayOutputStream.write(buffer, 0, len);
			}

			is.close();
			localPhoto.setData(localByteArrayOutputStream.toByteArray());

		} catch (Exception e) {
			localPhoto = null;
			AppLog.logToFile("ContactAccessorSdk5", "error:photoInfo" + e.toString());
		}
		return localPhoto;
	}

	// inserts a hidden, deleted group and reads back the account type the provider assigned to it
	public String getAccountType(ContentResolver contentResolver) {
		Cursor cursor = null;
		// Result codes: "-error" on a throw or a non-positive group id, "-null" when the batch
		// returns nothing or the stored account type is null, otherwise the account type string.
		String accountType = "-error";
		try {
			ArrayList<ContentProviderOperation> operations = new ArrayList<>();
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(ContactsContract.Groups.CONTENT_URI);
			builder.withValue("account_name", null);
			builder.withValue("account_type", null);
			builder.withValue("title", "云通讯录组");
			builder.withValue("group_visible", Integer.valueOf(0));
			builder.withValue("deleted", Integer.valueOf(1));

			operations.add(builder.build());

			ContentProviderResult[] resultUris = contentResolver.applyBatch("com.android.contacts", operations);

			if (resultUris.length <= 0) {
				AppLog.logToFile("ContactAccessorSdk5", "accountType -null");
				return "-null";
			}

			Uri resultUri = resultUris[0].uri;

			long groupId = ContentUris.parseId(resultUri);

			// A non-positive id parsed from the uri keeps "-error" without a query.
			if (groupId > 0L) {
				cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI, new String[] {
						"account_name", "account_type" }, new StringBuilder().append("_id=").append(groupId)
						.toString(), null, null);
				if (cursor != null) {
					cursor.moveToFirst();

					accountType = cursor.getString(1);
					if (accountType == null) {
						accountType = "-null";
					}
				}

			} else {
				accountType = "-error";
			}

		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:accountType" + e.toString());
			return accountType;
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
		MiscUtils.closeQuietly(cursor);
		AppLog.logToFile("ContactAccessorSdk5", new StringBuilder().append("accountType ").append(accountType).toString());

		return accountType;
	}

	/**
	 * Returns its argument unchanged.
	 */
	public int identity(int paramInt) {
		return paramInt;
	}

	/**
	 * Runtime check of READ_CONTACTS through MiscUtils.checkSelfPermission; any result other than
	 * -1, the platform's denied value, counts as granted, and an exception counts as not granted.
	 */
	private boolean hasReadPermission() {
		boolean granted = false;
		try {
			int permission = MiscUtils.checkSelfPermission(CoreEnv.appContext, "android.permission.READ_CONTACTS");
			if (permission != -1) {
				granted = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		AppLog.logToFile("ContactAccessorSdk5", " have read permission " + String.valueOf(granted));

		return granted;
	}

	/**
	 * Below API 23 access is probed with queries: any group or contact row means readable, and
	 * with both tables empty a write-and-read probe through hasReadGroup decides, throttled by
	 * lastPermissionCheck. From API 23 the runtime permission check decides.
	 */
	public boolean checkReadPermission(ContentResolver contentResolver) {
		if (Build.VERSION.SDK_INT < 23) {
			Cursor groupCursor = null;
			Cursor contactCursor = null;
			try {
				groupCursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
						new String[] { "_id" }, null, null, null);
				if (groupCursor == null) {
					AppLog.logToFile("ContactAccessorSdk5", " have read permission " + String.valueOf(false));
					return false;
				}
				if (groupCursor.getCount() > 0) {
					AppLog.logToFile("ContactAccessorSdk5", " have read permission " + String.valueOf(true));
					return true;
				}

				contactCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
						new String[] { "_id" }, null, null, null);

				if (contactCursor == null) {
					AppLog.logToFile("ContactAccessorSdk5", " have read permission " + String.valueOf(false));
					return false;
				}
				if (contactCursor.getCount() > 0) {
					AppLog.logToFile("ContactAccessorSdk5", " have read permission " + String.valueOf(true));
					return true;
				}

				// nothing readable yet: probe with a write, at most once every two minutes
				if ((System.currentTimeMillis() - this.lastPermissionCheck) < 120000L) {
					AppLog.logToFile("ContactAccessorSdk5", "check permission too frequently");
					return false;
				}
				// The timestamp is taken before the probe, so a failed or throwing probe still
				// blocks another for 120000 ms.
				this.lastPermissionCheck = System.currentTimeMillis();

				if (!hasReadGroup(contentResolver)) {
					AppLog.logToFile("ContactAccessorSdk5", " have read permission " + String.valueOf(false));
					return false;
				}
				AppLog.logToFile("ContactAccessorSdk5", " have read permission " + String.valueOf(true));
				return true;

			} catch (Exception e) {
				AppLog.logToFile("ContactAccessorSdk5", "error:have read permission " + String.valueOf(false));

				return false;
			} finally {
				MiscUtils.closeQuietly(groupCursor);
				MiscUtils.closeQuietly(contactCursor);
			}
		}

		return hasReadPermission();
	}

	/**
	 * Probes write-then-read access with a group whose _id is 0: it first tries to update that
	 * row; if nothing was updated it inserts a hidden, deleted group with _id 0, then reports
	 * readable when a query for _id 0 returns a row. Errors give false.
	 */
	private boolean hasReadGroup(ContentResolver contentResolver) {
		boolean readable = false;
		Cursor cursor = null;
		try {
			ContentValues values = new ContentValues();
			values.put("should_sync", Integer.valueOf(1));
			int updated = -1;
			try {
				updated = contentResolver.update(ContactsContract.Groups.CONTENT_URI, values,
						"_id=0", null);
			} catch (Exception e) {
				// a failed update falls through to inserting the probe group
			}

			if (updated <= 0) {
				ArrayList<ContentProviderOperation> operations = new ArrayList<>();
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(ContactsContract.Groups.CONTENT_URI);
				builder.withValue("account_name", null);
				builder.withValue("account_type", null);
				builder.withValue("title", "云通讯录组");
				builder.withValue("group_visible", Integer.valueOf(0));
				builder.withValue("deleted", Integer.valueOf(1));
				// A fixed _id of 0 lets later probes reach the same row through the update path
				// instead of inserting again; loadGroupIds skips ids of 0 or less.
				builder.withValue("_id", Integer.valueOf(0));
				operations.add(builder.build());
				ContentProviderResult[] resultUris = contentResolver.applyBatch("com.android.contacts",
						operations);
				if (resultUris.length <= 0) {
					return false;
				}

			}

			cursor = contentResolver.query(ContactsContract.Groups.CONTENT_URI,
					new String[] { "_id" }, "_id=0", null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0)
					readable = true;
				else
					readable = false;
			} else {
				readable = false;
			}

			return readable;
		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:checkRead" + e.toString());
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
		MiscUtils.closeQuietly(cursor);
		return readable;
	}

	// maps contact id -> raw contact id for the raw contacts that take part in the backup
	private HashMap<Long, Long> getBackupContactIds(ContentResolver contentResolver, String accountType) {
		Cursor cursor = null;
		// A null cursor returns this empty map, which callers read as no contacts rather than
		// failure; null comes back only when the query throws.
		HashMap<Long, Long> contactIds = new HashMap<>();
		try {
			cursor = contentResolver.query(ContactsContract.RawContacts.CONTENT_URI,
					rawContactSyncProjection, "deleted=0", null, null);
			if (cursor != null) {
				contactIds = new HashMap<>(cursor.getCount());
				while (DataUtils.moveToNextSafely(cursor)) {
					long contactId = cursor.getLong(0);
					long rawContactId = cursor.getLong(1);
					String rawAccountType = cursor.getString(2);
					// A raw contact of the target account, or with no account type, overwrites any
					// earlier choice for its contact; others are kept only as the first fallback
					// and only if their account is not excluded. With target "T", raw 10 of "X"
					// then raw 11 of "T" for contact 7 ends as 7 to 11; if 11 came first, 10 would
					// not replace it.
					if (accountMatches(accountType, rawAccountType))
						contactIds.put(Long.valueOf(contactId), Long.valueOf(rawContactId));
					else if ((!contactIds.containsKey(Long.valueOf(contactId)))
							&& (!this.excludedAccounts.contains(rawAccountType))) {
						contactIds.put(Long.valueOf(contactId), Long.valueOf(rawContactId));
					}
				}
			}
			AppLog.logToFile("ContactAccessorSdk5", "backupCid count" + contactIds.size());
			return contactIds;
		} catch (Exception e) {
			AppLog.logToFile("ContactAccessorSdk5", "error:backupCid" + e.toString());
		} finally {
			MiscUtils.closeQuietly(cursor);
		}
		return null;
	}

	/**
	 * Decides whether a raw contact's account type (newAccount) counts as the target (oldAccount):
	 * a null raw type always matches, a null or "-error" target matches nothing else, otherwise
	 * the strings must be equal.
	 */
	private boolean accountMatches(String oldAccount, String newAccount) {
		if (newAccount == null) {
			return true;
		}
		if ((oldAccount == null) || (oldAccount.equals("-error"))) {
			return false;
		}
		return oldAccount.equals(newAccount);
	}

	/**
	 * Finds local contacts that share a non-empty group key not in skippedKeys and returns one
	 * ContactMerger per key whose merger reports other raw contacts. Contacts are loaded with
	 * photo blobs; an empty list comes back when nothing is loaded.
	 */
	public ArrayList<ContactMerger> groupContactsByKey(ContentResolver contentResolver, String accountType, HashSet<String> skippedKeys) {
		ArrayList contactMergers = new ArrayList();

		HashMap<Long, Contact> contactsToImport = loadLocalContacts(contentResolver, accountType, true);
		if ((contactsToImport == null) || (contactsToImport.isEmpty())) {
			return contactMergers;
		}

		// 根据key进行区分
		HashMap groupMap = new HashMap(contactsToImport.size());
		for (Contact contact : contactsToImport.values()) {
			String groupKey = contact.getGroupKey();

			// Contacts with an empty key or a key in skippedKeys never enter a group.
			if ((!TextUtils.isEmpty(groupKey)) && (!skippedKeys.contains(groupKey))) {
				ContactMerger merger;

				if (groupMap.containsKey(groupKey)) {
					merger = (ContactMerger) groupMap.get(groupKey);
					merger.addRawContact(contact);
					continue;
				}
				merger = new ContactMerger();
				merger.setDisplayName(groupKey);
				merger.addRawContact(contact);
				groupMap.put(groupKey, merger);
			}
		}

		contactsToImport.clear();

		for (ContactMerger merger : (Collection<ContactMerger>) groupMap.values()) {
			// A group is kept only when hasOtherRawContacts is true, as decided by ContactMerger.
			if (!merger.hasOtherRawContacts()) {
				continue;
			}
			contactMergers.add(merger);
		}
		groupMap.clear();
		return contactMergers;
	}

	/**
	 * Runs merge on every group, even after a failure, and returns the display names of those
	 * whose merge returned false; the list is empty when all succeed.
	 */
	public ArrayList<String> mergeGroups(ArrayList<ContactMerger> groups, ContentResolver contentResolver) {
		ArrayList mergeFailed = new ArrayList();
		for (ContactMerger merger : groups) {

			if (!merger.merge(contentResolver)) {
				mergeFailed.add(merger.displayName);
				AppLog.logToFile("ContactAccessorSdk5", "fail:merge:" + merger.displayName);
			}

		}

		return mergeFailed;
	}
	
}
