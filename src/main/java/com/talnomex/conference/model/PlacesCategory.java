/*
 * Set entirely by the constructor. groupId ties it to a places group and order gives its position,
 * but neither has a getter, so only code in this package can use them.
 */
package com.talnomex.conference.model;

/**
 * A category of places within a places group, at its position in order.
 */
public class PlacesCategory {

	int id;
	int groupId;
	int order;
	String name;

	public PlacesCategory(int id, int groupId, int order, String name) {
		super();
		this.id = id;
		this.groupId = groupId;
		this.order = order;
		this.name = name;
	}

	public int getId() {
		return id;
	}
	public String getName() {
		return name;
	}

}
