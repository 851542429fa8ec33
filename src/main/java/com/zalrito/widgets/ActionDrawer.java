/*
 * Hosts a set of action items inside a SlidingDrawer whose content view is a LinearLayout with the
 * id content. The constructor reads the orientation and, outside the layout editor, works out how
 * many groups fit along the screen's longer side. addItem looks up that container and creates
 * perpendicular sub-layouts ("groups") on demand. It places each item in one of these groups,
 * followed by a thin border-coloured spacer. onMeasure sizes the drawer to its handle plus content
 * instead of filling the parent, and a touch the drawer consumes while open closes it.
 */
package com.zalrito.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.zalrito.FAApplication;
import com.zalrito.R;
import com.ixvovo.commons.log.Log;

import java.util.ArrayList;

public class ActionDrawer extends SlidingDrawer {

	/**
	 * Spacer kinds: HORIZONTAL_SPACER fixes the spacer's height (a horizontal line) and
	 * VERTICAL_SPACER fixes its width.
	 */
	private static int HORIZONTAL_SPACER = 1;
	private static int VERTICAL_SPACER = 2;
	
	private boolean vertical;
	
	private int topOffset;
	private int groupCapacity;
	
	private LinearLayout itemContainer;
	private ArrayList<LinearLayout> itemGroups;
	
