/*
 * A plain LinearLayout with the two-argument constructor that layout inflation calls, so entries
 * can be declared in XML.
 */
package com.cymeren.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * One entry of the main menu. The menu tells entries apart by this container's id.
 */
public class MenuItem extends LinearLayout {

	public MenuItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
