package com.sytaren.alerty.settings;

/**
 * A contact group; type "1" is the company group, "0" a user group.
 */
public class Group {
	private int id;
	private String name;
	/**
	 * Kept as text, so compare it with "1" or "0" as strings.
	 */
	private String type;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }

	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
}
