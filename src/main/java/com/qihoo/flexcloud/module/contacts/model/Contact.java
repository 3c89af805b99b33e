/*
 * Holds one contact's name parts, account details and ordered sets of detail items such as phones,
 * emails and addresses. A contact is filled either through setters or by passing parsed vCard
 * properties one at a time to applyProperty. That method routes each property by name to a private
 * add helper, which creates the matching LinkedHashSet on first use. toVCard writes the contact
 * back as vCard 2.1 text, using buildNField for the name line and each item's own toVCardString
 * for the details. Display and sort names are worked out on first request and cached in
 * displayName and formattedName, and the getters do not recompute them once they are set.
 */
package com.qihoo.flexcloud.module.contacts.model;

import android.telephony.PhoneNumberUtils;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.qihoo.flexcloud.core.contact.accessor.PhoneTypeResolver;
import com.qihoo.flexcloud.core.contact.accessor.VCardUtils;
import com.qihoo.flexcloud.core.util.DataUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class Contact extends BaseContact {
	private long dataId = 0;
	/**
	 * Holds the id most recently given to setRawId; every id passed there is also kept in rawIds.
	 */
	private long rawId;
	private String firstName = "";
	private String lastName = "";
	private String middleName = "";
	private String prefix = "";
	private String suffix = "";
	/**
	 * Null until set by a setter, an FN or NAME property, or toVCard, which overwrites it with the
	 * sort name; getFullName maps null and "" to "".
	 */
	private String fullName;
	/**
	 * Set only from a SORT-STRING property, and kept untrimmed until normalizeSortString runs.
	 */
	private String sortString;
	private String accountName = "";
	private String accountType = "";
	/**
	 * Kept as text; because the default is "0", toVCard writes an X-STARRED line unless this is
	 * set to null or "".
	 */
	private String starred = "0";

	/**
	 * Passed on to name formatting, postal address formatting and the Japan check for phone
	 * formatting.
	 */
	private int region;

	/**
	 * Cache filled by resolveDisplayName the first time getDisplayName finds it null.
	 */
	private String displayName;
	/**
	 * Cache for getSortName; once it is non-empty it is returned trimmed without being recomputed.
	 */
	private String formattedName;
	// instant messaging property names mapped to their protocol codes
	private static final Map<String, Integer> TYPE_CODES = new HashMap<String, Integer>();

	static {
		// Both spellings of Google Talk map to code 5, so either property name gives the same
		// protocol; applyProperty consults this map only after every other named property has
		// failed to match.
		TYPE_CODES.put("X-AIM", 0);
		TYPE_CODES.put("X-MSN", 1);
		TYPE_CODES.put("X-YAHOO", 2);
		TYPE_CODES.put("X-ICQ", 6);
		TYPE_CODES.put("X-QQ", 4);
		TYPE_CODES.put("X-JABBER", 7);
		TYPE_CODES.put("X-SKYPE-USERNAME", 3);
		TYPE_CODES.put("X-GOOGLE-TALK", 5);
		TYPE_CODES.put("X-GOOGLE TALK", 5);
	}

	/**
	 * Lets addOrganizationLines take the size switch safely when it is given null lines; the list
	 * is unmodifiable, so nothing may be added to it.
	 */
	private final static List<String> EMPTY_LIST = Collections
			.unmodifiableList(new ArrayList<String>(0));

	/**
	 * Each detail set stays null until the first item arrives through an add helper or a setter,
	 * so callers of the getters must handle null. Insertion order is kept, and toVCard writes
	 * items in that order; an item equal to one already present is not added again.
	 */
	private LinkedHashSet<Phone> phoneNumbers;
	private LinkedHashSet<Email> emails;
	private LinkedHashSet<PostalAddress> addresses;
	private LinkedHashSet<Organization> companies;
	private LinkedHashSet<InstantMessage> instantMessages;
	private LinkedHashSet<Photo> photos;
	private LinkedHashSet<ContactEvent> events;
	private LinkedHashSet<Nickname> nicknames;
	private LinkedHashSet<Note> notes;
	private LinkedHashSet<Website> websites;
	private LinkedHashSet<SipAddress> sips;

	private LinkedHashSet<GroupMembership> groups;

	/**
	 * Distinct raw ids in the order they were first added.
	 */
	private LinkedHashSet<Long> rawIds;
	private LinkedHashSet<Relation> relations;

	/**
	 * Leaves the account name and type as "" and uses a fixed region value.
	 */
	public Contact() {
		this.region = -1073741816;
	}

	/**
	 * A null account name or type given here is treated by toVCard as absent, so no line is
	 * written for it.
	 */
	public Contact(int region, String accountName, String accountType) {
		this.region = region;
		this.accountName = accountName;
		this.accountType = accountType;
	}

	public long getRawId() {
		return rawId;
	}

	/**
	 * Keeps rawIds in step, so rawIds gathers every id ever set here while rawId holds only the
	 * latest one.
	 */
	public void setRawId(long rawId) {
		this.rawId = rawId;
		addRawId(rawId);
	}

	public String getFullName() {
		return TextUtils.isEmpty(fullName) ? "" : fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	/**
	 * May return null.
	 */
	public String getSortString() {
		return sortString;
	}

	public String getFirstName() {
		return firstName == null ? "" : firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName == null ? "" : lastName;
	}

	public void setDataId(long dataId) {
		this.dataId = dataId;
	}

	public long getDataId() {
		return dataId;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getMiddleName() {
		return middleName == null ? "" : middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	/**
	 * Unlike the first, middle and last name getters, this returns null unchanged.
	 */
	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	/**
	 * Returns the set the contact holds rather than a copy, so changes made by the caller alter
	 * the contact; the same holds for every detail getter below.
	 */
	public LinkedHashSet<Phone> getPhoneNumbers() {
		return this.phoneNumbers;
	}

	public LinkedHashSet<GroupMembership> getGroups() {
		return groups;
	}

	public void setPhoneNumbers(LinkedHashSet<Phone> phoneNumbers) {
		this.phoneNumbers = phoneNumbers;
	}

	public void setGroups(LinkedHashSet<GroupMembership> groups) {
		this.groups = groups;
	}

	public LinkedHashSet<Email> getEmails() {
		return this.emails;
	}

	public void setEmails(LinkedHashSet<Email> emails) {
		this.emails = emails;
	}

	public LinkedHashSet<Organization> getCompanies() {
		return this.companies;
	}

	public void setCompanies(LinkedHashSet<Organization> companys) {
		this.companies = companys;
	}

	public LinkedHashSet<PostalAddress> getAddresses() {
		return this.addresses;
	}

	public void setAddresses(LinkedHashSet<PostalAddress> addresss) {
		this.addresses = addresss;
	}

	public LinkedHashSet<Website> getWebsites() {
		return this.websites;
	}

	public void setWebsites(LinkedHashSet<Website> website) {
		this.websites = website;
	}

	public LinkedHashSet<InstantMessage> getInstantMessages() {
		return this.instantMessages;
	}

	public void setInstantMessages(
			LinkedHashSet<InstantMessage> instantMessages) {
		this.instantMessages = instantMessages;
	}

	public LinkedHashSet<ContactEvent> getEvents() {
		return this.events;
	}

	public void setEvents(LinkedHashSet<ContactEvent> events) {
		this.events = events;
	}

	public LinkedHashSet<Note> getNotes() {
		return this.notes;
	}

	public void setNotes(LinkedHashSet<Note> notes) {
		this.notes = notes;
	}

	public LinkedHashSet<Photo> getPhotos() {
		return this.photos;
	}

	public void setPhotos(LinkedHashSet<Photo> photos) {
		this.photos = photos;
	}

	public LinkedHashSet<Nickname> getNicknames() {
		return this.nicknames;
	}

	public void setNicknames(LinkedHashSet<Nickname> nicknames) {
		this.nicknames = nicknames;
	}

	public LinkedHashSet<SipAddress> getSips() {
		return this.sips;
	}

	public void setSips(LinkedHashSet<SipAddress> sips) {
		this.sips = sips;
	}

	public LinkedHashSet<Relation> getRelations() {
		return this.relations;
	}

	public void setRelations(LinkedHashSet<Relation> relations) {
		this.relations = relations;
	}

	public int getRegion() {
		return this.region;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The result is computed only once; later name or detail changes show up only after
	 * setDisplayName or normalizeSortString.
	 */
	public String getDisplayName() {
		if (this.displayName == null) {
			resolveDisplayName();
		}
		return this.displayName;
	}

	public LinkedHashSet<Long> getRawIds() {
		return rawIds;
	}

	/**
	 * Creates the set on first use; an id already present is skipped, so its first position is
	 * kept.
	 */
	public void addRawId(long rawId) {
		if (rawIds == null) {
			rawIds = new LinkedHashSet<Long>();
		}

		if (!rawIds.contains(rawId)) {
			rawIds.add(rawId);
		}
	}

	public String getStarred() {
		return starred;
	}

	public void setStarred(String starred) {
		this.starred = starred;
	}

	@Override
	public String toString() {
		// Meant for logging; null sets print as "null" and the other sets print through their
		// items' toString.
		return "contactId:" + getContactId() + ", fullName:" + fullName + ", starred="
				+ starred + ", {account_name=" + accountName
				+ ", account_type=" + accountType + ", addresses=" + addresses
				+ ", companies=" + companies + ", emails=" + emails
				+ ", events=" + events + ", firstName=" + firstName
				+ ", rawId=" + getContactId() + ", nicknames=" + nicknames + ", ims="
				+ instantMessages + ", lastName=" + lastName + ", prefix="
				+ prefix + ", surfix=" + suffix + ", middleName=" + middleName
				+ ", notes=" + notes + ", phoneNumbers=" + phoneNumbers
				+ ", sips=" + sips + ", websites=" + websites + "}";
	}

	/**
	 * Writes one N line with its parts in the order last;first;middle;prefix;suffix, and empty
	 * parts still take their separator so positions stay fixed. If every part is ASCII the line is
	 * plain; otherwise each escaped part is quoted-printable encoded. In the plain branch an extra
	 * ';' follows the suffix. Example: last "Smith", first "Ann", the rest empty gives
	 * "N:Smith;Ann;;;;" followed by CRLF.
	 */
	public String buildNField() {
		StringBuilder sb = new StringBuilder();
		sb.append("N");
		// The choice is made for the whole line, so a single non-ASCII part causes all five parts
		// to be encoded.
		boolean all7bit = DataUtils.areAllAscii(new String[] { this.firstName })
				&& DataUtils.areAllAscii(new String[] { this.lastName })
				&& DataUtils.areAllAscii(new String[] { this.middleName })
				&& DataUtils.areAllAscii(new String[] { this.prefix })
				&& DataUtils.areAllAscii(new String[] { this.suffix });
		if (all7bit) {
			sb.append(":");
			if (!DataUtils.isEmptyOrNull(this.lastName)) {
				sb.append(DataItem.escape(this.lastName));
			}
			sb.append(";");
			if (!DataUtils.isEmptyOrNull(this.firstName)) {
				sb.append(DataItem.escape(this.firstName));
			}
			sb.append(";");
			if (!DataUtils.isEmptyOrNull(this.middleName)) {
				sb.append(DataItem.escape(this.middleName));
			}
			sb.append(";");
			if (!DataUtils.isEmptyOrNull(this.prefix)) {
				sb.append(DataItem.escape(this.prefix));
			}
			sb.append(";");
			if (!DataUtils.isEmptyOrNull(this.suffix)) {
				sb.append(DataItem.escape(this.suffix));
			}
			sb.append(";");
		} else {
			sb.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
			if (!DataUtils.isEmptyOrNull(this.lastName)) {
				sb.append(DataUtils.encodeString(DataItem.escape(this.lastName)));
			}
			sb.append(";");
			if (!DataUtils.isEmptyOrNull(this.firstName)) {
				sb.append(DataUtils.encodeString(DataItem.escape(this.firstName)));
			}
			sb.append(";");
			if (!DataUtils.isEmptyOrNull(this.middleName)) {
				sb.append(DataUtils.encodeString(DataItem.escape(this.middleName)));
			}
			sb.append(";");
			if (!DataUtils.isEmptyOrNull(this.prefix)) {
				sb.append(DataUtils.encodeString(DataItem.escape(this.prefix)));
			}
			sb.append(";");
			if (!DataUtils.isEmptyOrNull(this.suffix)) {
				sb.append(DataUtils.encodeString(DataItem.escape(this.suffix)));
			}
		}
		sb.append("\r\n");
		return sb.toString();
	}

	/**
	 * The comparison only goes one way. Each set that is non-null on this contact must equal the
	 * other contact's set, and a null set here matches anything. Starred matches when this value
	 * is empty or when both values are equal and non-empty. Names, account details and photos are
	 * not compared. Example: this contact has phones {A} and no emails, the other has {A} plus
	 * emails: the result is true, but with the two swapped it is false. Set equality depends on
	 * the item classes' equals, not on order.
	 */
	public boolean matchesContact(Contact otherContact) {
		boolean matches = (DataUtils.isEmptyOrNull(this.starred))
				|| ((!DataUtils.isEmptyOrNull(otherContact.starred)) && (this.starred
						.equals(otherContact.starred)));

		// Each check runs only while matches is still true, so the first mismatch decides the
		// result.
		if ((matches) && (this.nicknames != null)) {
			matches = (otherContact.nicknames != null)
					&& (this.nicknames.equals(otherContact.nicknames));
		}

		if ((matches) && (this.phoneNumbers != null)) {
			matches = (otherContact.phoneNumbers != null)
					&& (this.phoneNumbers.equals(otherContact.phoneNumbers));
		}

		if ((matches) && (this.emails != null)) {
			matches = (otherContact.emails != null)
					&& (this.emails.equals(otherContact.emails));
		}

		if ((matches) && (this.sips != null)) {
			matches = (otherContact.sips != null)
					&& (this.sips.equals(otherContact.sips));
		}

		if ((matches) && (this.companies != null)) {
			matches = (otherContact.companies != null)
					&& (this.companies.equals(otherContact.companies));
		}

		if ((matches) && (this.addresses != null)) {
			matches = (otherContact.addresses != null)
					&& (this.addresses.equals(otherContact.addresses));
		}

		if ((matches) && (this.websites != null)) {
			matches = (otherContact.websites != null)
					&& (this.websites.equals(otherContact.websites));
		}

		if ((matches) && (this.instantMessages != null)) {
			matches = (otherContact.instantMessages != null)
					&& (this.instantMessages
							.equals(otherContact.instantMessages));
		}

		if ((matches) && (this.events != null)) {
			matches = (otherContact.events != null)
					&& (this.events.equals(otherContact.events));
		}

		if ((matches) && (this.notes != null)) {
			matches = (otherContact.notes != null)
					&& (this.notes.equals(otherContact.notes));
		}

		if ((matches) && (this.groups != null)) {
			matches = (otherContact.groups != null)
					&& (this.groups.equals(otherContact.groups));
		}

		if ((matches) && (this.relations != null)) {
			matches = (otherContact.relations != null)
					&& (this.relations.equals(otherContact.relations));
		}
		return matches;
	}

	/**
	 * Serializes this contact as a vCard 2.1 entry; non-ASCII values are
	 * written quoted-printable.
	 * 
	 * @return the vCard text
	 */
	public String toVCard() {
		StringBuilder out = new StringBuilder();
		out.append("BEGIN:VCARD").append("\r\n");
		out.append("VERSION:2.1").append("\r\n");
		
		// Side effect: a non-empty sort name replaces fullName for good, which also changes
		// hashCode, equals and later display name resolution.
		String sortName = getSortName();
		if (!DataUtils.isEmptyOrNull(sortName))
			fullName = sortName;
		if (!DataUtils.isEmptyOrNull(fullName)) {
			out.append("FN");
			boolean all7bit = DataUtils.areAllAscii(new String[] { this.fullName });
			if (all7bit) {
				out.append(":").append(this.fullName);
			} else {
				out.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
				out.append(DataUtils.encodeString(this.fullName));
			}
			out.append("\r\n");
		}

		// Written as custom X- properties, which applyProperty reads back into accountName and
		// accountType.
		if (!DataUtils.isEmptyOrNull(this.accountName)) {
			out.append("X-ACCOUNT-NAME");
			boolean all7bit = DataUtils
					.areAllAscii(new String[] { this.accountName });
			if (all7bit) {
				out.append(":").append(this.accountName);
			} else {
				out.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
				out.append(DataUtils.encodeString(this.accountName));
			}
			out.append("\r\n");
		}

		if (!DataUtils.isEmptyOrNull(this.accountType)) {
			out.append("X-ACCOUNT-TYPE");
			boolean all7bit = DataUtils
					.areAllAscii(new String[] { this.accountType });
			if (all7bit) {
				out.append(":").append(this.accountType);
			} else {
				out.append(";CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:");
				out.append(DataUtils.encodeString(this.accountType));
			}
			out.append("\r\n");
		}

		// The N line is always written, even when every name part is empty, which gives "N:;;;;;".
		out.append(buildNField());

		if (!DataUtils.isEmptyOrNull(this.starred)) {
			out.append("X-STARRED");
			out.append(":");
			out.append(this.starred);
			out.append("\r\n");
		}

		// Details follow in a fixed order of kinds, each in set insertion order; photos, the sort
		// string and raw ids are not written.
		if (this.nicknames != null) {
			for (Nickname nick : this.nicknames) {
				out.append(nick.toVCardString());
			}
		}

		if (this.phoneNumbers != null) {
			for (Phone phone : this.phoneNumbers) {
				out.append(phone.toVCardString());
			}
		}

		if (this.emails != null) {
			for (Email email : this.emails) {
				out.append(email.toVCardString());
			}
		}

		if (this.sips != null) {
			for (SipAddress sip : this.sips) {
				out.append(sip.toVCardString());
			}
		}

		if (this.companies != null) {
			for (Organization company : this.companies) {
				out.append(company.toVCardString());
			}
		}

		if (this.addresses != null) {
			for (PostalAddress address : this.addresses) {
				out.append(address.toVCardString());
			}
		}

		if (this.websites != null) {
			for (Website website : this.websites) {
				out.append(website.toVCardString());
			}
		}

		if (this.instantMessages != null) {
			for (InstantMessage im : this.instantMessages) {
				out.append(im.toVCardString());
			}
		}

		if (this.events != null) {
			for (ContactEvent event : this.events) {
				out.append(event.toVCardString());
			}
		}

		if (this.notes != null) {
			for (Note note : this.notes) {
				out.append(note.toVCardString());
			}
		}

		if (this.groups != null) {
			for (GroupMembership group : this.groups) {
				out.append(group.toVCardString());
			}
		}
		if (this.relations != null) {
			for (Relation relation : this.relations) {
				out.append(relation.toVCardString());
			}
		}
		out.append("END:VCARD").append("\r\n");
		return out.toString();
	}

	@Override
	public int hashCode() {
		// Depends only on fullName, so every contact with an empty or null full name hashes to 0.
		return DataUtils.isEmptyOrNull(this.fullName) ? 0 : this.fullName
				.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		// Returns true only when this fullName is non-empty and equals the other's, ignoring case,
		// and then either both contacts have phones with at least one phone in common, or neither
		// has any. Example: "Ann" with {123} and "ANN" with {456, 123} gives true; "Ann" with no
		// phones against one that has phones gives false.
		if (!(obj instanceof Contact)) {
			return false;
		}
		Contact contact = (Contact) obj;

		if ((!DataUtils.isEmptyOrNull(this.fullName))
				&& (this.fullName.equalsIgnoreCase(contact.getFullName()))) {
			// When both have phones but none are shared, the loops finish and control reaches the
			// final return false.
			if (!DataUtils.isEmpty(this.phoneNumbers))
				if (!DataUtils.isEmpty(contact.phoneNumbers)) {
					for (Phone phone1 : this.phoneNumbers) {
						for (Phone phone2 : contact.phoneNumbers)
							if (phone1.equals(phone2))
								return true;
					}
				} else {
					return false;
				}
			else if ((DataUtils.isEmpty(this.phoneNumbers))
					&& (DataUtils.isEmpty(contact.phoneNumbers))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Recomputes displayName even if it was already cached, then trims sortString.
	 */
	public void normalizeSortString() {
		resolveDisplayName();
		if (this.sortString != null) {
			this.sortString = this.sortString.trim();
		}
	}

	/**
	 * A structured name wins over fullName: with last "Smith", first "Ann" and fullName "X", the
	 * formatted structured name is used. Formatting here uses the fixed region value, not
	 * this.region. If the result is "", nothing is cached and it is recomputed on the next call.
	 */
	public String getSortName() {
		if (!TextUtils.isEmpty(formattedName)) {
			return formattedName.trim();
		}

		// Only the last or first name counts here; a middle name, prefix or suffix alone falls
		// through to fullName.
		if (!DataUtils.isEmptyOrNull(getLastName())
				|| (!DataUtils.isEmptyOrNull(getFirstName()))) {
			formattedName = VCardUtils.formatName(-1073741816, getLastName(),
					getMiddleName(), getFirstName(), getPrefix(), getSuffix());
		} else {
			if (!TextUtils.isEmpty(fullName)) {
				formattedName = fullName;
			} else {
				formattedName = "";
			}
		}
		return formattedName.trim();
	}

	/**
	 * Priority order: fullName; then the structured name, formatted for this.region, when a last
	 * or first name exists; otherwise the first email address, else the first phone number, else
	 * the first address formatted for this.region, else the first company's display name. "First"
	 * means first in insertion order.
	 */
	private void resolveDisplayName() {
		if (!DataUtils.isEmptyOrNull(this.fullName)) {
			this.displayName = this.fullName;
		} else if ((DataUtils.isEmptyOrNull(getLastName()))
				&& (DataUtils.isEmptyOrNull(getFirstName()))) {
			// without a name, fall back to the first email, phone, address or company
			if (!DataUtils.isEmpty(getEmails())) {
				LinkedHashSet<Email> emails = getEmails();
				Iterator<Email> emailIt = emails.iterator();
				if ((emailIt != null) && (emailIt.hasNext())) {
					Email email = emailIt.next();
					this.displayName = email.getAddress();
				}
			} else if (!DataUtils.isEmpty(getPhoneNumbers())) {
				LinkedHashSet<Phone> phones = getPhoneNumbers();
				Iterator<Phone> phoneIt = phones.iterator();
				if ((phoneIt != null) && (phoneIt.hasNext())) {
					Phone phone = phoneIt.next();
					this.displayName = phone.getNumber();
				}
			} else if (!DataUtils.isEmpty(getAddresses())) {
				LinkedHashSet<PostalAddress> addresss = getAddresses();
				Iterator<PostalAddress> addressIt = addresss.iterator();
				if ((addressIt != null) && (addressIt.hasNext())) {
					PostalAddress address = addressIt.next();
					this.displayName = address.getFormattedAddress(this.region);
				}
			} else if (!DataUtils.isEmpty(getCompanies())) {
				LinkedHashSet<Organization> companys = getCompanies();
				Iterator<Organization> companyIt = companys.iterator();
				if ((companyIt != null) && (companyIt.hasNext())) {
					Organization company = companyIt.next();
					this.displayName = company.getDisplayName();
				}
			}
		} else {
			// Only a last or first name leads here, so a contact with just a middle name goes
			// through the detail fallbacks instead.
			this.displayName = VCardUtils.formatName(this.region,
					getLastName(), getMiddleName(), getFirstName(),
					getPrefix(), getSuffix());
		}

		// This makes displayName non-null, so getDisplayName never resolves again after its first
		// call.
		if (this.displayName == null)
			this.displayName = "";
	}

	/**
	 * Counts the middle name as well, unlike display name resolution, which looks only at first
	 * and last.
	 */
	public boolean hasStructuredName() {
		return (!TextUtils.isEmpty(this.firstName))
				|| (!TextUtils.isEmpty(this.lastName))
				|| (!TextUtils.isEmpty(this.middleName));
	}

	/**
	 * Applies one parsed property to this contact. The property name must be non-null because
	 * equals is called on it. val joins all values with ';' and is trimmed; unknown names are
	 * ignored without error. Where several TYPE values are checked in a loop, later ones overwrite
	 * earlier choices, and since TYPE values are kept in a HashSet, the order in which they are
	 * visited is not the order they were added.
	 */
	public void applyProperty(Property property) {
		String propertyName = property.name;
		Map<String, Collection<String>> propertyParameters = property.parameters;
		List<String> listValues = property.values;
		byte[] data = property.data;
		// A property with no values changes nothing, even a known one such as FN.
		if (listValues.size() == 0) {
			return;
		}
		String val = joinValues(listValues).trim();

		if (propertyName.equals("VERSION")) {
			return;
		}
		if (propertyName.equals("FN")) {
			this.fullName = val;
		} else if (propertyName.equals("X-ACCOUNT-NAME")) {
			this.accountName = val;
		} else if (propertyName.equals("X-ACCOUNT-TYPE")) {
			this.accountType = val;
		} else if (propertyName.equals("X-STARRED")) {
			this.starred = val;
		} else if (propertyName.equals("X-GROUP")) {
			this.addGroup(val);
		} else if ((propertyName.equals("NAME")) && (this.fullName == null)) {
			this.fullName = val;
		} else if (propertyName.equals("N")) {
			// Uses the raw list rather than val, so each part keeps its position and is not
			// trimmed.
			parseNameFields(listValues);
		} else if (propertyName.equals("SORT-STRING")) {
			this.sortString = val;
		} else if ((propertyName.equals("NICKNAME"))
				|| (propertyName.equals("X-EPOCSECONDNAME"))
				|| (propertyName.equals("X-NICKNAME"))) {
			addNickname(val);
		} else if (propertyName.equals("SOUND")) {
			// sound is ignored
		} else if (propertyName.equals("ADR")) {
			// The address is skipped only when every part is an empty string; a single non-empty
			// part is enough to keep it.
			boolean empty = true;
			Iterator<String> values = listValues.iterator();
			while (values.hasNext()) {
				String str = values.next();
				if (str.length() > 0) {
					empty = false;
					break;
				}
			}
			if (empty) {
				return;
			}
			// PREF marks the address primary; HOME gives type 1; WORK or COMPANY gives 2; PARCEL,
			// DOM and INTL are ignored; any other value gives type 0 with itself as label, losing
			// an "X-" prefix only if no type was chosen yet. A label set this way is kept even if
			// HOME or WORK is met later. With no type, 1 is used. Example: TYPE=X-CUSTOM alone
			// gives type 0 with label "CUSTOM".
			Collection<String> typeParameters = propertyParameters.get("TYPE");

			int type = -1;
			String label = null;
			boolean isPrimary = false;
			if (typeParameters != null) {
				for (String typeParameter : typeParameters) {
					String typeStringUpperCase = typeParameter.toUpperCase();
					if (typeStringUpperCase.equals("PREF")) {
						isPrimary = true;
					} else if (typeStringUpperCase.equals("HOME")) {
						type = 1;
					} else if ((typeStringUpperCase.equals("WORK"))
							|| (typeStringUpperCase.equalsIgnoreCase("COMPANY"))) {
						type = 2;
					} else if ((typeStringUpperCase.equals("PARCEL"))
							|| (typeStringUpperCase.equals("DOM"))
							|| (typeStringUpperCase.equals("INTL"))) {
						// ignore
					} else {
						if ((typeStringUpperCase.startsWith("X-"))
								&& (type < 0)) {
							typeStringUpperCase = typeStringUpperCase
									.substring(2);
						}
						type = 0;
						label = typeStringUpperCase;
					}
				}
			}
			// Address parts come from the raw list, not the joined val.
			addAddress(type >= 0 ? type : 1, listValues, label, isPrimary);
		} else if (propertyName.equals("EMAIL")) {
			// Same pattern as ADR, except that CELL gives 4 and the default when no type is found
			// is 3.
			Collection<String> typeParameters = propertyParameters.get("TYPE");
			int type = -1;
			String label = null;
			boolean isPrimary = false;
			if (typeParameters != null) {
				for (String typeParameter : typeParameters) {
					String typeStringUpperCase = typeParameter.toUpperCase();
					if (typeStringUpperCase.equals("PREF")) {
						isPrimary = true;
					} else if (typeStringUpperCase.equals("HOME")) {
						type = 1;
					} else if (typeStringUpperCase.equals("WORK")) {
						type = 2;
					} else if (typeStringUpperCase.equals("CELL")) {
						type = 4;
					} else {
						if ((typeStringUpperCase.startsWith("X-"))
								&& (type < 0)) {
							typeStringUpperCase = typeStringUpperCase
									.substring(2);
						}
						type = 0;
						label = typeStringUpperCase;
					}
				}
			}

			addEmail(type < 0 ? 3 : type, val, label, isPrimary);
		} else if (propertyName.equals("X-EVENT")) {
			// ANNIVERSARY gives 1 and BIRTHDAY gives 3, and both leave label as it was, because
			// the assignment copies label back into itself. Any other value gives type 0 with that
			// value as label. With no usable type the default is 2. Example: TYPE=X-GRADUATION
			// gives type 0 with label "GRADUATION".
			Collection<String> typeParameters = propertyParameters.get("TYPE");

			int type = -1;
			String label = null;
			if (typeParameters != null) {
				for (String typeParameter : typeParameters) {
					String typeStringUpperCase = typeParameter
							.toUpperCase();
					if (typeStringUpperCase.equals("ANNIVERSARY")) {
						type = 1;
						typeStringUpperCase = label;
					} else if (typeStringUpperCase.equals("BIRTHDAY")) {
						type = 3;
						typeStringUpperCase = label;
					} else {
						if ((typeStringUpperCase.startsWith("X-"))
								&& (type < 0)) {
							typeStringUpperCase = typeStringUpperCase
									.substring(2);
						}
						type = 0;
					}
					label = typeStringUpperCase;
				}
			} else {
				label = null;
			}

			addEvent(type >= 0 ? type : 2, val, label);
		} else if (propertyName.equals("BDAY")) {
			// These use the same fixed types that X-EVENT gives BIRTHDAY (3) and ANNIVERSARY (1),
			// with no label.
			addEvent(3, val, null);
		} else if (propertyName.equals("X-ANNIVERSARY")) {
			addEvent(1, val, null);
		} else if (propertyName.equals("X-SIP")) {
			// Same as EMAIL but without CELL; the default type is 3.
			Collection<String> typeParameters = propertyParameters.get("TYPE");

			int type = -1;
			String label = null;
			boolean isPrimary = false;
			if (typeParameters != null) {
				for (String typeParameter : typeParameters) {
					String typeStringUpperCase = typeParameter.toUpperCase();
					if (typeStringUpperCase.equals("PREF")) {
						isPrimary = true;
					} else if (typeStringUpperCase.equals("HOME")) {
						type = 1;
					} else if (typeStringUpperCase.equals("WORK")) {
						type = 2;
					} else {
						if ((typeStringUpperCase.startsWith("X-"))
								&& (type < 0))
							typeStringUpperCase = typeStringUpperCase
									.substring(2);
						type = 0;
						label = typeStringUpperCase;
					}
				}
			}

			addSip(type < 0 ? 3 : type, val, label, isPrimary);
		} else if (propertyName.equals("ORG")) {
			// PREF is compared here without uppercasing, unlike the other branches.
			Collection<String> typeParameters = propertyParameters.get("TYPE");
			boolean isPrimary = false;
			if (typeParameters != null) {
				for (String typeParameter : typeParameters) {
					if (typeParameter.equals("PREF")) {
						isPrimary = true;
					}
				}
			}

			addOrganizationLines(1, listValues, isPrimary);
		} else if (propertyName.equals("TITLE")) {
			// Fills the first organization that has no title yet, so ORG and TITLE pair up into
			// one organization whichever comes first.
			addTitle(val);
		} else if (propertyName.equals("PHOTO")) {
			// Stores the joined text value as is; an empty value adds no photo.
			if (!TextUtils.isEmpty(val)) {
				addPhoto(val);
			}
		} else if (propertyName.equals("TEL")) {
			// VCardUtils.resolveType decides: an Integer result becomes the type, and any other
			// result becomes the label with type 0. PREF must appear exactly in uppercase to mark
			// the number primary.
			String phoneNumber = val;
			Collection<String> typeParameters = propertyParameters.get("TYPE");
			boolean isPrimary = false;

			String label = null;
			int type = 0;
			Object typeValue = VCardUtils.resolveType(typeParameters, val);
			if ((typeValue instanceof Integer)) {
				type = ((Integer) typeValue).intValue();
			} else {
				label = typeValue.toString();
			}
			if ((typeParameters != null) && (typeParameters.contains("PREF"))) {
				isPrimary = true;
			}

			addPhoneNumber(type, phoneNumber, label, isPrimary);
		} else if (propertyName.equals("X-SKYPE-PSTNNUMBER")) {
			Collection<String> typeParameters = propertyParameters.get("TYPE");
			boolean isPrimary = (typeParameters != null)
					&& (typeParameters.contains("PREF"));
			addPhoneNumber(7, val, null, isPrimary);
		} else if (TYPE_CODES.containsKey(propertyName)) {
			int protocol = TYPE_CODES.get(propertyName).intValue();

			Collection<String> typeParameters = propertyParameters.get("TYPE");

			int type = -1;
			String label = null;
			boolean isPrimary = false;
			if (typeParameters != null) {
				for (String typeParameter : typeParameters) {
					String typeStringUpperCase = typeParameter.toUpperCase();
					if (typeStringUpperCase.equals("PREF")) {
						isPrimary = true;
						typeStringUpperCase = label;
					} else if (type < 0) {
						if (typeStringUpperCase.equalsIgnoreCase("HOME")) {
							type = 1;
							typeStringUpperCase = label;
						} else if (typeStringUpperCase.equalsIgnoreCase("WORK")) {
							type = 2;
							typeStringUpperCase = label;
						} else {
							if (typeStringUpperCase.startsWith("X-")) {
								typeStringUpperCase = typeStringUpperCase
										.substring(2);
							}
							type = 0;
						}
					} else {
						typeStringUpperCase = label;
					}
					label = typeStringUpperCase;
				}
			}
			addInstantMessage(protocol, null, type >= 0 ? type : 1, label, val,
					isPrimary);
		} else if (propertyName.equals("X-SNS")) {
			Collection<String> typeParameters = propertyParameters.get("TYPE");
			String label = null;
			int type = -1;
			String protocolType = null;
			boolean isPrimary = false;
			int protocol = 0;
			if (typeParameters != null) {
				for (String typeParameter : typeParameters) {
					String typeStringUpperCase = typeParameter.toUpperCase();
					if (typeStringUpperCase.equals("PREF")) {
						isPrimary = true;
					} else if (typeStringUpperCase.equalsIgnoreCase("HOME")) {
						type = 1;
					} else if (typeStringUpperCase.equalsIgnoreCase("WORK")) {
						type = 2;
					} else if (typeStringUpperCase.startsWith("X-")) {
						if (type < 0) {
							label = typeStringUpperCase.substring(2);
							type = 0;
						}
					} else if (typeStringUpperCase.equals("AIM")) {
						protocol = 0;
					} else if (typeStringUpperCase.equals("MSN")) {
						protocol = 1;
					} else if (typeStringUpperCase.equals("YAHOO")) {
						protocol = 2;
					} else if (typeStringUpperCase.equals("SKYPE")) {
						protocol = 3;
					} else if (typeStringUpperCase.equals("QQ")) {
						protocol = 4;
					} else if (typeStringUpperCase.equals("GOOGLE_TALK")) {
						protocol = 5;
					} else if (typeStringUpperCase.equals("ICQ")) {
						protocol = 6;
					} else if (typeStringUpperCase.equals("JABBER")) {
						protocol = 7;
					} else if (typeStringUpperCase.equals("NETMEETING")) {
						protocol = 7;
					} else {
						protocolType = typeStringUpperCase;
						protocol = -1;
					}
				}
			} else {
				label = null;
			}

			addInstantMessage(protocol, protocolType, type >= 0 ? type : 1,
					label, val, isPrimary);
		} else if (propertyName.equals("NOTE")) {
			addNote(val);
		} else if (propertyName.equals("URL")) {
			// HOMEPAGE 1, BLOG 2, PROFILE 3, HOME 4, WORK 5 and FTP 6 leave the label unchanged;
			// any other value gives 0 and becomes the label, minus "X-" if no type was set yet.
			// The default is 1.
			Collection<String> typeParameters = propertyParameters.get("TYPE");
			String label = null;
			int type = -1;
			if (typeParameters != null) {
				for (String typeParameter : typeParameters) {
					String typeStringUpperCase = typeParameter.toUpperCase();

					if (typeStringUpperCase.equals("HOMEPAGE")) {
						type = 1;
						typeStringUpperCase = label;
					} else if (typeStringUpperCase.equals("BLOG")) {
						type = 2;
						typeStringUpperCase = label;
					} else if (typeStringUpperCase.equals("PROFILE")) {
						type = 3;
						typeStringUpperCase = label;
					} else if (typeStringUpperCase.equals("HOME")) {
						type = 4;
						typeStringUpperCase = label;
					} else if (typeStringUpperCase.equals("WORK")) {
						type = 5;
						typeStringUpperCase = label;
					} else if (typeStringUpperCase.equals("FTP")) {
						type = 6;
						typeStringUpperCase = label;
					} else {
						if ((typeStringUpperCase.startsWith("X-"))
								&& (type < 0)) {
							typeStringUpperCase = typeStringUpperCase
									.substring(2);
						}
						type = 0;
					}
					label = typeStringUpperCase;
				}
			}

			addWebsite(type >= 0 ? type : 1, val, label);
		} else if (propertyName.equals("X-RELATION")) {
			// Follows the TEL pattern, using VCardUtils.resolveRelation: an Integer result is the
			// type, and anything else is the label with type 0.
			Collection<String> typeParameters = propertyParameters.get("TYPE");

			int type = 0;
			String label = null;
			Object typeValue = VCardUtils.resolveRelation(typeParameters, val);
			if ((typeValue instanceof Integer)) {
				type = ((Integer) typeValue).intValue();
			} else {
				label = typeValue.toString();
			}
			addRelation(type, val, label);
		}
	}

	/**
	 * Joins with ';' between items; the index check stops a trailing separator. Example:
	 * ["a","b","c"] gives "a;b;c", a single item is returned unchanged, and an empty list gives
	 * "".
	 */
	private String joinValues(List<String> listValues) {
		String value;
		int listSize = listValues.size();
		if (listSize > 1) {
			StringBuilder sb = new StringBuilder();
			int i = 0;
			Iterator<String> vals = listValues.iterator();
			do {
				if (!vals.hasNext()) {
					break;
				}
				String val = vals.next();
				sb.append(val);
				if (i < listSize - 1) {
					sb.append(";");
				}
				i++;
			} while (true);

			return sb.toString();
		}

		if (listSize == 1) {
			value = listValues.get(0);
		} else {
			value = "";
		}
		return value;
	}

	// N components: last;first;middle;prefix;suffix
	private void parseNameFields(List<String> values) {
		if (values == null)
			return;
		int size = values.size();
		if (size < 1) {
			return;
		}
		// The cases fall through on purpose: five or more values set the suffix, prefix, middle
		// and first names, values past the fifth are ignored, and a single value reaches default.
		// Parts not present keep their earlier values. Example: ["Smith","Ann"] sets first "Ann"
		// and then last "Smith", leaving middle, prefix and suffix unchanged.
		switch (size > 5 ? 5 : size) {
		case 5:
			setSuffix(values.get(4));
		case 4:
			setPrefix(values.get(3));
		case 3:
			setMiddleName(values.get(2));
		case 2:
			setFirstName(values.get(1));
			break;
		default:
			break;
		}
		// The last name is set whenever the list is non-empty.
		setLastName(values.get(0));
	}

	/**
	 * Like the other add helpers, this creates the set on first use, then adds a new item, which
	 * is dropped if an equal item is already present.
	 */
	private void addNickname(String nickname) {
		if (getNicknames() == null) {
			setNicknames(new LinkedHashSet<Nickname>());
		}

		Nickname nick = new Nickname();
		nick.setName(nickname);
		getNicknames().add(nick);
	}

	private void addEmail(int type, String v, String label, boolean isPrimary) {
		if (getEmails() == null) {
			setEmails(new LinkedHashSet<Email>());
		}

		Email email = new Email();
		email.setType(type);
		email.setAddress(v);
		email.setLabel(label);
		email.setPrimary(isPrimary ? 1 : 0);
		getEmails().add(email);
	}

	private void addEvent(int type, String v, String label) {
		if (getEvents() == null) {
			setEvents(new LinkedHashSet<ContactEvent>());
		}

		ContactEvent event = new ContactEvent();
		event.setType(type);
		event.setDate(v);
		event.setLabel(label);
		getEvents().add(event);
	}

	private void addRelation(int type, String v, String label) {
		if (getRelations() == null) {
			setRelations(new LinkedHashSet<Relation>());
		}
		Relation relation = new Relation();
		relation.setLabel(label);
		relation.setType(type);
		relation.setName(v);
		getRelations().add(relation);
	}

	private void addSip(int type, String v, String label, boolean isPrimary) {
		if (getSips() == null) {
			setSips(new LinkedHashSet<SipAddress>());
		}

		SipAddress sip = new SipAddress();
		sip.setType(type);
		sip.setAddress(v);
		sip.setLabel(label);
		sip.setPrimary(isPrimary ? 1 : 0);

		getSips().add(sip);
	}

	/**
	 * Parts map in order to PO box, extended address, street, city, region, postal code and
	 * country; missing trailing parts stay unset and parts past the seventh are ignored.
	 */
	private void addAddress(int type, List<String> values, String label,
			boolean isPrimary) {
		if (getAddresses() == null) {
			setAddresses(new LinkedHashSet<PostalAddress>());
		}

		PostalAddress address = new PostalAddress();
		address.setType(type);
		address.setLabel(label);
		address.setPrimary(isPrimary ? 1 : 0);

		if (values.size() > 0)
			address.setPobox(values.get(0));
		if (values.size() > 1)
			address.setExtendedAddress(values.get(1));
		if (values.size() > 2)
			address.setStreet(values.get(2));
		if (values.size() > 3)
			address.setCity(values.get(3));
		if (values.size() > 4)
			address.setRegion(values.get(4));
		if (values.size() > 5)
			address.setPostalCode(values.get(5));
		if (values.size() > 6) {
			address.setCountry(values.get(6));
		}

		getAddresses().add(address);
	}

	private void addOrganization(int type, String company, String depatment,
			String job, boolean isPrimary) {
		if (getCompanies() == null) {
			setCompanies(new LinkedHashSet<Organization>());
		}

		Organization organization = new Organization();
		organization.setType(type);
		organization.setCompany(company);
		organization.setDepartment(depatment);
		organization.setTitle(job);
		organization.setPrimary(isPrimary ? 1 : 0);
		getCompanies().add(organization);
	}

	/**
	 * The first line becomes the company and the rest are joined with spaces into the department.
	 * Example: ["Acme","Sales","East"] gives "Acme" and "Sales East"; zero lines give "" and a
	 * null department.
	 */
	private void addOrganizationLines(int type, List<String> orgLines,
			boolean isPrimary) {
		if (orgLines == null) {
			orgLines = EMPTY_LIST;
		}
		String orgName = null;
		String depatment = null;
		int nLines = orgLines.size();
		switch (nLines) {
		case 0:
			orgName = "";
			break;
		case 1:
			orgName = orgLines.get(0);
			break;
		default:
			orgName = orgLines.get(0);
			StringBuilder department = new StringBuilder();
			for (int i = 1; i < nLines; i++) {
				if (i > 1) {
					department.append(' ');
				}
				department.append(orgLines.get(i));
			}
			depatment = department.toString();
		}

		// Fills the first organization whose company is null, such as one made by an earlier
		// TITLE, instead of adding a second one.
		if (getCompanies() != null) {
			Iterator<Organization> companyIt = getCompanies().iterator();

			Organization company = null;
			while (companyIt.hasNext()) {
				company = companyIt.next();
				if (company.getCompany() == null) {
					company.setCompany(orgName);
					company.setDepartment(depatment);
					company.setPrimary(isPrimary ? 1 : 0);
					return;
				}
			}
		}

		addOrganization(type, orgName, depatment, null, isPrimary);
	}

	/**
	 * Mirrors addOrganizationLines: a waiting organization without a title takes this title;
	 * otherwise a new organization of type 1 holds only the title.
	 */
	private void addTitle(String title) {
		if (getCompanies() != null) {
			Iterator<Organization> companyIt = getCompanies().iterator();

			Organization company = null;
			while (companyIt.hasNext()) {
				company = companyIt.next();
				if (company.getTitle() == null) {
					company.setTitle(title);
					return;
				}
			}
		}

		addOrganization(1, null, null, title, false);
	}

	private void addPhoto(String photo) {
		if (getPhotos() == null) {
			setPhotos(new LinkedHashSet<Photo>());
		}
		Photo p = new Photo();
		p.setData(photo);
		// Photos built from vCard text always start with photo id 0.
		p.setPhotoId(0L);
		getPhotos().add(p);
	}

	/**
	 * For every type except 6, only digits and a '+' at the very start of the trimmed text are
	 * kept, and formatNumber then rewrites the builder in place, using formatting type 2 for a
	 * Japan region and 1 otherwise. Example: "+1 (650) 555-0100" is reduced to "+16505550100"
	 * before formatting. Type 6 numbers are stored trimmed and otherwise unchanged.
	 */
	private void addPhoneNumber(int type, String v, String label,
			boolean isPrimary) {
		if (getPhoneNumbers() == null)
			setPhoneNumbers(new LinkedHashSet<Phone>());
		SpannableStringBuilder diverString = new SpannableStringBuilder();
		String number = v.trim();
		if (type != 6) {
			// keep digits and a leading '+', then format for the region
			for (int i = 0; i < number.length(); i++) {
				char character = number.charAt(i);
				if (('0' <= character && character <= '9')
						|| (i == 0 && character == '+')) {
					diverString.append(character);
				}
			}

			PhoneNumberUtils.formatNumber(diverString,
					PhoneTypeResolver.isJapanRegion(this.region) ? 2 : 1);
			number = diverString.toString();
		}
		Phone phone = new Phone();
		phone.setType(type);
		phone.setNumber(number);
		phone.setLabel(label);
		phone.setPrimary(isPrimary ? 1 : 0);
		getPhoneNumbers().add(phone);
	}

	private void addInstantMessage(int protocol, String protocolType, int type,
			String label, String v, boolean isPrimary) {
		if(getInstantMessages() == null)setInstantMessages(new LinkedHashSet<InstantMessage>());
		InstantMessage im = new InstantMessage();
		// The protocol is stored as decimal text, so the custom-protocol code -1 becomes "-1".
		im.setProtocol(String.valueOf(protocol));
		im.setCustomProtocol(protocolType);
		im.setType(type);
		im.setLabel(label);
		im.setHandle(v);
		im.setPrimary(isPrimary ? 1 : 0);
		getInstantMessages().add(im);
	}

	private void addNote(String note) {
		if (getNotes() == null) {
			setNotes(new LinkedHashSet<Note>());
		}

		Note n = new Note();
		n.setNote(note);

		getNotes().add(n);
	}

	/**
	 * Each X-GROUP property adds a membership by group name only.
	 */
	private void addGroup(String groupName) {
		if (getGroups() == null) {
			setGroups(new LinkedHashSet<GroupMembership>());
		}

		GroupMembership g = new GroupMembership();
		g.setGroupName(groupName);
		getGroups().add(g);
	}

	private void addWebsite(int type, String v, String label) {
		if (getWebsites() == null) {
			setWebsites(new LinkedHashSet<Website>());
		}

		Website w = new Website();
		w.setType(type);
		w.setUrl(v);
		w.setLabel(label);
		getWebsites().add(w);
	}

	/**
	 * Re-adds each organization to a new set in the same order, so hashes are worked out from
	 * current field values, and any items that now compare equal under Organization's equals and
	 * hashCode keep only the first. A null or empty set is left alone.
	 */
	public void normalizeRelations() {
		if (!DataUtils.isEmpty(getCompanies())) {
			LinkedHashSet<Organization> list = new LinkedHashSet<Organization>();
			for (Organization organization : getCompanies()) {
				list.add(organization);
			}
			setCompanies(list);
		}
	}

	/**
	 * A mutable holder for one parsed vCard line, filled by a parser and read directly by
	 * applyProperty; clear makes it reusable.
	 */
	public static class Property {
		private String name;
		/**
		 * Maps a parameter name to its values; lookups are case-sensitive, and applyProperty asks
		 * only for "TYPE".
		 */
		private Map<String, Collection<String>> parameters = new HashMap<String, Collection<String>>();

		private List<String> values = new ArrayList<String>();

		private byte[] data;

		public void setName(String name) {
			this.name = name;
		}

		/**
		 * TYPE values go into a HashSet, so duplicates collapse and insertion order is lost; other
		 * parameters keep duplicates and order in an ArrayList.
		 */
		public void addParameter(String paramName, String paramValue) {
			Collection<String> collection;
			if (!this.parameters.containsKey(paramName)) {
				if (paramName.equals("TYPE")) {
					collection = new HashSet<String>();
				} else {
					collection = new ArrayList<String>();
				}
				this.parameters.put(paramName, collection);
			} else {
				collection = this.parameters.get(paramName);
			}
			collection.add(paramValue);
		}

		public void addValue(String value) {
			this.values.add(value);
		}

		public void setData(byte[] data) {
			this.data = data;
		}

		/**
		 * Returns null for a parameter never added, and otherwise the stored collection itself.
		 */
		public final Collection<String> getParameter(String paramName) {
			return this.parameters.get(paramName);
		}

		/**
		 * Empties the existing map and list in place rather than replacing them, so anything still
		 * holding them will see them empty.
		 */
		public void clear() {
			this.name = null;
			this.parameters.clear();
			this.values.clear();
			this.data = null;
		}
	}

}
