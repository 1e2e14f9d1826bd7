/*
 * A local binder that holds a reference to its service and returns that same instance to clients,
 * so it only works for clients in the same process.
 */
package com.belvotor.lagumansyurslengkap;

import android.os.Binder;

/** The binder a service hands its bound clients: it gives the service back to them. */
public class ServiceBinder<T> extends Binder {
  private final T service;

  public ServiceBinder(final T service) {
    this.service = service;
  }

  public T getService() {
    return service;
  }
}
