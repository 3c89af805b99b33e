package com.qihoo.flexcloud.module.contacts;

import com.qihoo.flexcloud.core.contact.accessor.VCardUtils;
import com.qihoo.flexcloud.module.contacts.model.Contact;
import com.qihoo.flexcloud.module.contacts.model.GroupMembership;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * A contact as the sync moves it: device id, local relation row, server rid, pending operation and
 * the contact itself, which travels as vCard 2.1 text.
 */
public class ContactCard {
	public long contactId;
	public long localId;
	/**
	 * "0" until the server assigns a rid.
	 */
	public String rid = "0";
	public String name;
	public String initial;
	public int changeType;
	private Contact contact = new Contact();

	public Contact getContact() {
		return contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	/** The contact, whose display name the list sorts by. */
	public Contact getName() {
		return contact;
	}

	public Contact getVCard() {
		return contact;
	}

	/**
	 * Parses vCard text into a new contact: folded lines are joined, quoted-printable values
	 * decoded, and each property with its TYPE parameters and ';'-separated values handed to
	 * Contact.applyProperty.
	 */
	public void setVCard(String vcard) {
		Contact parsed = new Contact();
		if (vcard != null) {
			// CRLF is normalised first so both joins match on "\n". "\n" plus a space or tab
			// unfolds lines. "=\n" soft breaks are removed from every line, so any line ending in
			// '=' joins the next one, whether it is encoded or not.
			String[] lines = vcard.replace("\r\n", "\n").replaceAll("\n[ \t]", "").replaceAll("=\n", "")
					.split("\n");
			// One Property is reused and cleared for each line, so applyProperty sees it only
			// until the next line.
			Contact.Property property = new Contact.Property();
			for (String line : lines) {
				int colon = line.indexOf(':');
				// Lines with no colon, or that start with one, are skipped.
				if (colon <= 0) {
					continue;
				}
				String[] head = line.substring(0, colon).split(";");
				String name = head[0].toUpperCase();
				if (name.equals("BEGIN") || name.equals("END")) {
					continue;
				}
				property.clear();
				property.setName(name);
				boolean qp = false;
				for (int i = 1; i < head.length; i++) {
					String param = head[i];
					int eq = param.indexOf('=');
					// A bare parameter counts as a TYPE: "TEL;CELL;HOME:123" gives TYPE CELL and
					// HOME.
					String key = eq < 0 ? "TYPE" : param.substring(0, eq).toUpperCase();
					String value = eq < 0 ? param : param.substring(eq + 1);
					if (key.equals("ENCODING")) {
						// Any encoding other than quoted-printable leaves the value as written.
						qp = value.equalsIgnoreCase("QUOTED-PRINTABLE");
					} else if (key.equals("TYPE")) {
						for (String type : value.split(",")) {
							property.addParameter("TYPE", type.toUpperCase());
						}
					} else {
						property.addParameter(key, value);
					}
				}
				String value = line.substring(colon + 1);
				if (qp) {
					value = decodeQuotedPrintable(value);
				}
				for (String part : VCardUtils.splitValues(value, true)) {
					property.addValue(part);
				}
				parsed.applyProperty(property);
			}
		}
		// The parsed contact keeps the id of the contact it replaces.
		parsed.setId(contact.getId());
		this.contact = parsed;
	}

	/** =XX escapes to bytes; any other character (also one that was not encoded) as its UTF-8. */
	private static String decodeQuotedPrintable(String value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			// An escape needs two characters after '='. For example, "=C3=A9" writes bytes C3 A9,
			// read back as UTF-8 "é".
			if (ch == '=' && i + 3 <= value.length()) {
				try {
					out.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (NumberFormatException e) {
					// not an escape: keep the '='
				}
			}
			// A surrogate pair is encoded together, so it becomes one 4-byte UTF-8 sequence.
			int end = Character.isHighSurrogate(ch) && i + 1 < value.length() ? i + 2 : i + 1;
			byte[] bytes = value.substring(i, end).getBytes(java.nio.charset.StandardCharsets.UTF_8);
			out.write(bytes, 0, bytes.length);
			i = end - 1;
		}
		try {
			return out.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch is not reached.
			return value;
		}
	}

	/**
	 * Group memberships that name a server group rid get that group's name.
	 */
	public void resolveGroups(HashMap<String, String> groupNamesByRid) {
		if (contact.getGroups() == null || groupNamesByRid == null) {
			return;
		}
		for (GroupMembership membership : contact.getGroups()) {
			// Memberships whose name is not a known rid keep their current name.
			String name = groupNamesByRid.get(membership.getGroupName());
			if (name != null) {
				membership.setGroupName(name);
				membership.setGroupTitle(name);
			}
		}
	}
}
