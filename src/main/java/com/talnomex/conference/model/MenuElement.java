/*
 * Set entirely by the constructor. type and order are stored but have no getters, so any sorting
 * by order or check of type has to happen in this package.
 */
package com.talnomex.conference.model;

/**
 * A menu module (type 1) or a places group (type 2) of an event, at its position in order.
 */
public class MenuElement {

	int id;
	int type;
	int order;
	String name;

	public MenuElement(int id, int type, int order, String name) {
		super();
		this.id = id;
		this.type = type;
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
