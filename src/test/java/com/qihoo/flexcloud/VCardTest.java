package com.qihoo.flexcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qihoo.flexcloud.module.contacts.ContactCard;
import com.qihoo.flexcloud.module.contacts.model.Contact;
import com.qihoo.flexcloud.module.contacts.model.Note;
import com.qihoo.flexcloud.module.contacts.model.Organization;
import com.qihoo.flexcloud.module.contacts.model.Phone;
import com.qihoo.flexcloud.module.contacts.model.PostalAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashSet;

/** The vCard text a contact travels as: escaping, quoted-printable and types survive a round trip. */
@RunWith(RobolectricTestRunner.class)
public class VCardTest {

	@Test
	public void escapedAndNonAsciiValuesRoundTrip() {
		Contact contact = new Contact();
		contact.setFirstName("张");
		contact.setLastName("O;Neil");
		Phone phone = new Phone();
		phone.setType(3);
		phone.setNumber("13800000001");
		contact.setPhoneNumbers(new LinkedHashSet<Phone>(java.util.Collections.singleton(phone)));
		Note note = new Note();
		note.setNote("line one\nline; two\\end");
		contact.setNotes(new LinkedHashSet<Note>(java.util.Collections.singleton(note)));
		PostalAddress address = new PostalAddress();
		address.setType(2);
		address.setStreet("1 Main St");
		address.setCity("北京");
		contact.setAddresses(new LinkedHashSet<PostalAddress>(java.util.Collections.singleton(address)));
		Organization org = new Organization();
		org.setCompany("Acme");
		org.setTitle("Boss");
		contact.setCompanies(new LinkedHashSet<Organization>(java.util.Collections.singleton(org)));

		String text = contact.toVCard();
		assertTrue(text, text.contains("ENCODING=QUOTED-PRINTABLE"));
		ContactCard card = new ContactCard();
		card.setVCard(text);
		Contact back = card.getVCard();

		assertEquals("O;Neil", back.getLastName());
		assertEquals("张", back.getFirstName());
		assertEquals("line one\nline; two\\end", back.getNotes().iterator().next().getNote());
		Phone p = back.getPhoneNumbers().iterator().next();
		assertEquals(3, p.getType());
		PostalAddress a = back.getAddresses().iterator().next();
		assertEquals(2, a.getType());
		assertEquals("北京", a.getCity());
		assertEquals("1 Main St", a.getStreet());
		Organization o = back.getCompanies().iterator().next();
		assertEquals("Acme", o.getCompany());
		assertEquals("Boss", o.getTitle());
	}
}