	public ActionDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.orientation });
		// With no orientation attribute the drawer is treated as vertical.
		vertical = a.getInt(0, LinearLayout.VERTICAL) == LinearLayout.VERTICAL;
		a.recycle();
		
		// In the layout editor this block is skipped, so groupCapacity stays 0.
		if (!this.isInEditMode()) { 
			DisplayMetrics dm = FAApplication.getDisplayMetrics(); 
			int screenWidth = dm.widthPixels; 
			int screenHeight = dm.heightPixels; 
			int max = Math.max(screenWidth, screenHeight); 
			
			float minDrawerWidth = context.getResources().getDimension(R.dimen.action_drawer_min_width);
			// Truncating division: a longer side of 1920 px with a minimum drawer width of 500 px
			// gives 3.
			groupCapacity = (int) (max / minDrawerWidth); 
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumed = super.onTouchEvent(event);
		
		// Close the drawer whenever it consumes a touch while opened
		if ( consumed && isOpened() ) {
			close();
		}
		
		return consumed;
	}
	
    /**
     * Measure size of SlidingDrawer based on the handle and content views
     * @param	widthMeasureSpec		Horizontal space requirements as imposed by parent enclosing view
     * @param	heightMeasureSpec		Vertical space requirements as imposed by parent enclosing view
     */
	@Override	
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
                
        // Each size below is computed from the parent's spec sizes, so a spec with no size limit
        // is rejected.
        if (widthSpecMode == MeasureSpec.UNSPECIFIED || heightSpecMode == MeasureSpec.UNSPECIFIED) {
            throw new RuntimeException("SlidingDrawer cannot have UNSPECIFIED dimensions");
        }
        
        final View handle = getHandle();
        final View content = getContent();
        
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        
        // Content gets what is left after the handle and topOffset, in the same spec mode; for
        // example, a 800 px height with a 60 px handle and offset 0 leaves at most 740 px. The
        // drawer then wraps handle plus content along the sliding axis, and takes the larger of
        // the two across it.
        if (vertical) {
            int height = heightSpecSize - handle.getMeasuredHeight() - topOffset;
            content.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, heightSpecMode));
            heightSpecSize = handle.getMeasuredHeight() + topOffset + content.getMeasuredHeight();
            widthSpecSize = content.getMeasuredWidth();
            if (handle.getMeasuredWidth() > widthSpecSize) {
                widthSpecSize = handle.getMeasuredWidth();
            }
        } else {
            int width = widthSpecSize - handle.getMeasuredWidth() - topOffset;
            getContent().measure(MeasureSpec.makeMeasureSpec(width, widthSpecMode), heightMeasureSpec);
            widthSpecSize = handle.getMeasuredWidth() + topOffset + content.getMeasuredWidth();
            heightSpecSize = content.getMeasuredHeight();
            if (handle.getMeasuredHeight() > heightSpecSize) {
                heightSpecSize = handle.getMeasuredHeight();
            }
        }

        setMeasuredDimension(widthSpecSize, heightSpecSize);
    }
	
	private void addGroup() {
		LinearLayout.LayoutParams itemGroupParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout group = new LinearLayout(getContext());
		// Groups stack their items across the container's direction, so a horizontal container
		// holds vertical columns.
		int groupOrientation = itemContainer.getOrientation() == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;
		group.setOrientation(groupOrientation);
		
		if ( itemGroups == null) {
			itemGroups = new ArrayList<LinearLayout>();
		}
		// A spacer separates groups, so the first group gets none. It is inserted at index 0
		// before the group is, which leaves the order: new group, spacer, older groups.
		if ( !itemGroups.isEmpty() ) {
			int spacerType = itemContainer.getOrientation() == LinearLayout.VERTICAL ? HORIZONTAL_SPACER : VERTICAL_SPACER;
			addSpacer(itemContainer, spacerType, true);
		}
		
		// New groups are shown first while itemGroups appends them, so itemGroups index 0 is the
		// oldest group but appears last on screen.
		itemContainer.addView(group, 0, itemGroupParams);
		itemGroups.add(group);
	}
	
	private void addSpacer(LinearLayout viewGroup, int spacerType, boolean asFirst) {
		// Both dimensions start as MATCH_PARENT and only one is narrowed to the spacer width, so
		// the line spans the full extent of its parent.
		LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		
		View spacer = new View(getContext());
		spacer.setBackgroundColor(getContext().getResources().getColor(R.color.action_drawer_border));
		if ( spacerType == HORIZONTAL_SPACER ) {
			spacerParams.height = getContext().getResources().getDimensionPixelSize(R.dimen.action_drawer_spacer_width);
		} else {
			spacerParams.width = getContext().getResources().getDimensionPixelSize(R.dimen.action_drawer_spacer_width);
		}
		if ( asFirst ) {
			viewGroup.addView(spacer, 0, spacerParams);
		} else {
			viewGroup.addView(spacer, spacerParams);
		}
	}
	
	private ActionDrawerItem getDrawerItem(int textId, int imageId, Intent intent) {
		return new ActionDrawerItem(getContext(), null, textId, imageId, intent);
	}
	
	private ActionDrawerItem getDrawerItem(int textId, int imageId, String method) {
		return new ActionDrawerItem(getContext(), null, textId, imageId, method);
	}
	
	public ActionDrawerItem findItem(int id) {
		// itemContainer is only assigned in addItem, so this needs at least one prior addItem
		// call. A missing id or a view of another type yields null.
		View view = itemContainer.findViewById(id);
		
		if ( view != null && view instanceof ActionDrawerItem) {
			view = (ActionDrawerItem)view;
		} else {
			view = null;
		}
		
		return (ActionDrawerItem) view;
	}
	
	public int getGroupCapacity() {
		return groupCapacity;
	}
	
	public void addItem(ActionDrawerItem item, int group) {
		// The container is looked up again on every call; addGroup and findItem depend on this
		// assignment.
		itemContainer = (LinearLayout) findViewById(R.id.content);
		
		LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		
		// At most one group is created per call. With one group and group = 5, a second group is
		// added and the check below clamps the index to 1.
		if ( itemGroups == null || itemGroups.isEmpty() || group >= itemGroups.size() ) {
			addGroup();
		}
		
		if ( group >= itemGroups.size() ) {
			Log.e(this, "Trying to add an item beyond last group (%d vs. %d)... Will use last group.", group, itemGroups.size());
			group = itemGroups.size() - 1;
		}
		
		// A null item is ignored, although a group may already have been created above.
		if ( item != null && item instanceof ActionDrawerItem ) {
			((ActionDrawerItem)item).setDrawer(this);
			
			if ( itemContainer.getOrientation() == LinearLayout.HORIZONTAL ) {
				itemParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			} else {
				itemParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
			}
			
			itemGroups.get(group).addView(item, itemParams);
			
			// The spacer follows each item and runs across the group's stacking direction, giving
			// a divider after every item, including the last.
			int spacerType = itemContainer.getOrientation() == LinearLayout.HORIZONTAL ? HORIZONTAL_SPACER : VERTICAL_SPACER;
			addSpacer(itemGroups.get(group), spacerType, false);
		}
	}

	/**
	 * Items added without a group go into group 0, the oldest group.
	 */
	public void addItem(int id, int textId, int imageId, Intent intent) {
		addItem(id, textId, imageId, intent, 0);
	}
	
	/**
	 * The id lets findItem locate the item later.
	 */
	public void addItem(int id, int textId, int imageId, Intent intent, int group) {
		ActionDrawerItem item = getDrawerItem(textId, imageId, intent);
		item.setId(id);
		addItem(item, group);
	}
	
	public void addItem(int id, int textId, int imageId, String method) {
		addItem(id, textId, imageId, method, 0);
	}
	
	public void addItem(int id, int textId, int imageId, String method, int group) {
		ActionDrawerItem item = getDrawerItem(textId, imageId, method);
		item.setId(id);
		addItem(item, group);
	}
}
