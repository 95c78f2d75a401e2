/*
 * Creates the Model singleton when the app process starts and keeps it in a static field for
 * global access.
 */
package com.dorvovik.model;

import android.app.Application;

public class DorvovikApp extends Application {
	
	public static Model mModel;
	
	@Override
	public void onCreate() {
		Model.create(this);
		mModel = Model.instance();
		super.onCreate();
	}	

}
