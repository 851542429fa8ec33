package com.zalrito.navigation;

import android.content.Context;
import android.view.View;

/**
 * An alert raised by the navigation (or by a screen) for the pilot. The client activity shows the
 * displayable alert of highest priority: as a toast, or as a dialog for the other types.
 */
public class Alert {

	/**
	 * The ordinal is the display priority: a later type wins over an earlier one.
	 */
	public enum Type {
		/**
		 * Navigation compares these ordinals to decide whether a new airspace alert replaces an
		 * older one. Reordering the constants changes which alert wins.
		 */
		TOAST, INFO, WARNING, ALARM
	}

	private final Context context;
	private final Type type;
	private final View view;
	private final String message;
	private boolean displayed = false;
	private boolean acknowledged = false;

	public Alert(Context context, Type type, View view, String message) {
		this.context = context;
		this.type = type;
		this.view = view;
		this.message = message;
	}

	public Type getType() {
		return type;
	}

	public View getView() {
		return view;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * An alert is shown once: it is displayable until it has been displayed or acknowledged.
	 */
	public boolean isDisplayable() {
		// Neither flag is ever cleared, so an alert that has been shown or acknowledged never
		// becomes displayable again.
		return !displayed && !acknowledged;
	}

	/**
	 * Marks the alert as displayed.
	 */
	public void hasBeenDisplayed() {
		displayed = true;
	}

	/**
	 * Marks the alert as acknowledged by the pilot (or dismissed on its own).
	 */
	public void hasBeenAcknowledged() {
		acknowledged = true;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}
}
