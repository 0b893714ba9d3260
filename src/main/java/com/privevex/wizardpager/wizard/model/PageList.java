/*
 * Keeps pages in display order and answers both tree queries by asking each child in turn, so a
 * key lookup returns the first match and flattening appends pages in list order.
 */
package com.privevex.wizardpager.wizard.model;

import java.util.ArrayList;

/**
 * The pages of a wizard in the order they are shown.
 */
public class PageList extends ArrayList<Page> implements PageTreeNode {
	private static final long serialVersionUID = 1L;

	public PageList(Page... pages) {
		for (Page page : pages) {
			add(page);
		}
	}

	@Override
	public Page findByKey(String key) {
		for (Page childPage : this) {
			Page found = childPage.findByKey(key);
			if (found != null) {
				return found;
			}
		}
		// No child matched; AbstractWizardModel.load then skips that saved key.
		return null;
	}

	@Override
	public void flattenCurrentPageSequence(ArrayList<Page> dest) {
		for (Page childPage : this) {
			childPage.flattenCurrentPageSequence(dest);
		}
	}
}
