package com.qihoo.flexcloud.core.module.contact;

import com.qihoo.flexcloud.module.contacts.ContactCard;
import com.qihoo.flexcloud.module.contacts.ContactGroup;
import com.qihoo.flexcloud.module.contacts.change.ContactChange;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds one contact sync batch; all getters return the live collections, so callers that modify
 * them change this object.
 */
public class ContactData {

	/**
	 * Stays -1 until setSyncType is called.
	 */
	private int syncType = -1;
	private String accountName = "";
	private ArrayList<ContactCard> contacts = new ArrayList<ContactCard>();
	private ArrayList<ContactGroup> records = new ArrayList<ContactGroup>();

	private HashMap<Long, String> names = new HashMap<Long, String>();
	private HashMap<Long, String> emails = new HashMap<Long, String>();

	private ArrayList<ContactChange> groups = new ArrayList<ContactChange>();
	private ArrayList<String> deletedIds = new ArrayList<String>();
	private ArrayList<ContactGroup> updates = new ArrayList<ContactGroup>();

	public void addContact(ContactCard contact) {
		contacts.add(contact);
	}

	public void addRecord(ContactGroup rec) {
		records.add(rec);
	}

	public ArrayList<ContactCard> getContacts() {
		return contacts;
	}

	public ArrayList<ContactGroup> getRecords() {
		return records;
	}
	
	public void setSyncType(int type) {
		syncType = type;
	}
	
	public int getSyncType() {
		return syncType;
	}

	public void setAccountName(String account) {
		accountName = account;
	}

	public String getAccountName() {
		return accountName;
	}

	/**
	 * Maps a local record id to a remote id; a repeated record id replaces the earlier value.
	 */
	public void putName(long recordId, String remoteId) {
		names.put(recordId, remoteId);
	}

	public void putEmail(long id, String email) {
		emails.put(id, email);
	}

	public boolean hasNames() {
		return !names.isEmpty();
	}

	public boolean hasEmails() {
		return !emails.isEmpty();
	}

	public HashMap<Long, String> getNames() {
		return names;
	}

	public HashMap<Long, String> getEmails() {
		return emails;
	}

	public ArrayList<ContactChange> getGroups() {
		return groups;
	}
	
	public void addDeletedId(String id) {
		deletedIds.add(id);
	}
	
	public ArrayList<String> getDeletedIds() {
		return deletedIds;
	}

	public void addGroup(ContactChange group) {
		groups.add(group);
	}

	public ArrayList<ContactGroup> getUpdates() {
		return updates;
	}

	public void addUpdate(ContactGroup card) {
		updates.add(card);
	}

	/**
	 * Only emails, names, contacts and records are emptied; groups, deletedIds, updates, syncType
	 * and accountName keep their values.
	 */
	public void clear() {
		emails.clear();
		names.clear();
		contacts.clear();
		records.clear();
	}

	public int groupCount() {
		return groups.size();
	}
}
