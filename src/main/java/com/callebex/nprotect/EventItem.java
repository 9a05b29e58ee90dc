package com.callebex.nprotect;

/**
 * One event-log record. EventActivity keeps two kinds: one with the display texts (name, content,
 * date) and one with the raw fields (type, item, timestamp) that are written back to the file.
 */
public final class EventItem {
	private String first;
	private String second;
	private String third;

	public EventItem(String first, String second, String third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public final String getFirst() {
		return this.first;
	}

	public final String getSecond() {
		return this.second;
	}

	public final String getThird() {
		return this.third;
	}

	public final String getEventName() {
		return this.first;
	}

	public final String getContent() {
		return this.second;
	}

	public final String getDate() {
		return this.third;
	}
}
