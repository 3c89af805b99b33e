/*
 * Merges several raw contacts that describe one person, either by letting the contacts provider
 * aggregate them or by copying their data into one primary raw contact and deleting the rest.
 * Callers feed raw contacts through addRawContact, which makes the first one with a nonzero id the
 * primary, collects every raw id, and pools nicknames, notes, photos and organizations. merge then
 * picks one path. The copy path turns each missing data item into a ContentProviderOperation
 * insert against the primary raw id, applies the inserts in batches, and only then applies the
 * queued deletes. The aggregation path resets the aggregation mode, pins every pair of raw ids
 * together and deletes the single-value rows that were not chosen.
 */
package com.qihoo.flexcloud.module.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.common.AppLog;
import com.qihoo.flexcloud.core.util.DataUtils;
import com.qihoo.flexcloud.core.util.MiscUtils;
import com.qihoo.flexcloud.module.contacts.model.Contact;
import com.qihoo.flexcloud.module.contacts.model.ContactEvent;
import com.qihoo.flexcloud.module.contacts.model.Email;
import com.qihoo.flexcloud.module.contacts.model.GroupMembership;
import com.qihoo.flexcloud.module.contacts.model.InstantMessage;
import com.qihoo.flexcloud.module.contacts.model.Nickname;
import com.qihoo.flexcloud.module.contacts.model.Note;
import com.qihoo.flexcloud.module.contacts.model.Organization;
import com.qihoo.flexcloud.module.contacts.model.Phone;
import com.qihoo.flexcloud.module.contacts.model.Photo;
import com.qihoo.flexcloud.module.contacts.model.PostalAddress;
import com.qihoo.flexcloud.module.contacts.model.SipAddress;
import com.qihoo.flexcloud.module.contacts.model.Website;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * Holds the state for one merge. No method clears the collected contacts, ids or choices, so each
 * group of contacts needs its own instance.
 */
public class ContactMerger {
    
    /**
     * Starts as an empty string and changes only when setDisplayName receives a non-empty value.
     */
    public String displayName = "";
    
    /* 主要的RawContact Id 缓存 */
    private long cacheRawContactId = 0;
    
    /**
     * Secondary raw contacts whose data the copy path moves to the primary before their raw ids
     * are deleted. Being a HashSet, its iteration order does not follow the order of addRawContact
     * calls.
     */
    private HashSet<Contact> otherRawContacts = new HashSet<Contact>();
    /* 收集到的多值数据 */
    private LinkedHashSet<Nickname> nicknames = new LinkedHashSet<Nickname>();
    
    /**
     * Like nicknames, insertion-ordered, so the first collected value becomes the default choice
     * in mergeContacts. Values that compare equal across contacts collapse to one entry.
     */
    private LinkedHashSet<Note> notes = new LinkedHashSet<Note>();
    
    private LinkedHashSet<Photo> photos = new LinkedHashSet<Photo>();
    
    private LinkedHashSet<Organization> organizations = new LinkedHashSet<Organization>();
    
    /**
     * First accepted raw contact. In the copy path it keeps its raw id and receives every copied
     * item.
     */
    private Contact primaryRawContact = null;
    
    /**
     * The chosen single-value items start as null. mergeContacts fills any still-null one with the
     * first pooled value, and applyAggregation deletes alternatives only for kinds whose choice is
     * already set.
     */
    private Nickname primaryNickname = null;
    
    private Note primaryNote = null;
    
    private Photo primaryPhoto = null;
    
    private Organization primaryOrganization = null;
    
    /**
     * Every raw id of every accepted contact, in add order and including the primary's.
     * applyAggregation builds both its update selection and its pair list from this.
     */
    private ArrayList<Long> rawContactIds = new ArrayList<Long>();
    
