package com.ixvovo.commons.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import com.ixvovo.commons.R;
import com.ixvovo.commons.html.AssetImageGetter;
import com.ixvovo.commons.log.Log;

import java.security.InvalidParameterException;

/**
 * Builds a dialog that pages through several messages with next, previous and cancel buttons; the
 * positive button text changes to the done text on the last page.
 */
public class MultiMessageDialogBuilder
{
  private AlertDialog.Builder    builder;
  private CharSequence           title;
  private CharSequence[]         messages;
  private boolean                htmlMessages = false;
  private CharSequence           next;
  private CharSequence           previous;
  private CharSequence           done;
  private CharSequence           cancel;
  private Context                context;
  private AssetImageGetter       imageGetter  = null;
  
  public MultiMessageDialogBuilder(Context c)
  {
    context = c;
    
    next     = c.getString(R.string.next);
    previous = c.getString(R.string.previous);
    done     = c.getString(R.string.done);
    cancel   = c.getString(R.string.cancel);
    
    imageGetter = new AssetImageGetter(c);
    
    builder = new AlertDialog.Builder(c, R.style.Custom_Theme_App_Dialog_Alert);
  }
  
  
  /**
   * Create the dialog object, without showing it.  
   * @return The AlertDialog object as created. 
   */
  public AlertDialog create()
  {
    //Add the buttons handled
    builder.setPositiveButton(next,  null);
    builder.setNeutralButton(previous, null);
    builder.setNegativeButton(cancel, null);
    
    //Add the text to it
    builder.setTitle(title);
    // Requires setMessages to have been called with at least one entry, or this throws; the text
    // set here is replaced by showMessage in show().
    builder.setMessage(messages[0]);
    
    //Create it
    return builder.create();
  }

  /**
   * Set whether the dialog is cancelable or not.  Default is true.
   * @param cancelable True if the dialog can be cancelled.
   */
  public MultiMessageDialogBuilder setCancelable(boolean cancelable)
  {
    builder.setCancelable(cancelable);
    return this;
  }

  /**
   * Set the {@link Drawable} to be used in the title.
   * @param icon the icon
   */
  public MultiMessageDialogBuilder setIcon(Drawable icon)
  {
    builder.setIcon(icon);
    return this;
  }

  /**
   * Set the resource id of the {@link Drawable} to be used in the title.
   * <p>
   * Takes precedence over {@link #setIcon(Drawable)}.
   * @param iconId the resource id of the icon
   */
  public MultiMessageDialogBuilder setIcon(int iconId)
  {
    builder.setIcon(iconId);
    return this;
  }

  /**
   * Set the title using the given text.
   * @param title the title
   */
  public MultiMessageDialogBuilder setTitle(CharSequence title)
  {
    this.title = title;
    return this;
  }

  /**
   * Set the title using the given resource id.
   * @param titleId the resource id of the title
   */
  public MultiMessageDialogBuilder setTitle(int titleId)
  {
    setTitle(context.getString(titleId));
    return this;
  }


  /**
   * Creates an {@link AlertDialog} with the arguments supplied to this builder and
   * immediately displays the dialog.
   */
  public MultiMessageDialogBuilder show()
  {
    AlertDialog          dialog;
    MultiMsgOnClickListener listener;
    
    dialog = create();

    // Buttons exist only after show(), so getButton must come after it or it returns null.
    dialog.show();
    // Page one has no previous page.
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
    listener = new MultiMsgOnClickListener(dialog);
    dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(listener);
    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(listener);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(listener);
    // Applies the "title (1/n)" title and, for HTML, link handling to the first page.
    showMessage(dialog, 0);

    return this;
  }


  /**
   * Show the messaged identified by the index.
   * @param dialog Dialog to show.
   * @param index Message index.
   * @throws InvalidParameterException If the message index is illegal.
   */
  @SuppressLint("DefaultLocale")
  private void showMessage(AlertDialog dialog, int index)
  {
    // Rejects a null array and any index outside 0 to length-1.
    if((messages == null) || (index >= messages.length) || (index < 0)) {
      String errMess;
      
      if(messages == null) {
        errMess = String.format(
            "%s trying to show message %d,  but no message defined.",
            getClass().getSimpleName(),
            index);
      }
      else {
        errMess = String.format(
            "%s trying to show message %d,  but only have %d messages.",
            getClass().getSimpleName(),
            index,
            messages.length);
      }
      throw new InvalidParameterException(errMess);
    }
    
    // Index is zero based; the title shows it one based, e.g. index 2 of 5 gives "title (3/5)".
    dialog.setTitle(String.format("%s (%d/%d)", title, index+1, messages.length));
    if(htmlMessages) {
      // The cast relies on Html.fromHtml returning a Spannable; images are loaded through the
      // asset image getter.
      Spannable content      = (Spannable) Html.fromHtml(messages[index].toString(), imageGetter, null);
      TextView  message;
      
      dialog.setMessage(content);
      
      // The message view is looked up after setMessage; links in it only respond to taps with a
      // LinkMovementMethod.
      message = (TextView) dialog.findViewById(android.R.id.message);
      if(message != null) {
        message.setClickable(true);
        message.setAutoLinkMask(0);
        message.setMovementMethod(LinkMovementMethod.getInstance());
      }
      
    }
    else {
      dialog.setMessage(messages[index]);
    }
  }


