/*
 * Declares a Snippet class whose static main method has an empty body.
 */
package com.ixnonia.app.view;

public class Snippet {

	public static void main(String[] args) {
	}

}