    public void addRawContact(Contact rawContact) {
        // A contact with id 0 is dropped entirely: it neither becomes primary nor contributes raw
        // ids or pooled values.
        if (rawContact.getId() == 0) {
            return;
        }
        
        // Call order matters here, because the first accepted contact becomes the primary and
        // every later one becomes a secondary.
        if (null == primaryRawContact) {
            primaryRawContact = rawContact;
        } else {
            otherRawContacts.add(rawContact);
        }
        
        // Raw ids are appended without a duplicate check, so an id added twice appears twice in
        // the list.
        if (!DataUtils.isEmpty(rawContact.getRawIds())) {
            rawContactIds.addAll(rawContact.getRawIds());
        }
        //收集预选项
        if (!DataUtils.isEmpty(rawContact.getNotes())) {
            // Only the four single-value kinds are pooled. Multi-value kinds such as phones and
            // emails are read from each secondary contact directly during mergeContacts.
            notes.addAll(rawContact.getNotes());
        }
        if (!DataUtils.isEmpty(rawContact.getNicknames())) {
            nicknames.addAll(rawContact.getNicknames());
        }
        if (!DataUtils.isEmpty(rawContact.getPhotos())) {
            photos.addAll(rawContact.getPhotos());
        }
        if (!DataUtils.isEmpty(rawContact.getCompanies())) {
            organizations.addAll(rawContact.getCompanies());
        }
    }
    /**
     * 是否有其他联系人
     *
     * @return true if have otherRawContacts
     */
    public boolean hasOtherRawContacts() {
        return !DataUtils.isEmpty(otherRawContacts);
    }
    
    /**
     * True when any pooled single-value kind holds two or more distinct entries, for example two
     * different notes across the contacts, meaning there is a choice to make between them.
     */
    public boolean hasMultipleValues() {
        return nicknames.size() > 1 || notes.size() > 1 || organizations.size() > 1
                || photos.size() > 1;
    }
    
    /**
     * 设置联系人显示名称
     *
     * @param name
     */
    public void setDisplayName(String name) {
        // A null or empty name leaves the previous value in place.
        if (!TextUtils.isEmpty(name)) {
            displayName = name;
        }
    }
    
    /**
     * Caches the primary's raw id on the first call, using 0 as the not-yet-cached marker.
     * addRawContact must already have set a primary before this is called.
     */
    public long getRawContactId() {
        if (cacheRawContactId != 0) {
            return cacheRawContactId;
        }
        cacheRawContactId = primaryRawContact.getRawId();
        return cacheRawContactId;
    }
    
    /**
     * 合并联系人 (单个contact)
     *
     * @param resolver
     * @return 是否成功
     */
    public boolean merge(ContentResolver resolver) {
        // DataUtils decides which path runs. Both paths return false on failure and true once all
        // their provider calls succeed.
        if (DataUtils.shouldUseAggregation()) {
            return applyAggregation(resolver);
        } else {
            return mergeContacts(resolver);
        }
    }
    
