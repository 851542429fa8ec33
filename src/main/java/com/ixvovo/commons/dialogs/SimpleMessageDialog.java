package com.ixvovo.commons.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.ixvovo.commons.R;

/**
 * A static factory class for displaying simple messages.
 *
 */
public abstract class SimpleMessageDialog
{
  /**
   * A private constructor on an abstract class stops both instantiation and subclassing; only the
   * static methods are used.
   */
  private SimpleMessageDialog() {}
  
  /**
   * Display the message with the given icon. 
   * @param c Context for accessing application resources.
   * @param icon ID of the icon resource.
   * @param title Message title.
   * @param message Message to display.
   * @param button Text for the confirmation button.
   */
  @SuppressWarnings("deprecation")
  public static void show(Context c, int icon, CharSequence title, CharSequence message, CharSequence button)
  {
    AlertDialog.Builder dialogBuilder;
    
    // Only an Activity can be finishing or destroyed; other contexts skip the check and show
    // directly.
    if (c instanceof Activity){
      Activity a = (Activity) c;
      if (a.isFinishing() || (Build.VERSION.SDK_INT >= 17 && a.isDestroyed())){
          return;
      }
    }
    dialogBuilder = new AlertDialog.Builder(c, R.style.Custom_Theme_App_Dialog_Alert);
    // Resource ids are positive, so 0 or less means no icon.
    if(icon > 0) {
      dialogBuilder.setIcon(icon);
    }
    
    dialogBuilder.setTitle(title)
      .setMessage(message)
      .setPositiveButton(button, null)
      .show();
  }

  /**
   * Display the message with the given icon. 
   * @param c Context for accessing application resources.
   * @param icon ID of the icon resource. Set to 0 to hide icon.
   * @param title Message title.
   * @param message Message to display.
   * @param button Text for the confirmation button.
   */
  @SuppressWarnings("deprecation")
  public static void show(Context c, int icon, CharSequence title, Spanned message, CharSequence button)
  {
    AlertDialog.Builder dialogBuilder;
    
    if (c instanceof Activity){
      Activity a = (Activity) c;
      if (a.isFinishing() || (Build.VERSION.SDK_INT >= 17 && a.isDestroyed())){
          return;
      }
    }
    dialogBuilder = new AlertDialog.Builder(c, R.style.Custom_Theme_App_Dialog_Alert);
    if(icon > 0) {
      dialogBuilder.setIcon(icon);
    }
    
    // A TextView with LinkMovementMethod is used instead of setMessage so links in the Spanned
    // text can be tapped.
    TextView msg = new TextView(c);
    msg.setMovementMethod(LinkMovementMethod.getInstance());
    msg.setClickable(true);
    msg.setText(message);
    
    dialogBuilder.setTitle(title)
      .setView(msg)
      .setPositiveButton(button, null)
      .show();
  }
  
  /**
   * Display the message with the given icon. 
   * @param c Context for accessing application resources.
   * @param icon ID of the icon resource.
   * @param titleId ID of the string to use for the title.
   * @param messageId ID of the string to use for the message.
   * @param buttonId ID of the string to use for the button text.
   */
  public static void show(Context c, int icon, int titleId, int messageId, int buttonId)
  {
    String title   = c.getString(titleId);
    String message = c.getString(messageId);
    String button  = c.getString(buttonId);
    
    // Resolves the strings first, then calls the plain CharSequence variant, so HTML spans in the
    // resources are not clickable.
    show(c, icon, title, message, button);
  }
  
}
