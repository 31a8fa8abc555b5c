package com.mivorio.dev137436.app441988;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients bound to it, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
