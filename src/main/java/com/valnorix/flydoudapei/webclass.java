/*
 * Shown when a listing page can't be fetched. One button opens the system's wireless settings; the
 * other relaunches indexclass in a fresh task, so the list starts again from its first page.
 */
package com.valnorix.flydoudapei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

/**
 * Network-failure dialog: 设置 opens the network settings, 重新启动 starts the app afresh.
 */
public class webclass extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webdialog);
		findViewById(R.id.button_dialog_set).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		findViewById(R.id.button_dialog_restart).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(webclass.this, indexclass.class);
				// CLEAR_TASK together with NEW_TASK removes every activity in the task, this
				// dialog included, before indexclass starts.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		});
	}
}
