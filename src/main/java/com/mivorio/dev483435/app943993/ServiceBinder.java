package com.mivorio.dev483435.app943993;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself. The reference is weak, so it may yield null once the
 * service is gone.
 */
public class ServiceBinder<S> extends Binder {

	/**
	 * get() yields null once the service has been collected; every caller must check.
	 */
	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		this.serviceRef = new WeakReference<>(service);
	}
}
