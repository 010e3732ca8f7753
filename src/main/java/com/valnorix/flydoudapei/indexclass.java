/*
 * Forwards at once to FlydoudapeiActivity with pd 3, the category title and its listing URL. It
 * then finishes, so Back from the list does not land on this empty screen.
 */
package com.valnorix.flydoudapei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the outfit list of the 服装搭配 category with the extras FlydoudapeiActivity reads.
 */
public class indexclass extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(indexclass.this, FlydoudapeiActivity.class);
		intent.putExtra("pd", 3);
		intent.putExtra("title", "服装搭配");
		intent.putExtra("href", "http://www.love84.com/fushi/dapei/");
		startActivity(intent);
		finish();
	}
}
