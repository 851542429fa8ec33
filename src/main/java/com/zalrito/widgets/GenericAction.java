/*
 * Collects ActionItems and shows them as a chooser anchored to a view, then reports the picked
 * item to an OnItemClickListener. Below API 14 it uses a QuickAction popup; each original
 * ActionItem travels as the tag of the popup's item and is recovered in onItemClick. From API 14
 * it uses an AppCompat AlertDialog list, where the clicked position indexes straight into
 * actionItems. Items must be added before show, which does nothing but log when the list is empty;
 * the title is only used by the dialog.
 */
package com.zalrito.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zalrito.R;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

import net.londatiga.android.QuickAction;

public class GenericAction implements QuickAction.OnActionItemClickListener {

	/**
	 * A simple class to hold necessary information for an action item.
	 */
	public static class ActionItem {
		private int actionId = -1;
		private String title;
		/**
		 * In the dialog list this text is shown instead of title when it is set.
		 */
		private String longTitle;
		/**
		 * A free-form payload for callers; it is separate from the tag that showPreIcs attaches to
		 * popup items.
		 */
		private Object tag;
		/**
		 * Constructor of an action item
		 * @param actionId id of the action
		 * @param title short version of the item
		 */
		public ActionItem(int actionId, String title) {
			this.title = title;
			this.actionId = actionId;
		}
		
		/**
		 * Constructor of an action item
		 * @param actionId id of the action
		 * @param title short version of the item
		 * @param tag possible tag object for this action
		 */
		public ActionItem(int actionId, String title, Object tag) {
			this.title = title;
			this.tag = tag;
			this.actionId = actionId;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		
		@SuppressWarnings("unused")
		public Object getTag() {
			return tag;
		}
		
		@SuppressWarnings("unused")
		public void setTag(Object tag) {
			this.tag = tag;
		}
		
		@SuppressWarnings("unused")
		public String getLongTitle() {
			return longTitle;
		}

		@SuppressWarnings("unused")
		public void setLongTitle(String longTitle) {
			this.longTitle = longTitle;
		}

		public int getActionId() {
			return actionId;
		}
		
		@SuppressWarnings("unused")
		public void setActionId(int actionId) {
			this.actionId = actionId;
		}
	}
	/**
	 * Listener interface to handle generic click events of this actionItem
	 */
	public interface OnItemClickListener {
		void onItemClick(ActionItem item);
	}
	
	/**
	 * Insertion order is display order, and the dialog relies on it to map a clicked position back
	 * to an item.
	 */
	private ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private Context context;
	private OnItemClickListener onItemClickListener;
	private String title;
	
	public GenericAction(Context context) {
		super();
		this.context = context;
	}
	
	@SuppressWarnings("unused")
	public OnItemClickListener getOnItemClickListener() {
		return onItemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	@SuppressWarnings("unused")
	public String getTitle() {
		return title;
	}

	@SuppressWarnings("unused")
	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		if ( onItemClickListener != null ) {
			// The tag is the ActionItem stored by showPreIcs. Any other tag is logged and dropped,
			// and with no listener the click is ignored entirely.
			Object tag = source.getActionItem(pos).getTag(); 
			if ( tag != null && tag instanceof ActionItem ) {
				onItemClickListener.onItemClick((ActionItem) tag);
			} else {
				Log.e(this, "Received QuickAction onItemClick, but tag ain't right... Ignoring.");
			}
		}
	}

	public void addActionItem(ActionItem actionItem) {
		actionItems.add(actionItem);
	}
	
	public void show(View anchor) {
		if ( actionItems.size() > 0 ) {
			// API level 14 is Ice Cream Sandwich; older versions get the popup, newer ones the
			// dialog.
			if ( android.os.Build.VERSION.SDK_INT < 14) {
				showPreIcs(anchor);
			} else {
				showPostIcs(anchor);
			}
		} else {
			Log.w(this, "Tried to show GenericAction, but no action item has been added... Ignoring.");
		}
	}

	@SuppressWarnings("deprecation")
	private void showPreIcs(View anchor) {
		QuickAction qa = new QuickAction(context);
		for (ActionItem item : actionItems) {
			// Popup items carry only the short title and no icon.
			net.londatiga.android.ActionItem qaItem = new net.londatiga.android.ActionItem(item.getActionId(), item.getTitle(), null);
			qaItem.setTag(item);
			qa.addActionItem(qaItem);
		}
		qa.setOnActionItemClickListener(this);
		qa.show(anchor);
	}
	
	private void showPostIcs(View anchor) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Dialog_Alert);
		
		String[] menuItems = new String[actionItems.size()];
		for (int i = 0; i < menuItems.length; i++) {
			ActionItem item = actionItems.get(i);
			// An item with title "Del" and long title "Delete file" is listed as "Delete file";
			// without a long title it shows "Del".
			menuItems[i] = item.getLongTitle() == null ? item.getTitle() : item.getLongTitle();
		}
		
		builder.setTitle(title)
			.setItems(menuItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActionItem item = actionItems.get(which);
					// Here this refers to the anonymous click listener, not the GenericAction.
					Log.v(this, "Chosen %d - %s", which, item.title);
					if ( onItemClickListener != null ) {
						onItemClickListener.onItemClick(item);
					}
				}
			});
		
		// Cancelling, for example by back press, just dismisses the dialog without notifying the
		// listener.
		builder.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
