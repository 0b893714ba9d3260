// Stand-in for the yalantis context menu's item click callback, implemented by the host activity.
package com.yalantis.contextmenu.lib.interfaces;

import android.view.View;

public interface OnMenuItemClickListener {
	void onMenuItemClick(View clickedView, int position);
}
