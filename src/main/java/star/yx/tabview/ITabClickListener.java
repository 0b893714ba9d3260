package star.yx.tabview;

/**
 * Implemented by every tab page. MainActivity asks it for the fragment to put into its container
 * when the tab is picked, and calls onMenuItemClick when the tab already shown is clicked again or
 * an item of the page's context menu is clicked.
 */
public interface ITabClickListener {
	void onMenuItemClick();

	BaseFragment getFragment();
}
