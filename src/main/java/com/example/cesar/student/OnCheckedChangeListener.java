/*
 * Callback that reports a FloatingActionButton's new checked state to a listener.
 */
package com.example.cesar.student;

import com.zaldelix.cesar.student.FloatingActionButton;

public interface OnCheckedChangeListener {
	public void onCheckedChanged(FloatingActionButton boton, boolean isChecked);
}
