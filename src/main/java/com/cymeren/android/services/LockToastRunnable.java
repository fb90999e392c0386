/*
 * Shows the full-screen lock toast from Utils, on whichever thread's Handler posts it.
 */
package com.cymeren.android.services;

import android.content.Context;

import com.cymeren.android.utils.Utils;

public class LockToastRunnable implements Runnable{

	private Context context;
	
	LockToastRunnable(Context ctx){
		this.context = ctx;
	}
	
	@Override
	public void run() {
		Utils.createFullScreenToast(context.getApplicationContext()).show();
	}

}
