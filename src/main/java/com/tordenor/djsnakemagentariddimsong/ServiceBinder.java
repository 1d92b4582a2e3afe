/*
 * Holds the service only weakly, so the binder does not keep it alive; get() returns null once the
 * service is collected.
 */
package com.tordenor.djsnakemagentariddimsong;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its in-process service.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceReference;

  public ServiceBinder(final T service) {
    serviceReference = new WeakReference<T>(service);
  }
}
