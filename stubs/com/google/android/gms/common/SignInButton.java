/*
 * Stand-in for Google's sign-in button (see README: stubs/): a plain button whose word follows
 * the size asked for and whose text colour follows the colour scheme. The click is the
 * caller's, as with the real button.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

import com.google.android.gms.common.api.Scope;

public class SignInButton extends Button {

    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;

    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;

    private Scope[] scopes;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSize(SIZE_STANDARD);
    }

    public void setSize(int size) {
        setText(size == SIZE_WIDE ? "Sign in with Google" : size == SIZE_ICON_ONLY ? "G" : "Sign in");
    }

    public void setColorScheme(int colorScheme) {
        setTextColor(colorScheme == COLOR_DARK ? Color.rgb(0x1a, 0x53, 0xb0) : Color.DKGRAY);
    }

    public void setScopes(Scope[] scopes) {
        this.scopes = scopes;
    }
}
