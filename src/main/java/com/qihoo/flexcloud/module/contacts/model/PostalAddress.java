/*
 * A structured postal address of seven parts. Paired setters and getters alias the same fields. It
 * offers a one-line form whose order depends on the region, and an ADR vCard line. All seven parts
 * together form the equality key.
 */
package com.qihoo.flexcloud.module.contacts.model;

import java.util.Objects;

/**
 * A postal address row (StructuredPostal: data4 street, data5 pobox, data6 neighborhood, data7 city,
 * data8 region, data9 postcode, data10 country); written as ADR
 * pobox;extended;street;city;region;postcode;country.
 */
public class PostalAddress extends DataItem {
	private String pobox;
	private String neighborhood;
	private String street;
	private String city;
	private String region;
	private String postcode;
	private String country;

	public String getPoBox() {
		return pobox;
	}

	public String getPobox() {
		return pobox;
	}

	public void setPoBox(String pobox) {
		this.pobox = pobox;
	}

	public void setPobox(String pobox) {
		this.pobox = pobox;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	/**
	 * Stores into neighborhood, which fills the extended-address slot of ADR.
	 */
	public void setExtendedAddress(String extended) {
		this.neighborhood = extended;
	}

	public String getStreet() {
		return street;
	}

	public String getStreetDetail() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public void setPostalCode(String postcode) {
		this.postcode = postcode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	/**
	 * The non-empty parts joined by spaces; Japanese-order regions start with the country, others
	 * with the street.
	 */
	public String getFormattedAddress(int nameRegion) {
		// The order depends on PhoneTypeResolver.isJapanRegion: a Japan-type region runs from
		// country down to P.O. box, and all others run from P.O. box up to country.
		String[] parts = com.qihoo.flexcloud.core.contact.accessor.PhoneTypeResolver.isJapanRegion(nameRegion)
				? new String[] { country, postcode, region, city, neighborhood, street, pobox }
				: new String[] { pobox, street, neighborhood, city, region, postcode, country };
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			// Null or blank parts are skipped and each kept part is trimmed, so spaces never
			// double. Example: street " 1 Main St " and city Springfield, with the rest null, give
			// "1 Main St Springfield" in the non-Japan order.
			if (part != null && part.trim().length() > 0) {
				if (sb.length() > 0) {
					sb.append(' ');
				}
				sb.append(part.trim());
			}
		}
		return sb.toString();
	}

	/**
	 * Alias of getFormattedAddress with the same region argument.
	 */
	public String formatAddress(int nameRegion) {
		return getFormattedAddress(nameRegion);
	}

	@Override
	Object key() {
		// Parts are joined with '|', so two addresses are the same row only when every one of the
		// seven parts matches.
		return Objects.toString(pobox) + "|" + neighborhood + "|" + street + "|" + city + "|" + region + "|"
				+ postcode + "|" + country;
	}

	public String toVCardString() {
		// Type 1 is HOME, 2 is WORK, 0 uses the custom label, and any other code writes no TYPE.
		// Values follow ADR order, and null parts become empty fields.
		String typeName = type == 1 ? "HOME" : type == 2 ? "WORK" : type == 0 ? customType(label) : null;
		return line("ADR", types(typeName, primary == 1 ? "PREF" : null), pobox, neighborhood, street, city, region,
				postcode, country);
	}
}
