/*
 * Holds a title and a URL as one read-only, serializable pair, so a web item can be passed whole
 * between components.
 */
package com.elvono.data;

import java.io.Serializable;

public class WebItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String item_title = null;
	private String item_url = null;
	
	public WebItemInfo(String title, String url){
		this.item_title = title;
		this.item_url = url;
	}
	
	public String getTitle(){
		return this.item_title;
	}

	public String getUrl(){
		return this.item_url;
	}
}
