/*
 * Lookup of a page by key, plus flattening the current page sequence into a given list.
 */
package com.privevex.wizardpager.wizard.model;

import java.util.ArrayList;

public interface PageTreeNode {
	Page findByKey(String key);

	void flattenCurrentPageSequence(ArrayList<Page> dest);
}