    public boolean mergeContacts(ContentResolver resolver) {
        
        // 如果主要联系人不存在 则不进行处理
        if (primaryRawContact == null) {
            // Without a primary there is no target raw id, so nothing is changed.
            return false;
        }
        
        AppLog.info("MergerInfo", "start auto merger all " + otherRawContacts.size() + "1");
        // Every insert queued below targets this raw id.
        long cacheRawId = getRawContactId();
        
        // 要修改的联系人集合
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Deletes are queued apart from inserts so they run only after every insert has been
        // applied. A failed insert batch returns before any secondary raw contact or replaced row
        // is removed.
        ArrayList<ContentProviderOperation> delops = new ArrayList<ContentProviderOperation>();
        
        // Defaults to the first pooled value, which in a LinkedHashSet comes from the earliest
        // added contact that holds one. A value that is already set is kept.
        if (!DataUtils.isEmpty(nicknames) && (primaryNickname == null)) {
            primaryNickname = ((Nickname) nicknames.toArray()[0]);
        }
        
        if (!DataUtils.isEmpty(organizations) && (primaryOrganization == null)) {
            primaryOrganization = ((Organization) organizations.toArray()[0]);
        }
        
        if (!DataUtils.isEmpty(notes) && (primaryNote == null)) {
            primaryNote = ((Note) notes.toArray()[0]);
        }
        
        if (!DataUtils.isEmpty(photos) && (primaryPhoto == null)) {
            primaryPhoto = ((Photo) photos.toArray()[0]);
        }
        
        // If the primary has no nickname, it simply gains the chosen one. If it has nicknames but
        // not the chosen one, the chosen one is inserted and all of the primary's own nickname
        // rows are queued for deletion. If it already has the chosen one, nothing changes.
        if (primaryNickname != null) {
            LinkedHashSet<Nickname> primarynicknames = primaryRawContact.getNicknames();
            if (DataUtils.isEmpty(primarynicknames)) {
                insertNickname(Long.valueOf(cacheRawId),
                        primaryNickname, ops);
            } else {
                if (!primarynicknames.contains(primaryNickname)) {
                    insertNickname(Long.valueOf(cacheRawId),
                            primaryNickname, ops);
                    
                    for (Nickname nickname : primarynicknames) {
                        long id = nickname.getId();
                        deleteData(id, delops);
                    }
                }
            }
        }
        
        // Photos are copied immediately through copyPhoto rather than batched. The primary's old
        // photo rows are queued for deletion only when that copy succeeded.
        if (primaryPhoto != null) {
            LinkedHashSet<Photo> primaryPhotos = primaryRawContact.getPhotos();
            if (DataUtils.isEmpty(primaryPhotos)) {
                copyPhoto(cacheRawId, primaryPhoto, resolver);
            } else {
                if (!primaryPhotos.contains(primaryPhoto)) {
                    if (copyPhoto(cacheRawId, primaryPhoto, resolver)) {
                        for (Photo photo : primaryPhotos) {
                            long id = photo.getId();
                            deleteData(id, delops);
                        }
                    }
                }
            }
        }
        // Notes follow the nickname rule. If the chosen note is empty, insertNote queues nothing,
        // yet the primary's own notes are still queued for deletion.
        if (primaryNote != null) {
            LinkedHashSet<Note> primarynotes = primaryRawContact.getNotes();
            if (DataUtils.isEmpty(primarynotes)) {
                insertNote(Long.valueOf(cacheRawId), primaryNote, ops);
            } else {
                if (!primarynotes.contains(primaryNote)) {
                    insertNote(Long.valueOf(cacheRawId), primaryNote, ops);
                    
                    for (Note note : primarynotes) {
                        long id = note.getId();
                        deleteData(id, delops);
                    }
                }
            }
        }
        
        // Organizations follow the nickname rule. The secondary loop below skips the chosen
        // organization so that it is not inserted a second time.
        if (primaryOrganization != null) {
            LinkedHashSet<Organization> primaryorganizations = primaryRawContact.getCompanies();
            if (DataUtils.isEmpty(primaryorganizations)) {
                insertOrganization(Long.valueOf(cacheRawId),
                        primaryOrganization, ops);
            } else {
                if (!primaryorganizations.contains(primaryOrganization)) {
                    insertOrganization(Long.valueOf(cacheRawId),
                            primaryOrganization, ops);
                    
                    for (Organization organization : primaryorganizations) {
                        long id = organization.getId();
                        deleteData(id, delops);
                    }
                }
            }
        }
        
        // 迭代次要联系人集合
        for (Contact contact : otherRawContacts) {
            
            // 合并组成员信息
            LinkedHashSet<GroupMembership> membershipSet = contact.getGroups();
            // Each membership missing from the primary is inserted and also added to the primary's
            // in-memory groups, so a later secondary contact in the same group does not insert it
            // again.
            if (!DataUtils.isEmpty(membershipSet)) {
                LinkedHashSet<GroupMembership> primaryMembshipSet = primaryRawContact.getGroups();
                for (GroupMembership membership : membershipSet) {
                    if (DataUtils.isEmpty(primaryMembshipSet)
                            || !primaryMembshipSet.contains(membership)) {
                        // 合并信息
                        insertGroupMembership(Long.valueOf(cacheRawId),
                                membership, ops);
                        if (primaryMembshipSet == null) {
                            primaryRawContact.setGroups(new LinkedHashSet<GroupMembership>());
                        }
                        primaryRawContact.getGroups().add(membership);
                    }
                    
                }
            }
            
            // 合并email信息
            LinkedHashSet<Email> emailSet = contact.getEmails();
            // Emails, addresses, IMs, websites, SIP addresses, phones and events share one rule:
            // an item is inserted when the primary has none of that kind or lacks an equal item.
            // These checks read the primary's sets as they were loaded, without adding the items
            // just inserted.
            if (!DataUtils.isEmpty(emailSet)) {
                LinkedHashSet<Email> primaryEmailSet = primaryRawContact.getEmails();
                for (Email email : emailSet) {
                    if (DataUtils.isEmpty(primaryEmailSet)
                            || !primaryEmailSet.contains(email)) {
                        // 合并信息
                        insertEmail(Long.valueOf(cacheRawId),
                                email, ops);
                    }
                }
            }
            // 合并工作信息
            LinkedHashSet<Organization> orgSet = contact.getCompanies();
            if (!DataUtils.isEmpty(orgSet)) {
                LinkedHashSet<Organization> primaryOrgSet = primaryRawContact.getCompanies();
                for (Organization org : orgSet) {
                    // Besides the check against the primary, the chosen primary organization is
                    // excluded because the block above already handled it.
                    if ((DataUtils.isEmpty(primaryOrgSet)
                            || !primaryOrgSet.contains(org))
                            && !org.equals(primaryOrganization)) {
                        // 合并信息
                        insertOrganization(Long.valueOf(cacheRawId),
                                org, ops);
                    }
                }
            }
            // 合并地址信息
            LinkedHashSet<PostalAddress> addressSet = contact.getAddresses();
            if (!DataUtils.isEmpty(addressSet)) {
                LinkedHashSet<PostalAddress> primaryAddressSet = primaryRawContact.getAddresses();
                for (PostalAddress address : addressSet) {
                    if (DataUtils.isEmpty(primaryAddressSet)
                            || !primaryAddressSet.contains(address)) {
                        // 合并信息
                        insertPostalAddress(Long.valueOf(cacheRawId),
                                address, ops);
                    }
                }
            }
            // 合并IM信息
            LinkedHashSet<InstantMessage> imSet = contact.getInstantMessages();
            if (!DataUtils.isEmpty(imSet)) {
                LinkedHashSet<InstantMessage> primaryImSet = primaryRawContact.getInstantMessages();
                for (InstantMessage im : imSet) {
                    if (DataUtils.isEmpty(primaryImSet)
                            || !primaryImSet.contains(im)) {
                        // 合并信息
                        insertInstantMessage(Long.valueOf(cacheRawId),
                                im, ops);
                    }
                }
            }
            
            // 合并WEBsite信息
            LinkedHashSet<Website> websiteSet = contact.getWebsites();
            if (!DataUtils.isEmpty(websiteSet)) {
                LinkedHashSet<Website> primaryWebsiteSet = primaryRawContact.getWebsites();
                for (Website website : websiteSet) {
                    if (DataUtils.isEmpty(primaryWebsiteSet)
                            || !primaryWebsiteSet.contains(website)) {
                        // 合并信息
                        insertWebsite(Long.valueOf(cacheRawId),
                                website, ops);
                    }
                }
            }
            
            // 合并SIP信息
            LinkedHashSet<SipAddress> SipAddressSet = contact.getSips();
            if (!DataUtils.isEmpty(SipAddressSet)) {
                LinkedHashSet<SipAddress> primarySipAddressSet = primaryRawContact.getSips();
                for (SipAddress sipaddress : SipAddressSet) {
                    if (DataUtils.isEmpty(primarySipAddressSet)
                            || !primarySipAddressSet.contains(sipaddress)) {
                        // 合并信息
                        insertSipAddress(Long.valueOf(cacheRawId),
                                sipaddress, ops);
                    }
                }
            }
            // 合并电话信息
            LinkedHashSet<Phone> phoneSet = contact.getPhoneNumbers();
            if (!DataUtils.isEmpty(phoneSet)) {
                LinkedHashSet<Phone> primaryPhoneSet = primaryRawContact.getPhoneNumbers();
                for (Phone phone : phoneSet) {
                    if (DataUtils.isEmpty(primaryPhoneSet)
                            || !primaryPhoneSet.contains(phone)) {
                        // 合并信息
                        insertPhone(cacheRawId, phone, ops);
                    }
                }
            }
            
            // 合并纪念日等
            LinkedHashSet<ContactEvent> eventSet = contact.getEvents();
            if (!DataUtils.isEmpty(eventSet)) {
                LinkedHashSet<ContactEvent> primaryEventSet = primaryRawContact.getEvents();
                for (ContactEvent contactEvent : eventSet) {
                    if (DataUtils.isEmpty(primaryEventSet)
                            || !primaryEventSet.contains(contactEvent)) {
                        // 合并信息
                        insertEvent(Long.valueOf(cacheRawId),
                                contactEvent, ops);
                    }
                }
            }
            
            // Flushes the inserts once at least 100 are queued after a secondary contact, which
            // keeps batches bounded. For example, 60 ops from one contact plus 50 from the next
            // reach 110 and are applied together. On failure it returns false: inserts flushed
            // earlier stay stored and no deletes run.
            if (ops.size() >= 100) {
                try {
                    resolver.applyBatch(ContactsContract.AUTHORITY,
                            ops);
                    ops.clear();
                    
                } catch (Exception e) {
                    AppLog.error("MergerInfo", "merge:insert==error==" + e.getMessage());
                    return false;
                }
            }
            
            // Each raw id of this secondary contact gets a delete on RawContacts. It is queued in
            // delops so it runs only after the inserts that copied the contact's data.
            final Collection<Long> ids = contact.getRawIds();
            // 删除此次要合并的联系人信息
            for (long id : ids) {
                AppLog.debug("MergerInfo", "merge:delete raw id " + id);
                
                Uri uri = Uri.withAppendedPath(ContactsContract.RawContacts.CONTENT_URI,
                        String.valueOf(id));
                delops.add(ContentProviderOperation.newDelete(uri)
                        .build());
                
            }
        }
        
        // 开始批处理
        if (!ops.isEmpty()) {
            // Applies whatever inserts remain below the flush threshold, including all of them
            // when fewer than 100 were ever queued.
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
                ops.clear();
            } catch (Exception e) {
                AppLog.error("MergerInfo", "merge:insert==error==" + e.getMessage());
                return false;
            }
        }
        
