/*
 * Plain holder for one address-book entry; the setters keep each value as given, null included.
 */
package com.peldevo.library.contactaccessors;

/**
 * One address-book entry: name, email and phone.
 */
public class ABContact
{
	private String name;
	private String email;
	private String phone;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}
}
