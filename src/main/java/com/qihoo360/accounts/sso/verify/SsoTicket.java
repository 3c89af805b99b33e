/*
 * Holds an id, flags, version and name, plus a state bit marking the ticket active that only
 * fromName sets.
 */
package com.qihoo360.accounts.sso.verify;

public class SsoTicket {

	private final int id;

	private final int flags;

	private final int version;

	private final String name;

	private int state;

	public SsoTicket(int id,int flags, int version, String name) {

		this.id = id;

		state = 0;
		this.flags = flags;
		this.version = version;
		this.name = name;
	}

	public static SsoTicket fromName(String ticketName) {
		SsoTicket ticket = null;
		if (ticketName == null) {
			return null;
		}
		// The id is the name's hash, so it equals the id SignatureVerifier gives a package of that
		// name; flags are 0, so every flag test is false.
		ticket = new SsoTicket(ticketName.hashCode(), 0, 0, "");
		ticket.state |= 1;
		return ticket;
	}

	public int getId() {
		return id;
	}

	public int getFlags() {
		return flags;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	public boolean hasFlagOne() {
		return (flags & 1) != 0;
	}

	public boolean hasFlagTwo() {
		return (flags & 2) != 0;
	}

	public boolean hasFlagFour() {
		return (flags & 4) != 0;
	}

	public boolean hasFlagEight() {
		return (flags & 8) != 0;
	}

	public boolean isActive() {
		return (state & 1) != 0;
	}

	/**
	 * The same bit test as hasFlagOne, applied to a raw flags value.
	 */
	public static final boolean testFlagOne(int flags) {
		return (flags & 1) != 0;
	}
}
