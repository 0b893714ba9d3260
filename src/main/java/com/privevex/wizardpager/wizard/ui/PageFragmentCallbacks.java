/*
 * Host activities implement this so that page fragments can fetch their Page by key.
 */
package com.privevex.wizardpager.wizard.ui;

import com.privevex.wizardpager.wizard.model.Page;

public interface PageFragmentCallbacks {
    Page onGetPage(String key);
}
