/*
 * Launcher activity that adds nothing of its own and leaves all setup to
 * AppcloudMainActivity.onCreate.
 */
package com.obvanex.appcloud.app_appdiy638;

import android.os.Bundle;

import com.obvanex.appcloud.activity.AppcloudMainActivity;

public class AppMain extends AppcloudMainActivity {
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
}
