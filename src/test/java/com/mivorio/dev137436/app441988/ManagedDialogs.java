package com.mivorio.dev137436.app441988;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The device's managed dialogs: Robolectric's Activity prepares a dialog only when it creates it
 * and keeps it out of the saved state; Android prepares it on every show and restores it after a
 * rotation. This runs Android's own showDialog, dismissDialog and removeDialog.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity
{
	@RealObject
	private Activity activity;

	@Implementation
	protected void showDialog(int id)
	{
		reflector(Real.class, activity).showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args)
	{
		return reflector(Real.class, activity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id)
	{
		reflector(Real.class, activity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id)
	{
		reflector(Real.class, activity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface Real
	{
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
