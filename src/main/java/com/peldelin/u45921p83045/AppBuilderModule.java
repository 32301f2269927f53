package com.peldelin.u45921p83045;

import android.app.Activity;
import android.os.Bundle;

import java.io.Serializable;

/**
 * Base of the plug-in's activities. onCreate hands over to create(), and the session value set with
 * setSession comes back from getSession when the activity is re-created.
 */
public abstract class AppBuilderModule extends Activity {

	private Serializable session = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A first start brings no saved state, so session stays null until setSession is called.
		if (savedInstanceState != null) {
			session = savedInstanceState.getSerializable("session");
		}
		// create() runs after the session is restored, so a subclass can read getSession inside
		// it.
		create();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("session", session);
	}

	public abstract void create();

	public Object getSession() {
		return session;
	}

	public void setSession(Serializable session) {
		this.session = session;
	}
}