        // Deletes run last. They cover both the replaced single-value rows of the primary and the
        // whole secondary raw contacts.
        if (!delops.isEmpty()) {
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, delops);
                delops.clear();
            } catch (Exception e) {
                AppLog.error("MergerInfo", "merge:delete==error==" + e.getMessage());
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Queues a delete of one Data row by its _id. Callers pass delops, so the row is removed only
     * after the inserts have succeeded.
     */
    private void deleteData(long id, ArrayList<ContentProviderOperation> delops) {
        Uri myRawContactUri =
                ContactsContract.Data.CONTENT_URI;
        ContentProviderOperation.Builder optionBuilder =
                ContentProviderOperation.newDelete(myRawContactUri);
        optionBuilder.withSelection("_id=" + id, null);
        delops.add(optionBuilder.build());
    }
    
    /**
     * Reads the photo blob from the Data row that has the source photo's id and inserts it as a
     * new photo row for the given raw contact id. It returns false if the query throws, and
     * otherwise reports whether the insert returned a Uri. The write happens immediately, outside
     * the batched operations.
     */
    private boolean copyPhoto(long id, Photo oldPhotoId, ContentResolver resolver) {
        byte[] photo = null;
        Cursor c = null;
        try {
            c = resolver.query(ContactsContract.Data.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, "_id=" + oldPhotoId.getId(),
                    null, null);
            if (c != null) {
                c.moveToFirst();
                photo = c.getBlob(0);
            }
        } catch (Exception e) {
            AppLog.error("ContactAccessorSdk5", "merge:loadphoto" + e.toString());
            return false;
        } finally {
            // Runs on every path, including the early return from the catch, so the cursor is
            // always closed.
            MiscUtils.closeQuietly(c);
        }
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, id);
        values.put(Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        values.put(CommonDataKinds.Photo.PHOTO, photo);
        return resolver.insert(ContactsContract.Data.CONTENT_URI, values) != null;
    }

    
    /**
     * Queues a phone Data row for the raw id and skips empty numbers. A label is written only for
     * the custom type with a non-empty label, a pattern the nickname, email, event, IM and website
     * helpers repeat.
     */
    private void insertPhone(long id, final Phone phone, final ArrayList<ContentProviderOperation> ops) {
        if (DataUtils.isEmpty(phone.getNumber())) {
            return;
        }
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        
        builder.withValue(CommonDataKinds.Phone.TYPE, phone.getType());
        if (phone.getType() == CommonDataKinds.Phone.TYPE_CUSTOM
                && !DataUtils.isEmpty(phone.getLabel())) {
            builder.withValue(CommonDataKinds.Phone.LABEL, phone.getLabel());
        }
        builder.withValue(CommonDataKinds.Phone.NUMBER, phone.getNumber());
        builder.withValue(CommonDataKinds.Phone.IS_PRIMARY, phone.getIsPrimary());
        ops.add(builder.build());
        
    }
    
    /**
     * Skips memberships that have no group title. The membership's own id is the value stored as
     * the group row id.
     */
    private void insertGroupMembership(Long id, final GroupMembership membership,
            final ArrayList<ContentProviderOperation> ops) {
        if (TextUtils.isEmpty(membership.getGroupTitle())) {
            return;
        }
        
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(CommonDataKinds.GroupMembership.GROUP_ROW_ID, membership.getId());
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        ops.add(builder.build());
        
    }
    
    /**
     * This helper has no emptiness check, so the nickname is written as given.
     */
    private void insertNickname(Long id, final Nickname nickname,
            final ArrayList<ContentProviderOperation> ops) {
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
        builder.withValue(CommonDataKinds.Nickname.TYPE, nickname.getType());
        if (nickname.getType() == CommonDataKinds.Nickname.TYPE_CUSTOM
                && !DataUtils.isEmpty(nickname.getLabel())) {
            builder.withValue(CommonDataKinds.Nickname.LABEL, nickname.getLabel());
        }
        builder.withValue(CommonDataKinds.Nickname.NAME, nickname.getName());
        ops.add(builder.build());
        
    }
    
    /**
     * Events without a start date produce no operation.
     */
    private void insertEvent(Long id, final ContactEvent contactEvent,
            final ArrayList<ContentProviderOperation> ops) {
        
        if (DataUtils.isEmpty(contactEvent.getStartDate())) {
            return;
        }
        
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        
        builder.withValue(CommonDataKinds.Event.START_DATE, contactEvent.getStartDate());
        builder.withValue(CommonDataKinds.Event.TYPE, contactEvent.getType());
        if (contactEvent.getType() == CommonDataKinds.Event.TYPE_CUSTOM
                && !DataUtils.isEmpty(contactEvent.getLabel())) {
            builder.withValue(CommonDataKinds.Event.LABEL, contactEvent.getLabel());
        }
        
        ops.add(builder.build());
        
    }
    
    private void insertNote(Long id, final Note note,
            final ArrayList<ContentProviderOperation> ops) {
        // Empty note text produces no operation, which is why an empty chosen note adds nothing to
        // the primary.
        if (DataUtils.isEmpty(note.getNote())) {
            return;
        }
        
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.Note.CONTENT_ITEM_TYPE);
        builder.withValue(CommonDataKinds.Note.NOTE, note.getNote());
        ops.add(builder.build());
        
    }
    
    private void insertEmail(Long id, final Email email,
            final ArrayList<ContentProviderOperation> ops) {
        
        if (DataUtils.isEmpty(email.getAddress())) {
            return;
        }
        
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        builder.withValue(CommonDataKinds.Email.TYPE, email.getType());
        if (email.getType() == CommonDataKinds.Email.TYPE_CUSTOM
                && !DataUtils.isEmpty(email.getLabel())) {
            builder.withValue(CommonDataKinds.Email.LABEL, email.getLabel());
        }
        builder.withValue(CommonDataKinds.Email.DATA, email.getAddress());
        builder.withValue(CommonDataKinds.Email.IS_PRIMARY, email.getIsPrimary());
        ops.add(builder.build());
        
    }
    
    /**
     * A row is written when either the company or the title is present, and each of the two is
     * included only when it is non-empty.
     */
    private void insertOrganization(Long id, final Organization organization,
            final ArrayList<ContentProviderOperation> ops) {
        if (DataUtils.isEmpty(organization.getCompany())
                && DataUtils.isEmpty(organization.getTitle())) {
            return;
        }
        
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
        
        builder.withValue(CommonDataKinds.Organization.TYPE, organization.getType());
        
        if (!DataUtils.isEmpty(organization.getCompany())) {
            builder.withValue(CommonDataKinds.Organization.COMPANY, organization.getCompany());
        }
        if (!DataUtils.isEmpty(organization.getTitle())) {
            builder.withValue(CommonDataKinds.Organization.TITLE, organization.getTitle());
        }
        
        builder.withValue(CommonDataKinds.Organization.IS_PRIMARY, organization.getIsPrimary());
        
        ops.add(builder.build());
        
    }
    
    private void insertPostalAddress(Long id, final PostalAddress postaddress,
            final ArrayList<ContentProviderOperation> ops) {
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        // Leaves the column filling to fillPostalAddress, passing a fixed format type that reaches
        // formatAddress unchanged.
        fillPostalAddress(-1073741816, builder, postaddress, id.longValue());
        ops.add(builder.build());
        
    }
    
    private void insertInstantMessage(Long id, final InstantMessage im,
            final ArrayList<ContentProviderOperation> ops) {
        // IM rows are queued without any emptiness check. Protocol, custom protocol and data are
        // each added only when present.
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.Im.CONTENT_ITEM_TYPE);
        
        builder.withValue(CommonDataKinds.Im.TYPE, im.getType());
        if (im.getType() == CommonDataKinds.Im.TYPE_CUSTOM
                && !DataUtils.isEmpty(im.getLabel())) {
            builder.withValue(CommonDataKinds.Im.LABEL, im.getLabel());
        }
        
        if (!DataUtils.isEmpty(im.getProtocol())) {
            builder.withValue(CommonDataKinds.Im.PROTOCOL, im.getProtocol());
        }
        
        // The custom protocol name is written only alongside the protocol string "-1". Any other
        // protocol value leaves it out.
        if ("-1".equals(im.getProtocol()) && !DataUtils.isEmpty(im.getCustomProtocol())) {
            builder.withValue(CommonDataKinds.Im.CUSTOM_PROTOCOL, im.getCustomProtocol());
        }
        
        builder.withValue(CommonDataKinds.Im.IS_PRIMARY, im.getIsPrimary());
        
        if (!DataUtils.isEmpty(im.getData())) {
            builder.withValue(CommonDataKinds.Im.DATA, im.getData());
        }
        ops.add(builder.build());
        
    }
    
    private void insertWebsite(Long id, final Website website,
            final ArrayList<ContentProviderOperation> ops) {
        if (DataUtils.isEmpty(website.getUrl())) {
            return;
        }
        
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        
        builder.withValue(CommonDataKinds.Website.URL, website.getUrl());
        builder.withValue(CommonDataKinds.Website.TYPE, website.getType());
        
        if (website.getType() == CommonDataKinds.Website.TYPE_CUSTOM
                && !DataUtils.isEmpty(website.getLabel())) {
            builder.withValue(CommonDataKinds.Website.LABEL, website.getLabel());
        }
        
        ops.add(builder.build());
    }
    
    private void insertSipAddress(Long id, final SipAddress website,
            final ArrayList<ContentProviderOperation> ops) {
        if (DataUtils.isEmpty(website.getSipAddress())) {
            return;
        }
        
        Builder builder = ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI);
        
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
        
        // DATA1, DATA2 and DATA3 are the generic Data columns, used here for the SIP address, its
        // type and its label.
        builder.withValue("DATA2", website.getType());
        if (website.getType() == CommonDataKinds.SipAddress.TYPE_CUSTOM
                && !DataUtils.isEmpty(website.getLabel())) {
            builder.withValue("DATA3", website.getLabel());
        }
        builder.withValue("DATA1", website.getSipAddress());
        builder.withValue(CommonDataKinds.SipAddress.IS_PRIMARY, website.getIsPrimary());
        ops.add(builder.build());
        
    }
    
    /**
     * 填充邮政地址数据
     */
    private void fillPostalAddress(int formatType, ContentProviderOperation.Builder builder,
            PostalAddress address, long id) {
        // Unlike the other helpers, this one writes the label for the custom type even when the
        // label is empty or null.
        builder.withValue(Data.RAW_CONTACT_ID, id);
        builder.withValue(Data.MIMETYPE, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
        
        builder.withValue(CommonDataKinds.StructuredPostal.TYPE, address.getType());
        if (address.getType() == CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
            builder.withValue(CommonDataKinds.StructuredPostal.LABEL, address.getLabel());
        }
        
        // Street and street detail are joined with one space: "Main St" and "Apt 4" give "Main St
        // Apt 4". If only one is present, that one is used, and if neither is, the street column
        // gets null.
        String fullAddress;
        if (DataUtils.isEmpty(address.getStreet())) {
            fullAddress = DataUtils.isEmpty(address.getStreetDetail()) ? null : address.getStreetDetail();
        } else {
            fullAddress = DataUtils.isEmpty(address.getStreetDetail()) ? address.getStreet()
                    : address.getStreet() + " " + address.getStreetDetail();
        }
        builder.withValue(CommonDataKinds.StructuredPostal.POBOX, address.getPobox());
        builder.withValue(CommonDataKinds.StructuredPostal.STREET, fullAddress);
        builder.withValue(CommonDataKinds.StructuredPostal.CITY, address.getCity());
        builder.withValue(CommonDataKinds.StructuredPostal.REGION, address.getRegion());
        builder.withValue(CommonDataKinds.StructuredPostal.POSTCODE, address.getPostcode());
        builder.withValue(CommonDataKinds.StructuredPostal.COUNTRY, address.getCountry());
        // The formatted address comes from the model's formatAddress, called with the format type
        // the caller passed in.
        builder.withValue(CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, address.formatAddress(formatType));
        
        builder.withValue(CommonDataKinds.StructuredPostal.IS_PRIMARY, address.getIsPrimary());
    }
    
    public boolean applyAggregation(ContentResolver resolver) {
        boolean result = false;
        
        // Builds a selection such as "_id in (12,5,9)" for ids [12,5,9]. The trailing comma is
        // trimmed only when at least one id was appended.
        StringBuilder sb = new StringBuilder();
        sb.append("_id in (");
        for (Long id : rawContactIds) {
            sb.append(id.longValue());
            sb.append(',');
        }
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");
        
        // 修改聚合模式为默认模式
        ContentValues values = new ContentValues();
        // Returns the listed raw contacts to the provider's default aggregation mode before the
        // keep-together exceptions are written.
        values.put(ContactsContract.RawContacts.AGGREGATION_MODE,
                ContactsContract.RawContacts.AGGREGATION_MODE_DEFAULT);
        int updateCount = resolver.update(ContactsContract.RawContacts.CONTENT_URI,
                values, sb.toString(), null);
        // Succeeds only if exactly one row was updated per list entry. An id that no longer
        // exists, or one listed twice, makes the counts differ and the method returns false before
        // any exception is written.
        if (updateCount != rawContactIds.size()) {
            AppLog.error("ContactAccessorSdk5", "merge:Agg:changeMode fail");
            return false;
        }
        
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // 两两设置为保持组合
        for (int i = 0; i < rawContactIds.size(); i++) {
            for (int j = i + 1; j < rawContactIds.size(); j++) {
                long index1 = rawContactIds.get(i).longValue();
                long index2 = rawContactIds.get(j).longValue();
                
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
                
                builder.withValue(ContactsContract.AggregationExceptions.TYPE,
                        ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
                if (index1 < index2) {
                    builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, index1);
                    builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, index2);
                } else {
                    builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, index2);
                    builder.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, index1);
                }
                ops.add(builder.build());
            }
        }
        
        //删除非预选的属性数据
        // 昵称
        if (!DataUtils.isEmpty(nicknames) && (nicknames.size() > 1) && (primaryNickname != null)) {
            for (Nickname nickname : nicknames) {
                if (nickname.getId() != primaryNickname.getId()) {
                    Uri uri = ContactsContract.Data.CONTENT_URI;
                    Builder builder = ContentProviderOperation.newDelete(uri);
                    builder.withSelection("_id=" + nickname.getId(), null);
                    ops.add(builder.build());
                }
            }
        }
        // 备注
        if (!DataUtils.isEmpty(notes) && (notes.size() > 1) && (primaryNote != null)) {
            for (Note note : notes) {
                if (note.getId() != primaryNote.getId()) {
                    Uri uri = ContactsContract.Data.CONTENT_URI;
                    Builder builder = ContentProviderOperation.newDelete(uri);
                    builder.withSelection("_id=" + note.getId(), null);
                    ops.add(builder.build());
                }
            }
        }
        // 头像
        if (!DataUtils.isEmpty(photos) && (photos.size() > 1) && (primaryPhoto != null)) {
            for (Photo photo : photos) {
                if (photo.getId() != primaryPhoto.getId()) {
                    Uri uri = ContactsContract.Data.CONTENT_URI;
                    Builder builder = ContentProviderOperation.newDelete(uri);
                    builder.withSelection("_id=" + photo.getId(), null);
                    ops.add(builder.build());
                }
            }
        }

        // 工作信息
        if (!DataUtils.isEmpty(organizations) && (organizations.size() > 1) && (primaryOrganization != null)) {
            for (Organization org : organizations) {
                if (org.getId() != primaryOrganization.getId()) {
                    Uri uri = ContactsContract.Data.CONTENT_URI;
                    Builder builder = ContentProviderOperation.newDelete(uri);
                    builder.withSelection("_id=" + org.getId(), null);
                    ops.add(builder.build());
                }
            }
        }
        
        // The exceptions and deletes run in one batch. A RemoteException or
        // OperationApplicationException is logged and leaves the result false, while the
        // aggregation-mode change made above stays applied.
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            ops.clear();
            result = true;
        } catch (RemoteException e) {
            AppLog.error("ContactAccessorSdk5", "merge:Agg" + e.toString());
        } catch (OperationApplicationException e) {
            AppLog.error("ContactAccessorSdk5", "merge:Agg" + e.toString());
        }
        
        return result;
    }
    
}
