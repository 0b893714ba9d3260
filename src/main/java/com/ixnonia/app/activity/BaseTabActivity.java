/*
 * Lets tab screens leave the back key unhandled: BACK returns false without calling the
 * superclass, while every other key is passed to BaseActivity's onKeyDown.
 */
package com.ixnonia.app.activity;

import android.view.KeyEvent;

import com.elvono.activity.BaseActivity;

public class BaseTabActivity extends BaseActivity{

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handled = false;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }
}
