package com.zalrito.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrito.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Class that represents an item for the FA ActionDrawer Class.
 * It can store :
 * - an intent : clicking it will start an activity. 
 * - a method name : clicking it will call a method defined by its name.
 * These two parameters (intent and method) are mutually exclusive. Giving one of them will nullify the other one.
 */
public class ActionDrawerItem extends RelativeLayout implements View.OnClickListener {

	private static int ALPHA_ENABLED = 255;
	private static int ALPHA_DISABLED = 125;
	private String method;
	private Intent intent;

	private ActionDrawer drawer;
	private TextView titleTxt;
	private ImageView iconImage;
	
	public ActionDrawerItem(Context context, AttributeSet attrs, String title, int image) {
		this(context, attrs);
		
		setText(title);
		setImageResource(image);
	}

	public ActionDrawerItem(Context context, AttributeSet attrs, int title, int image) {
		this(context, attrs);
		
		setText(title);
		setImageResource(image);
	}

	public ActionDrawerItem(Context context, AttributeSet attrs, int title, int image, String method) {
		this(context, attrs, title, image);
		
		setMethod(method);
	}

	public ActionDrawerItem(Context context, AttributeSet attrs, int title, int image, Intent intent) {
		this(context, attrs, title, image);
		
		setIntent(intent);
	}
	
	public ActionDrawerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
	    layoutInflater.inflate(R.layout.action_drawer_item, this);
	    
	    titleTxt = (TextView)findViewById(R.id.itemTitle);
	    iconImage = (ImageView)findViewById(R.id.itemIcon);
	    
	    setOnClickListener(this);
	    setClickable(true);
	    // Disabled until an action is assigned; see setMethod and setIntent.
	    setEnabled(false);
	    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
	    	setBackground(getContext().getResources().getDrawable(R.drawable.abc_list_selector_holo_dark));
	    else
	    	setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.abc_list_selector_holo_dark));
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		// Clears the intent so that onClick never sees both actions; passing null still enables
		// the item.
		this.method = method;
		this.intent = null;
		
		setEnabled(true);
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
		this.method = null;

		setEnabled(true);
	}

	public ActionDrawer getDrawer() {
		return drawer;
	}

	public void setDrawer(ActionDrawer drawer) {
		this.drawer = drawer;
	}
	
	/**
	 * Closes the owning drawer before running the action. An intent takes precedence, but the
	 * setters already keep only one of the two. The method is looked up by name on the Context's
	 * class with a single View parameter and receives this item. A missing method, or one that
	 * fails, is rethrown as IllegalStateException.
	 */
	public void onClick(View v) {
		if ( drawer != null ) {
			drawer.animateClose();
		}
		
		// If an intent has been defined for this menu item, we start it
		if ( intent != null ) {
			getContext().startActivity(intent);
			
		// Otherwise, we need to call a method
		} else if ( method != null ) {
			Method mHandler;
			
			// At first, we need to retrieve the method itself. 
			// If no method with the given name and signature is found, an exception is thrown
			try {
				mHandler = getContext().getClass().getMethod(method, new Class[] { View.class });
			} catch (NoSuchMethodException e) {
				int id = getId();
				// Resource names exist only for real ids; an item without an id is described
				// without one.
				String idText = id == NO_ID ? "" : " with id '"
						+ getContext().getResources().getResourceEntryName(id) + "'";
				throw new IllegalStateException("Could not find method " + method
						+ "(View) in the activity "
						+ getContext().getClass() + " for onClick handler on view "
						+ getClass() + idText, e);
			}
			
			// Now we try to invoke it. If it fails, another exception is thrown
			try {
				mHandler.invoke(getContext(), new Object[] { this });
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(
						"Could not execute non public method " + method + " of the activity", e);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException(
						"Could not execute method " + method + " of the activity", e);
			}
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Children are toggled explicitly because they do not follow the parent's enabled state on
		// their own.
		titleTxt.setEnabled(enabled);
		// Alpha is on a 0 to 255 scale, so a disabled icon is drawn at roughly half opacity.
		iconImage.setAlpha(enabled ? ALPHA_ENABLED : ALPHA_DISABLED); 
	}
	
	public final void setText(CharSequence text) {
		titleTxt.setText(text);
	} 
	
	public final void setText(int id) {
		titleTxt.setText(id);
	}
	
	public void setImageResource(int id) {
		iconImage.setImageResource(id);
	}
}
