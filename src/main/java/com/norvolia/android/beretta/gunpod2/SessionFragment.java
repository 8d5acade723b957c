/*
 * Hosts the session screen. When its view is created, it puts either a main fragment or a create
 * fragment into the session container, depending on whether ShootingSession reports a running
 * session, and passes itself to that fragment. The main case switches the action bar to tabs, and
 * the create case uses standard navigation. Activity results with request codes 3 and 4 go to the
 * secondary fragment set through its setter, and all other codes go to the primary one.
 */
package com.norvolia.android.beretta.gunpod2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.norvolia.android.beretta.gunpod2.database.ShootingSession;

public class SessionFragment extends Fragment {

    public Fragment primarySessionFragment = null;
    public Fragment secondarySessionFragment = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_session, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d("FragmentSession", "Request:" + requestCode + " result:" + resultCode);

        // The matching field must have been set through its setter before a result arrives,
        // because it is called without a null check.
        switch(requestCode) {
            case 3:
            case 4:
                secondarySessionFragment.onActivityResult(requestCode, resultCode, data);
                break;
            default:
                primarySessionFragment.onActivityResult(requestCode, resultCode, data);
        }
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((MainActivity)activity).setSectionTitle(activity.getString(R.string.title_session),
                ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        FragmentTransaction tx;
        if(ShootingSession.getInstance().isRunning())
        {
            tx = getActivity().getSupportFragmentManager().beginTransaction();
            // The activity's fragment manager is used, and the tags "main" and "create" let the
            // fragment be found again with findFragmentByTag.
            tx.replace(R.id.session_container, new SessionMainFragment(this), "main");
            tx.commit();
            ((MainActivity)getActivity()).setSectionTitle(getActivity().getString(R.string.title_session), ActionBar.NAVIGATION_MODE_TABS);
        }
        else
            {
            tx = getActivity().getSupportFragmentManager().beginTransaction();
            tx.replace(R.id.session_container, new SessionCreateFragment(this), "create");
            tx.commit();
            ((MainActivity)getActivity()).setSectionTitle(getActivity().getString(R.string.title_session), ActionBar.NAVIGATION_MODE_STANDARD);
        }
    }

    public void setSecondarySessionFragment(Fragment secondarySessionFragment) {
        this.secondarySessionFragment = secondarySessionFragment;
    }

    public void setPrimarySessionFragment(Fragment primarySessionFragment) {
        this.primarySessionFragment = primarySessionFragment;
    }

}
