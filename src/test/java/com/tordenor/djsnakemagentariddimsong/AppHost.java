/*
 * Keeps one instance per service class in a map, creating each through Robolectric on first use.
 * It registers their binders with the shadow application, so bindService hands out the real
 * service objects. launch and rotate drive an activity and then call run, which takes
 * started-service intents in order and prints broadcasts and requests as they happen. An
 * IntentService is destroyed and dropped from the map after each request, so its state never
 * survives to the next one; other services live as long as the host.
 */
package com.tordenor.djsnakemagentariddimsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part under Robolectric: launches a screen through its manifest entry, creates
 * the services that the app starts and binds, runs their requests and delivers the broadcasts
 * back.
 */
final class AppHost {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * Keyed by class name; holds at most one live instance per service class.
   */
  private final Map<String, Service> services = new HashMap<String, Service>();
  /** The intents the screens bind with; Robolectric records each as started too. */
  private final List<Intent.FilterComparison> binds = new ArrayList<Intent.FilterComparison>();
  /**
   * How many recorded broadcasts have already been printed, so that each is printed once.
   */
  private int broadcastsShown;

  AppHost() {
    // Binding hands the client the service that onBind answers: the player for any bind, each
    // service below for a bind with its START action.
    final ComponentName player = new ComponentName(app, AudioService.class);
    // service(AudioService.class) creates the player here, so the host has one from the start.
    shadowOf(app).setComponentNameAndServiceForBindService(player,
        service(AudioService.class).onBind(null));
    bindable(AudioService.class, AudioService.ACTION_START);
    bindable(AudioCacheService.class, "com.tordenor.djsnakemagentariddimsong.AudioCache.action.START");
  }

  private void bindable(final Class<? extends Service> type, final String action) {
    final Intent bind = new Intent(action, null, app, type);
    // Only an intent that filter-equals this one gets the binder; the same intent is remembered so
    // that run can skip it.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
        service(type).onBind(null));
    binds.add(new Intent.FilterComparison(bind));
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(final Class<T> type) {
    Service service = services.get(type.getName());
    if (service == null) {
      // create() runs onCreate, so the service is ready before its first request or bind.
      service = Robolectric.buildService(type).create().get();
      services.put(type.getName(), service);
    }
    return (T) service;
  }

  /**
   * Launches the screen whose manifest entry is a launcher for the class, and runs what it
   * starts.
   */
  <T extends Activity> ActivityController<T> launch(final Class<T> screen) {
    final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    for (final ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
      if (info.activityInfo.name.equals(screen.getName())) {
        final Intent intent = new Intent(main)
            .setComponent(new ComponentName(app, info.activityInfo.name));
        // setup() takes the screen through create, start and resume before run handles whatever it
        // started.
        final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        run();
        return controller;
      }
    }
    throw new AssertionError(screen.getName() + " has no launcher entry");
  }

  /**
   * Runs every started service request in turn, an IntentService's on its worker thread, until
   * nothing is left to do.
   */
  void run() {
    // The loop goes on after each request, because a service may start further services or send
    // broadcasts that start more work.
    while (true) {
      ShadowLooper.idleMainLooper();
      final List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
      // Prints only the broadcasts sent since the last pass, marking each with <-.
      for (; broadcastsShown < broadcasts.size(); broadcastsShown++) {
        System.out.println("   <- " + broadcasts.get(broadcastsShown).getAction());
      }
      // Returns null once every recorded start has been taken, which ends the loop.
      final Intent intent = shadowOf(app).getNextStartedService();
      if (intent == null) {
        return;
      }
      if (binds.contains(new Intent.FilterComparison(intent))) {
        // Robolectric records a bind's intent as started too; binding starts nothing.
        continue;
      }
      System.out.println("   -> " + ((intent.getAction() != null) ? intent.getAction()
          : intent.getComponent().getClassName()));
      try {
        final Service service = service(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        service.onStartCommand(intent, 0, 1);
        if (service instanceof IntentService) {
          // Idling the service's own looper makes it handle its queued intent before the loop goes
          // on.
          shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
          // Its requests done, Android destroys it; a later request gets a new one.
          service.onDestroy();
          services.remove(service.getClass().getName());
        }
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /**
   * Turns the screen. Android shows the screen's managed dialogs again on the new instance,
   * created and prepared from its restored state; Robolectric's showDialog keeps them apart from
   * that, so this does it.
   */
  <T extends Activity> void rotate(final ActivityController<T> controller) {
    final Map<Integer, Dialog> dialogs =
        ReflectionHelpers.getField(shadowOf(controller.get()), "dialogForId");
    final List<Integer> showing = new ArrayList<Integer>();
    for (final Map.Entry<Integer, Dialog> dialog : dialogs.entrySet()) {
      if (dialog.getValue().isShowing()) {
        showing.add(dialog.getKey());
      }
    }
    controller.recreate();
    for (final int id : showing) {
      controller.get().showDialog(id);
    }
    run();
  }

  /**
   * The titles of a screen's rows, as shown.
   */
  static List<String> rowTitles(final Activity screen) {
    final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // Zero specs are UNSPECIFIED and let the list size itself; the fixed 1080 by 5000 layout
    // bounds how many rows get laid out and read.
    list.measure(0, 0);
    list.layout(0, 0, 1080, 5000);
    final List<String> titles = new ArrayList<String>();
    for (int i = 0; i < list.getChildCount(); i++) {
      titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()
          .toString());
    }
    return titles;
  }
}
