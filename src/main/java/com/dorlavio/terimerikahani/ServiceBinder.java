package com.dorlavio.terimerikahani;

import android.os.Binder;

/**
 * Hands a bound caller the service itself; it only works within the service's own process.
 */
public class ServiceBinder<T> extends Binder
{
	private final T service;

	public ServiceBinder(T service)
	{
		this.service = service;
	}

	public T getService()
	{
		// The same instance every time, the one passed to the constructor.
		return service;
	}
}
