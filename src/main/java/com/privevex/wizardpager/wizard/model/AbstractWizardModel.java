package com.privevex.wizardpager.wizard.model;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a wizard's pages and passes each page's change on to the registered listeners.
 */
public abstract class AbstractWizardModel implements ModelCallbacks {
	private List<ModelCallbacks> mListeners = new ArrayList<ModelCallbacks>();
	private PageList mRootPageList;

	/**
	 * The pages are built here, before a subclass's own fields are set.
	 */
	public AbstractWizardModel(Context context) {
		mRootPageList = onNewRootPageList();
	}

	protected abstract PageList onNewRootPageList();

	@Override
	public void onPageDataChanged(Page page) {
		// A copy, so a listener may unregister itself while being told.
		for (ModelCallbacks listener : new ArrayList<ModelCallbacks>(mListeners)) {
			listener.onPageDataChanged(page);
		}
	}

	@Override
	public void onPageTreeChanged() {
		for (ModelCallbacks listener : new ArrayList<ModelCallbacks>(mListeners)) {
			listener.onPageTreeChanged();
		}
	}

	public Page findByKey(String key) {
		return mRootPageList.findByKey(key);
	}

	/**
	 * Puts back the answers that save() stored, page by page under each page's key.
	 */
	public void load(Bundle savedValues) {
		for (String key : savedValues.keySet()) {
			Page page = mRootPageList.findByKey(key);
			if (page != null) {
				page.resetData(savedValues.getBundle(key));
			}
		}
	}

	public Bundle save() {
		Bundle bundle = new Bundle();
		for (Page page : getCurrentPageSequence()) {
			bundle.putBundle(page.getKey(), page.getData());
		}
		return bundle;
	}

	public void registerListener(ModelCallbacks listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(ModelCallbacks listener) {
		mListeners.remove(listener);
	}

	public List<Page> getCurrentPageSequence() {
		ArrayList<Page> flattened = new ArrayList<Page>();
		mRootPageList.flattenCurrentPageSequence(flattened);
		return flattened;
	}
}
