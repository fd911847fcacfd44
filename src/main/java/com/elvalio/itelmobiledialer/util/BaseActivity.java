package com.elvalio.itelmobiledialer.util;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens. It hands the application context to Strings, so code
 * without a context of its own can read string resources.
 */
public class BaseActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Strings.init(this);
		super.onCreate(savedInstanceState);
	}
}
