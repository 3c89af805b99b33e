package com.qihoo.flexcloud.core.contact.accessor;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VCardRulesTest {
	/**
	 * Name-order flags passed to formatName; the constant names say which order each selects.
	 */
	private static final int FAMILY_FIRST = 0xC0000008;
	private static final int GIVEN_FIRST = 0xC0000000;

	@Test
	public void splitValuesHonoursEscapes() {
		// vCard 2.1: only \\ \; \: \, are escapes, "\n" keeps its backslash
		assertEquals(Arrays.asList("a;b", "c\\nd"), VCardUtils.splitValues("a\\;b;c\\nd", false));
		// vCard 3.0: "\n" is a line break and any other escaped character stands for itself
		assertEquals(Arrays.asList("a;b", "c\nd", "x\\"), VCardUtils.splitValues("a\\;b;c\\nd;x\\", true));
	}

	@Test
	public void namesFollowTheOrderOfTheType() {
		// Family then given name, with no space between them.
		assertEquals("张三", VCardUtils.formatName(FAMILY_FIRST, "张", null, "三", null, null));
		// Prefix, given name, then family name, separated by spaces.
		assertEquals("Dr. John Smith", VCardUtils.formatName(GIVEN_FIRST, "Smith", null, "John", "Dr.", null));
	}
}
