/*
 * Handles an incoming intent whose data URI starts with "myetrainingstrava" by passing that URI to
 * the shared StravaClient instance and closing the activity one second later. A URI with any other
 * prefix is only logged, and then the activity stays open. The Handler created in onCreate is what
 * later runs finish().
 */
package com.torritix.myetraining.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.torritix.myetraining.social.StravaClient;
import com.torritix.myetraining.utils.Logging;

public class DeepLinkActivity extends Activity {

	//**********************
	//* Instance attributes *
	//**********************
	
	private Handler mHandler;
	
	//**********************************
	//* Activity lifecycle listener(s) *
	//**********************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		mHandler = new Handler();
		
		Intent intent = getIntent();
		if(intent != null)
		{
			Uri data = intent.getData();
			if(data!=null)
			{
				String uri = data.toString();
				Logging.debug("Received call with uri "+uri);
				if(uri.startsWith("myetrainingstrava"))
				{
					StravaClient.getInstance().processCallbackUri(data);
					terminateAfter(1000);
				}
			}
		}
		

	}
	
	//*******************
	//* Convenient methods *
	//*******************

	private void terminateAfter(long pDelayInMillis) {
		// The handler is created in onCreate, so this must not be called before onCreate has run.
		// finish() then runs on the handler's thread once the delay has passed.
		mHandler.postDelayed(new Runnable() {

			public void run() {
				finish();
			}
		}, pDelayInMillis);
	}
	
}
