package com.ixvovo.commons.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.ixvovo.commons.R;
import com.ixvovo.commons.log.Log;

import java.lang.reflect.Method;

/**
 * Wraps an AlertDialog.Builder whose buttons start an activity or call a method by name; the
 * dialog is not cancelable unless setCancelable(true) is called.
 */
public class ActionDialogBuilder
{
  private AlertDialog.Builder builder;
  private Activity            activity;
  
  
  public ActionDialogBuilder(Activity a)
  {
    // The activity is kept because button handlers, string lookups and the state check in show()
    // all need it after construction.
    builder = new AlertDialog.Builder(a, R.style.Custom_Theme_App_Dialog_Alert);
    builder.setCancelable(false);
    activity = a;
  }
  
  /**
   * Create  the dialog. 
   * @return The dialog object that was created.
   */
  public Dialog create()
  {
    return builder.create();
  }
  
  public ActionDialogBuilder setCancelable(boolean cancelable)
  {
    builder.setCancelable(cancelable);
    return this;
  }
  
  public ActionDialogBuilder setCustomTitle(View customTitleView)
  {
    builder.setCustomTitle(customTitleView);
    return this;
  }
  
  public ActionDialogBuilder setIcon(Drawable icon)
  {
    builder.setIcon(icon);
    return this;
  }
  
  public ActionDialogBuilder setIcon(int iconId)
  {
    builder.setIcon(iconId);
    return this;
  }
  
  public ActionDialogBuilder setMessage(CharSequence message)
  {
    builder.setMessage(message);
    return this;
  }
  
  public ActionDialogBuilder setMessage(int messageId)
  {
    builder.setMessage(messageId);
    return this;
  }
  
  public ActionDialogBuilder setTitle(CharSequence title)
  {
    builder.setTitle(title);
    return this;
  }
  
  public ActionDialogBuilder setTitle(int titleId)
  {
    builder.setTitle(titleId);
    return this;
  }
  
  /**
   * Show the message box if it is possible to do so from the activity's state.
   * @return The dialog shown, or null if the activity is finishing or destroyed.
   */
  public Dialog show()
  {
    // Showing a dialog on a finishing or destroyed activity throws a window leak error;
    // isDestroyed() exists only from API 17, so older versions check isFinishing() alone.
    if(activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed())) {
      return null;
    }
    return builder.show();
  }

  
//-<Action Buttons>------------------------------------------------------------------------------
  public ActionDialogBuilder setActionButton(CharSequence button, Intent intent)
  {
    final Intent internalIntent = intent;
    
    // Every setActionButton variant replaces the positive button, so only the last call takes
    // effect.
    builder.setPositiveButton(
        button, 
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface di, int which)
          {
            activity.startActivity(internalIntent);
          }
        });
    return this;
  }
  
  public ActionDialogBuilder setActionButton(int buttonId, Intent intent)
  {
    String button = activity.getString(buttonId);
    return setActionButton(button, intent);
  }
  
  /**
   * The result comes back to this activity's onActivityResult with requestCode.
   */
  public ActionDialogBuilder setActionButtonForResult(CharSequence button, Intent intent, int requestCode)
  {
    final Intent fIntent = intent;
    final int    fCode   = requestCode;
    
    builder.setPositiveButton(
        button, 
        new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface di, int which)
          {
            activity.startActivityForResult(fIntent, fCode);
          }
        });
    return this;
  }
  
  public ActionDialogBuilder setActionButtonForResult(int buttonId, Intent intent, int requestCode)
  {
    String button = activity.getString(buttonId);
    return setActionButtonForResult(button, intent, requestCode);
  }
  
  
  /**
   * Set a method handler for a button press. The method will be be called on the 
   * specified object when the button is clicked. The designated method must be PUBLIC
   * and may not take any arguments.
   * 
   * @param button Text to show.
   * @param target Object on which method shall be invoked (listener)
   * @param methodName Name of the method
   * @return reference to this builder.
   */
  public ActionDialogBuilder setActionButton(CharSequence button, final Object target, String methodName)
  {
    // The method is looked up now, so a wrong name fails at build time instead of on click;
    // getMethod finds only public methods with no parameters.
    final Method   method;
    
    try
    {
      method = target.getClass().getMethod(methodName);
      builder.setPositiveButton(
          button, 
          new DialogInterface.OnClickListener()
          {

            @Override
            public void onClick(DialogInterface di, int which)
            {
              invokeTargetMethod(target, method);
            }
          });
      return this;
    }
    catch (NoSuchMethodException e)
    {
      String errMess = String.format(
          "%s could not find a method %s() in object %s for onClick handler...", 
          this.getClass().getSimpleName(),
          methodName,
          target.getClass().getSimpleName());
      // Logged with a null tag source and rethrown unchecked so callers need no throws clause.
      Log.e(null, e, errMess);
      throw new IllegalStateException(errMess);
      
    } 
    catch (IllegalArgumentException e)
    {
      Log.e(
          this,
          e,
          "Got %s while invoking method %s on object %s...", 
          e.getClass().getSimpleName(),
          methodName,
          target.getClass().getSimpleName());
      throw e;
    }
  }
  
  public ActionDialogBuilder setActionButton(int buttonId, Object target, String method)
  {
    String button = activity.getString(buttonId);
    return setActionButton(button, target, method);
  }
  
  
//-<Decline Button>------------------------------------------------------------------------------
  public ActionDialogBuilder setDeclineButton(CharSequence button)
  {
    // A null listener means the button only dismisses the dialog.
    builder.setNegativeButton(button, null);
    return this;
  }
  
  public ActionDialogBuilder setDeclineButton(int buttonId)
  {
    String button = activity.getString(buttonId);
    return setDeclineButton(button);
  }

//-<Helpers>-------------------------------------------------------------------------------------
  /**
   * Invoke the method on the object. Any exception is logged and rethrown as
   * an {@link IllegalStateException}.
   * @param target Object on which method shall be invoked.
   * @param method The method object that describes the method to invoke. 
   */
  private void invokeTargetMethod(Object target, Method method)
  {
    // Reflection wraps failures in checked exceptions; catching Exception turns every failure,
    // including one thrown by the target method, into an unchecked one raised from onClick.
    try
    {
      method.invoke(target);
    }
    catch (Exception e)
    {
      String mess = String.format(
          "Got %s while invoking method %s on object %s...", 
          e.getClass().getSimpleName(),
          method.getName(),
          target.getClass().getSimpleName());
      Log.e(this, e, mess);
      throw new IllegalStateException(mess);
    }
  }
  
}
