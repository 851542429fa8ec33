/*
 * Stand-in for net.londatiga.android.ActionItem (the QuickAction popup library's item), which no
 * registry serves: an item of a QuickAction with an action id, a title, an optional icon and a tag.
 */
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {

	private final int actionId;
	private final String title;
	private final Drawable icon;
	private Object tag;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
