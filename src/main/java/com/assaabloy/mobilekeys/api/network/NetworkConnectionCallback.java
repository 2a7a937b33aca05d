/*
 * Turns NetworkConnectionEvent data into calls on a NetworkConnectionListener. The constructor
 * gives the EventReceiver2 base the context, the event class and a dispatcher lambda. The
 * overridden register, unregister and onEvent methods only pass through to the base class.
 */
package com.assaabloy.mobilekeys.api.network;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import app.reflect.EventReceiver2;

public class NetworkConnectionCallback extends EventReceiver2<NetworkConnectionListener> {

  public NetworkConnectionCallback(Context context) {
    super(
        context,
        NetworkConnectionEvent.class,
        (NetworkConnectionListener listener, Object data) -> {
          // The cast assumes the data is a NetworkConnectionEvent; any other object throws
          // ClassCastException here.
          NetworkConnectionEvent event = (NetworkConnectionEvent) data;
          // An event type outside these three cases reaches no listener method.
          switch (event.getEventType()) {
            case OPENED:
              listener.onNetworkSessionOpened(event.getIdentifier());
              break;
            case CLOSED:
              listener.onNetworkSessionClosed(event.getIdentifier());
              break;
            case INFO:
              listener.onNetworkSessionInfo(event.getIdentifier(), event.getInfo());
              break;
          }
        });
  }

  @Override
  public void registerReceiver(NetworkConnectionListener listener) {
    super.registerReceiver(listener);
  }

  @Override
  public void unregisterReceiver() {
    super.unregisterReceiver();
  }

  @Override
  public void onEvent(@NotNull Object data) {
    super.onEvent(data);
  }
}
