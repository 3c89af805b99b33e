/*
 * Collects the results of one contact sync pass: card and group changes, remote id maps keyed by
 * local record id, deleted ids, uploaded groups and change records, plus a status code and a
 * version string. Callers fill it through the add and put methods. They read it back through
 * getters that return the live collections, so a reader's edits change this object. release
 * empties the per-pass inputs while the reported results stay.
 */
package com.qihoo.flexcloud.core.module.contact;

import com.qihoo.flexcloud.module.contacts.ContactCard;
import com.qihoo.flexcloud.module.contacts.ContactGroup;
import com.qihoo.flexcloud.module.contacts.model.ContactChange;

import java.util.ArrayList;
import java.util.HashMap;

public class ContactData {

	/**
	 * Stays -1 until setStatus is called.
	 */
	private int syncType = -1;
	/**
	 * Starts empty rather than null, and keeps that value until setVersion is called.
	 */
	private String accountName = "";
	private ArrayList<ContactCard> contacts = new ArrayList<ContactCard>();
	private ArrayList<ContactGroup> records = new ArrayList<ContactGroup>();

	/**
	 * Record id to remote id pairs from putContactRid; putting a record id a second time replaces
	 * its earlier value.
	 */
	private HashMap<Long, String> names = new HashMap<Long, String>();
	private HashMap<Long, String> emails = new HashMap<Long, String>();

	private ArrayList<ContactChange> groups = new ArrayList<ContactChange>();
	private ArrayList<String> deletedIds = new ArrayList<String>();
	private ArrayList<ContactGroup> updates = new ArrayList<ContactGroup>();

	public void addCardChange(ContactCard contact) {
		contacts.add(contact);
	}

	public void addGroupChange(ContactGroup rec) {
		records.add(rec);
	}

	public ArrayList<ContactCard> getContacts() {
		return contacts;
	}

	public ArrayList<ContactGroup> getContactGroups() {
		return records;
	}
	
	public void setStatus(int type) {
		syncType = type;
	}
	
	public int getResult() {
		return syncType;
	}

	public void setVersion(String account) {
		accountName = account;
	}

	public String getVersion() {
		return accountName;
	}

	public void putContactRid(long recordId, String remoteId) {
		names.put(recordId, remoteId);
	}

	public void putGroupRid(long id, String email) {
		emails.put(id, email);
	}

	/**
	 * True once any pair has been put, until release clears the map.
	 */
	public boolean hasContactRids() {
		return !names.isEmpty();
	}

	public boolean hasGroupRids() {
		return !emails.isEmpty();
	}

	public HashMap<Long, String> getContactRids() {
		return names;
	}

	public HashMap<Long, String> getGroupRids() {
		return emails;
	}

	public ArrayList<ContactChange> getSyncedChanges() {
		return groups;
	}
	
	public void addDeletedContact(String id) {
		deletedIds.add(id);
	}
	
	public ArrayList<String> getDeletedIds() {
		return deletedIds;
	}

	public void addChange(ContactChange group) {
		groups.add(group);
	}

	public ArrayList<ContactGroup> getSyncedGroups() {
		return updates;
	}

	public void addUploadedGroup(ContactGroup card) {
		updates.add(card);
	}

	/**
	 * Only the rid maps, contacts and groups are emptied; synced changes, deletedIds, synced groups, status
	 * and version keep their values.
	 */
	public void release() {
		emails.clear();
		names.clear();
		contacts.clear();
		records.clear();
	}

	/**
	 * Counts the entries added through addChange, the same list that getSyncedChanges returns;
	 * release does not reset it.
	 */
	public int getRemoteCount() {
		return groups.size();
	}
}
