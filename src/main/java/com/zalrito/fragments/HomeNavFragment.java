/*
 * Base for dialog fragments that act as navigation menus. Every Button and ImageButton in the
 * layout gets one click handler, which starts the activity a subclass maps to that button's id.
 * The current plane and navigation, when set, are passed to that activity as intent extras. When
 * the view is created, buttons that need a network are disabled if no connected network is active.
 * Unless the fragment is embedded, each click dismisses it.
 */
package com.zalrito.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.zalrito.R;
import com.zalrito.navigation.Navigation;
import com.zalrito.navigation.Plane;
import com.ixvovo.commons.activity.IBSDialogFragment;
import com.ixvovo.commons.dialogs.SimpleMessageDialog;
import com.ixvovo.commons.log.Log;

public abstract class HomeNavFragment extends IBSDialogFragment {
    protected HomeNavFragment() {
    }
    
    /**
     * Embedded menus stay open after a click; the no-argument constructor leaves embedded false.
     */
    protected HomeNavFragment(boolean embedded) {
        this.embedded = embedded;
    }
    
    /**
     * Intent extra keys for the navigation and plane handed to launched activities.
     */
    public static final String EXTRA_NAVIGATION = "NAVIGATION";
    public static final String EXTRA_PLANE = "PLANE";
    
    
    private boolean embedded = false;
    private Plane currentPlane;
    private Navigation currentNavigation;
    
    public boolean isEmbedded() {
        return embedded;
    }
    
    public void setEmbedded(boolean embedded) {
        this.embedded = embedded;
    }
    
    public Plane getCurrentPlane() {
        return currentPlane;
    }
    
    public void setCurrentPlane(Plane currentPlane) {
        Log.v(this, "Setting current plane %s", currentPlane == null ? "NULL" : currentPlane.getCallSign());
        this.currentPlane = currentPlane;
    }
    
    public Navigation getCurrentNavigation() {
        return currentNavigation;
    }
    
    public void setCurrentNavigation(Navigation currentNavigation) {
        Log.v(this, "Setting current navigation %s", currentNavigation == null ? "NULL" : currentNavigation.getName());
        this.currentNavigation = currentNavigation;
    }
    
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        assignButtonListener(view);
        
        // Checked once, when the view is created; the buttons are not re-enabled if a connection
        // appears later.
        ConnectivityManager connManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        boolean isConnected = (mWifi != null && mWifi.isConnected());
        
        // Ids that are absent from a subclass's layout are skipped.
        final int[] needConnectionId = {R.id.navset_manage_doc_subsc_btn, R.id.navset_map_library_btn};
        for (int id : needConnectionId) {
            View button = (View) view.findViewById(id);
            if (button != null) {
                if (!isConnected) button.setEnabled(false);
            }
        }
    }
    
    /**
     * Walks the view tree depth first. Containers are recursed into, buttons get the shared
     * handler, and all other views are logged and left alone.
     */
    private void assignButtonListener(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View cv = vg.getChildAt(i);
                assignButtonListener(cv);
            }
        } else if (view instanceof Button || view instanceof ImageButton) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    buttonClicked(view);
                }
            });
        } else {
            Log.i(this, "Found subview of class %s... Ignoring.", view.getClass().getSimpleName());
        }
    }
    
    public void buttonClicked(View view) {
        SharedPreferences settings = getActivity().getSharedPreferences(getString(R.string.prefs_filename), Context.MODE_PRIVATE);
        ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        String token = settings.getString(getString(R.string.pref_key_sign_in_token), null);
        
        long buttonId = view.getId();
        // While no sign-in token is stored, the sign-in and password-recovery buttons show an
        // explanatory dialog instead of launching anything. An empty token counts as none.
        if ((buttonId == R.id.navset_sign_in_btn
                || buttonId == R.id.navset_recover_pwd_btn)
                && (token == null || token.isEmpty())) {
            SimpleMessageDialog.show(getActivity(), 0, R.string.create_an_account, R.string.really_need_to_create_an_account, R.string.i_understand);
        } else {
            Class<? extends Activity> nextActivity = getActivityForButtonId(view.getId());
            if (nextActivity != null) {
                Log.v(this, "Will launch activity : %s", nextActivity.getSimpleName());
                Intent intent = new Intent(getActivity(), nextActivity);
                // Extras are added only for values that are set, so the launched activity must
                // cope with either one being absent.
                if (currentPlane != null) {
                    intent.putExtra(EXTRA_PLANE, currentPlane);
                }
                if (currentNavigation != null) {
                    intent.putExtra(EXTRA_NAVIGATION, (Parcelable) currentNavigation);
                }
                getActivity().startActivity(intent);
            } else {
                Log.w(this, "No known activity for button #%d... Nothing will happen.", view.getId());
            }
        }
        
        // Runs after both branches, so a non-embedded menu also closes when the account dialog is
        // shown or no activity is mapped.
        if (!embedded) {
            dismiss();
        }
    }
    
    /**
     * Returns the activity to start for a button id, or null for a button with no screen.
     */
    public abstract Class<? extends Activity> getActivityForButtonId(long id);
}