  /**
   * Set the audience messages to display in the alert dialog.
   * @param messages Array of {@link CharSequence} to use.
   */
  public MultiMessageDialogBuilder setMessages(CharSequence[] messages)
  {
    // A copy is kept so later changes to the caller's array don't affect the dialog.
    this.messages = messages.clone();
    return this;
  }
  
  /**
   * Set the audience messages to display in alert dialog.
   * @param messageIds Resource IDs of strings.
   */
  public MultiMessageDialogBuilder setMessages(int[] messageIds)
  {
    messages = new CharSequence[messageIds.length];
    for(int i=0; i < messageIds.length; i++) {
      messages[i] = context.getString(messageIds[i]);
      
    }
    return this;
  }
  
  /**
   * Set whether the messages are formatted as HTML or not.
   */
  public MultiMessageDialogBuilder setHtmlMessages(boolean b)
  {
    htmlMessages = b;
    return this;
  }
  
//-<Next button>---------------------------------------------------------------------------------
  public MultiMessageDialogBuilder setNextButton(CharSequence next)
  {
    this.next = next;
    return this;
  }

  public MultiMessageDialogBuilder setNextButton(int nextId)
  {
    setNextButton(context.getString(nextId));
    return this;
  }
  
//-<Done button>---------------------------------------------------------------------------------
  public MultiMessageDialogBuilder setDoneButton(CharSequence done)
  {
    this.done = done;
    return this;
  }

  public MultiMessageDialogBuilder setDoneButton(int doneId)
  {
    setDoneButton(context.getString(doneId));
    return this;
  }
  
//-<Previous button>-----------------------------------------------------------------------------
  public MultiMessageDialogBuilder setPreviousButton(CharSequence previous)
  {
    this.previous = previous;
    return this;
  }

  public MultiMessageDialogBuilder setPreviousButton(int previousId)
  {
    setPreviousButton(context.getString(previousId));
    return this;
  }
  
//-<Cancel button>-------------------------------------------------------------------------------
  public MultiMessageDialogBuilder setCancelButton(CharSequence cancel)
  {
    this.cancel = cancel;
    return this;
  }

  public MultiMessageDialogBuilder setCancelButton(int cancelId)
  {
    setCancelButton(context.getString(cancelId));
    return this;
  }

//===========================================================================================
//-<MultiMsgOnClickListener>-------------------------------------------------------------------------
  /**
   * Listener for button click in the info boxes,
   *
   */
  private class MultiMsgOnClickListener implements 
          android.view.View.OnClickListener
  {
    /**
     * Zero based index of the message shown; stays within 0 to messages.length-1.
     */
    private int         index  = 0;
    private AlertDialog dialog;

    public MultiMsgOnClickListener(AlertDialog dialog)
    {
      this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
      // Cancel dismisses but the code below still runs and redraws the current page on the closing
      // dialog.
      if(v == dialog.getButton(AlertDialog.BUTTON_NEGATIVE)) {
        try {
          dialog.dismiss();
        }
        catch (IllegalArgumentException e) {
          Log.e(
              MultiMessageDialogBuilder.this, 
              e,
              "Got %s %s while dismissing dialog... Ignoring.",
              e.getClass().getSimpleName(),
              e.getMessage());
        }
      }

      
      if(v == dialog.getButton(AlertDialog.BUTTON_POSITIVE)) {
        // On the last page the positive button acts as done and closes the dialog.
        if(index == (messages.length - 1)) {
          try {
          dialog.dismiss();
        }
        catch (IllegalArgumentException e) {
          Log.e(
              MultiMessageDialogBuilder.this, 
              e,
              "Got %s %s while dismissing dialog... Ignoring.",
              e.getClass().getSimpleName(),
              e.getMessage());
        }
     }
        
        // Advance without passing the last page, so a second press on the last page keeps the
        // index there.
        if(index < messages.length - 1) {
          index++;
        }
        
        // With a single message this is true after the first press as well, so the button shows
        // the done text.
        if(index == (messages.length - 1)) {
          (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setText(done);
        }
      }

      if(v == dialog.getButton(AlertDialog.BUTTON_NEUTRAL)) {

        // Going back leaves the last page, so the positive button reverts to the next text.
        if(index > 0) {
          index--;
        }
        (dialog.getButton(AlertDialog.BUTTON_POSITIVE)).setText(next);
      }

      // Previous is enabled on every page except the first.
      if(index == 0) {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
      }
      else {
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
      }

      showMessage(dialog, index);

    }
  }

}
