/*
 * Shows the current user's name from the shared ShootingSession singleton and offers log-out and
 * account-details buttons. The name is written when the view is created and again on each resume.
 * While the fragment is resumed, a broadcast receiver for the user-changed action refreshes it.
 * Logging out clears the login flag and resets the session's gun index, user id and name, then
 * starts the login screen through the host activity under MainActivity.RequestLogin.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

public class AccountFragment extends Fragment {

    /**
     * One instance is registered in onResume and unregistered in onPause, so the two calls must
     * stay paired; Android throws IllegalArgumentException when unregistering a receiver that is
     * not registered.
     */
    private UserChangedReceiver userChangedReceiver = new UserChangedReceiver();

    // Shows the logged-in user's name, or clears it when there is none
    private void updateDisplayName(final View view) {

        // Callers pass getView(), which is null before the view exists or after it is destroyed;
        // in that case nothing is updated.
        if (view == null)
            return;

        String userName = ShootingSession.getInstance().getName();
        // A name such as "shooter" is shown as "shooter!"; a null name empties the field.
        if (userName != null)
            ((TextView)getView().findViewById(R.id.textViewDisplayName)).setText(userName + "!");
        else
            ((TextView)view.findViewById(R.id.textViewDisplayName)).setText("");
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(userChangedReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts sent while paused are not received, so the name is read again right after
        // registering.
        getActivity().registerReceiver(userChangedReceiver,
                new IntentFilter("com.norvolia.android.beretta.gunpod2.user.changed"));
        updateDisplayName(getView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_main, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).setSectionTitle(activity.getString(R.string.title_account),
                ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        updateDisplayName(view);

        view.findViewById(R.id.buttonLogout).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The session fields are reset before the login screen starts, so anything
                    // reading ShootingSession meanwhile no longer sees the old user.
                    MainApplication.getInstance().setUserLoggedIn(false);
                    // update ShootingSession
                    ShootingSession.getInstance().setGunIndex(0);
                    ShootingSession.getInstance().setUserId(0L);
                    ShootingSession.getInstance().setName(null);
                    getActivity().startActivityForResult(new Intent(getActivity(), LoginActivity.class), MainActivity.RequestLogin);
                }
            }
        );
        view.findViewById(R.id.buttonAccountDetails).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().startActivityForResult(new Intent(getActivity(), AccountDetailsActivity.class), 0);
                }
            }
        );
    }

    class UserChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDisplayName(getView());
        }
    }
}
