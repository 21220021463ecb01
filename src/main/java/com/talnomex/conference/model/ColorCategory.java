/*
 * Built in one step by its constructor and read through getters only; with no setters, id, name
 * and color never change after construction.
 */
package com.talnomex.conference.model;

import java.util.Date;

/**
 * A colour category of sessions; id is the category_id a Session carries. Nothing sets a type or
 * dates, so type stays 1 (the type the category list shows by default) and both dates stay null.
 */
public class ColorCategory {

	int id;
	String name;
	int color;
	int type = 1;
	Date dateFrom;
	Date dateTo;

	/**
	 * Takes only the three values it is given; type and the dates keep their field defaults.
	 */
	public ColorCategory(int id, String name, int color) {
		super();
		this.id = id;
		this.name = name;
		this.color = color;
	}

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public int getColor() {
		return color;
	}
	public int getType() {
		return type;
	}
	public Date getDateFrom() {
		return dateFrom;
	}
	public Date getDateTo() {
		return dateTo;
	}

}
