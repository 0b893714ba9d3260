package com.ixnonia.app.view;

/**
 * One choice of a NameIDDialog: the text shown and the id it stands for.
 */
public class NameIDBean {
	public String name;
	public String id;

	public NameIDBean(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		return name;
	}
}
