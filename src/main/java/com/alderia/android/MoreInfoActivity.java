/*
 * Host activity that parses the profile JSON passed in its extras and shows it in a
 * MoreInfoFragment inside content_frame. The action bar's up arrow closes it, and it reports its
 * start and stop to analytics.
 */
package com.alderia.android;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class MoreInfoActivity extends ActionBarActivity{

    
    Activity activity;
    String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.frame_empty);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity=this;
        
        Bundle b = getIntent().getExtras();
        
        JSONObject profileObj;
        try {
			// The extras must carry "profileObj" as a JSON string. If it fails to parse, the user
			// sees a toast and the activity finishes before any fragment is built.
			profileObj=new JSONObject(b.getString("profileObj"));
		} catch (JSONException e) {
			Toast.makeText(getApplicationContext(), "An error has occured. Please try again later.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
        String userID=b.getString("userID");
        int profileType=b.getInt("profileType");
        
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment=new MoreInfoFragment().create(profileObj, userID, profileType);
        // The fragment keeps its data only in fields set by create(), not in arguments, so
        // retaining the instance keeps that data across configuration changes.
        fragment.setRetainInstance(true);
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
        
    }
    
    @Override
	public void onStart()
	{
		super.onStart();
		// Paired with activityStop in onStop, so analytics sees each visible period of this
		// screen.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {

		// Up closes this screen. Any other item falls through and returns false, leaving it
		// unhandled.
		case android.R.id.home:// When the back arrow on the action bar is
								// pressed

			finish();
			return true;


		}
		return false;

	}// End onOptionsItemSelected()
    
}
