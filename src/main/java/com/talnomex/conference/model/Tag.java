/*
 * Both fields are set once by the constructor and have no setters, so changing a check means
 * building a new Tag.
 */
package com.talnomex.conference.model;

/**
 * A profile tag and whether the user has it checked.
 */
public class Tag {

	String tag;
	boolean checked;

	public Tag(String tag, boolean checked) {
		super();
		this.tag = tag;
		this.checked = checked;
	}

	public String getTag() {
		return tag;
	}
	public boolean isChecked() {
		return checked;
	}

}
