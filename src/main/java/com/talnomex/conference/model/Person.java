/*
 * Holds one row of the people lists, or a header row. The long constructor fills the profile. The
 * short one makes a header with only id, name, type and isCategory, leaving the other fields null
 * or 0. Age, tags and the privacy flags come later through setters. Being Serializable, it can be
 * stored or passed whole.
 */
package com.talnomex.conference.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A speaker, delegate or attendee, or a section header row when isCategory is true. type holds
 * the backend's person_type: PersonTypeSpeaker, PersonTypeSpeakerFeatured, any other value for
 * attendees.
 */
public class Person implements Serializable {

	/**
	 * A fixed id keeps stored instances readable after the class changes.
	 */
	private static final long serialVersionUID = 3412883651027470215L;

	public static final int PersonTypeSpeaker = 2;
	public static final int PersonTypeSpeakerFeatured = 3;

	int id;
	String firstName;
	String lastName;
	String position;
	String company;
	String desc;
	int type;
	String email;
	String phone;
	/**
	 * An int flag with no getter, so only code in this package can read it.
	 */
	int isAvatarSet;
	int imageTimestamp;
	boolean isCategory;
	int age;
	/**
	 * Starts empty, so getTags never returns null unless setTags is given null. setTags keeps the
	 * given list itself, and that list must be serializable for the Person to serialize.
	 */
	List<String> tags = new ArrayList<String>();
	boolean emailPublic;
	boolean phonePublic;
	/**
	 * Has a setter only, so no getter reads it back outside this package.
	 */
	boolean passwordSet;
	boolean privateMsgPublic;

	public Person(int id, String firstName, String lastName, String position, String company,
			String desc, int type, String email, String phone, int isAvatarSet, int imageTimestamp) {
		super();
		this.id = id;
		this.firstName = firstName;
		this.lastName = lastName;
		this.position = position;
		this.company = company;
		this.desc = desc;
		this.type = type;
		this.email = email;
		this.phone = phone;
		this.isAvatarSet = isAvatarSet;
		this.imageTimestamp = imageTimestamp;
	}

	/**
	 * A header row; the name is kept as the first name.
	 */
	public Person(int id, String name, int type, boolean isCategory) {
		// lastName and the other profile fields stay null here, so code that joins first and last
		// name sees null for header rows.
		super();
		this.id = id;
		this.firstName = name;
		this.type = type;
		this.isCategory = isCategory;
	}

	public int getId() {
		return id;
	}
	public String getFirstName() {
		return firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public String getPosition() {
		return position;
	}
	public String getCompany() {
		return company;
	}
	public String getDesc() {
		return desc;
	}
	public int getType() {
		return type;
	}
	public String getEmail() {
		return email;
	}
	public String getPhone() {
		return phone;
	}
	public int getImageTimestamp() {
		return imageTimestamp;
	}
	public boolean isCategory() {
		return isCategory;
	}
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}
	public List<String> getTags() {
		return tags;
	}
	public void setTags(List<String> tags) {
		this.tags = tags;
	}
	public boolean isEmailPublic() {
		return emailPublic;
	}
	public void setEmailPublic(boolean emailPublic) {
		this.emailPublic = emailPublic;
	}
	public boolean isPhonePublic() {
		return phonePublic;
	}
	public void setPhonePublic(boolean phonePublic) {
		this.phonePublic = phonePublic;
	}
	public void setPasswordSet(boolean passwordSet) {
		this.passwordSet = passwordSet;
	}
	public boolean isPrivateMsgPublic() {
		return privateMsgPublic;
	}
	public void setPrivateMsgPublic(boolean privateMsgPublic) {
		this.privateMsgPublic = privateMsgPublic;
	}

}
