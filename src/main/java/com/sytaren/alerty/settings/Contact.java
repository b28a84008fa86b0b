/*
 * Holds one contact's stored data with plain getters and setters; the online flag is an int that
 * isOnline and onlineStatus read in two different ways.
 */
package com.sytaren.alerty.settings;

/**
 * One alert contact (or ICE contact) as stored by DatabaseManager and sent by the sync.
 */
public class Contact {
	public enum OnlineStatus { online, offline, unknown }

	/**
	 * Starts at -1 until setId is called.
	 */
	private int id = -1;
	private String name;
	private String phone;
	private int type;
	private int status;
	private int position;
	private int online;
	private int lastPosition;
	private String relation;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getPhone() { return phone; }
	public void setPhone(String phone) { this.phone = phone; }

	public int getType() { return type; }
	public void setType(int type) { this.type = type; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	public int getPosition() { return position; }
	public void setPosition(int position) { this.position = position; }

	public String getRelation() { return relation; }
	public void setRelation(String relation) { this.relation = relation; }

	/**
	 * 1 = online, 0 = offline, anything else unknown (the sync sends a byte).
	 */
	public void setOnline(int online) { this.online = online; }
	/**
	 * Only 1 counts as online here, so an unknown value reads as not online, while onlineStatus
	 * keeps unknown separate.
	 */
	public boolean isOnline() { return online == 1; }

	public OnlineStatus onlineStatus() {
		switch (online) {
		case 1: return OnlineStatus.online;
		case 0: return OnlineStatus.offline;
		default: return OnlineStatus.unknown;
		}
	}

	public void setLastPosition(int lastPosition) { this.lastPosition = lastPosition; }
	/**
	 * Any non-zero value means a last position exists; the number itself is never read.
	 */
	public boolean hasLastPosition() { return lastPosition != 0; }
}
