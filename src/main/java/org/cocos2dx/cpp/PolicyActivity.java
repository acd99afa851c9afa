/*
 * Shows the policy screen and records the user's consent in private preferences ("POLICY" file,
 * "POLICYAGREE" key). If consent was stored earlier, onCreate forwards straight to AppActivity.
 * Tapping agree stores the flag and opens AppActivity, while tapping disagree closes this screen.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import jp.kingsoft.VirusVsVirus2.R;

public class PolicyActivity extends Activity implements OnClickListener{

	 SharedPreferences sp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.policy_layout);
		
		sp = this.getSharedPreferences("POLICY", Context.MODE_PRIVATE);
		boolean agree = sp.getBoolean("POLICYAGREE", false);
		
		TextView txtAgree = (TextView)findViewById(R.id.agree_policy);
		TextView txtDisagree = (TextView)findViewById(R.id.disagree_policy);
		
		txtAgree.setOnClickListener(this);
		txtDisagree.setOnClickListener(this);
		
		TextView textPersonalPolicy = (TextView)findViewById(R.id.text_personal_policy);
		TextView textKingsoftPolicy = (TextView)findViewById(R.id.text_kingsoft_policy);
		// LinkMovementMethod makes links inside these texts respond to taps.
		textPersonalPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		textKingsoftPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		
		
		// This activity is not finished when forwarding, so it stays in the back stack beneath
		// AppActivity. Any launch failure is swallowed.
		if(agree){
			try {
				Intent intent = new Intent();
				intent.setClass(this, AppActivity.class);
				startActivity(intent);
			} catch (Exception e) {
			}
		}
		
	}
	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.agree_policy:
			// commit writes synchronously, so the flag is saved before AppActivity starts.
			sp.edit().putBoolean("POLICYAGREE", true).commit();
			Intent intent = new Intent();
			intent.setClass(PolicyActivity.this, AppActivity.class);
			startActivity(intent);
			break;
		case R.id.disagree_policy:
			finish();
			break;
		default:
			break;
		}
		
	}

}
