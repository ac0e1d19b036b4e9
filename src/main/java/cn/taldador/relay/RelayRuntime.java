/*
 * Process-wide coordinator for one relay session at a time: start checks the caller, permission
 * and config JSON, then launches RelayService with the config and a new generation number. publish
 * and ended accept updates only for that generation, so reports from an older or stopping session
 * are ignored. Status is one map guarded by the class lock, replaced on each change and posted to
 * observers on the main thread as fresh copies.
 */
package cn.taldador.relay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RelayRuntime {

  public interface Observer {
    void changed(Map<String, Object> status);
  }

  /**
   * Copy-on-write so broadcast can iterate while watch and unwatch change the set from other
   * threads.
   */
  private static final CopyOnWriteArraySet<Observer> observers =
      new CopyOnWriteArraySet<>();
  private static final Handler main =
      new Handler(Looper.getMainLooper());
  /**
   * Replaced on every change and never modified in place; snapshot hands out copies.
   */
  private static Map<String, Object> current =
      status("stopped", 0, "");
  private static boolean active;
  private static boolean stopping;
  /**
   * Incremented on each start; the first start gets 1.
   */
  private static long generation;

  private RelayRuntime() {}

  public static synchronized Map<String, Object> snapshot() {
    return new HashMap<>(current);
  }

  /**
   * The initial snapshot is delivered on the main thread and skipped if the observer was removed
   * before it ran.
   */
  public static void watch(Observer observer) {
    observers.add(observer);
    main.post(() -> {
      if (observers.contains(observer)) {
        observer.changed(snapshot());
      }
    });
  }

  public static void unwatch(Observer observer) {
    observers.remove(observer);
  }

  private static Map<String, Object> status(
      String state,
      int streams,
      String error
  ) {
    Map<String, Object> value = new HashMap<>();
    value.put("state", state);
    value.put("streams", streams);
    value.put("error", error);
    return value;
  }

  /**
   * Called while holding the class lock, so the snapshot matches the state just set; each observer
   * gets its own copy, and one that throws does not stop the rest.
   */
  private static void broadcast() {
    Map<String, Object> value = snapshot();
    main.post(() -> {
      for (Observer observer : observers) {
        try {
          observer.changed(new HashMap<>(value));
        } catch (RuntimeException ignored) {
        }
      }
    });
  }

  public static String permissionError(Context context) {
    // BLUETOOTH_CONNECT is a runtime permission only from API 31; earlier versions always pass.
    if (Build.VERSION.SDK_INT >= 31
        && context.checkSelfPermission(
            Manifest.permission.BLUETOOTH_CONNECT
        ) != PackageManager.PERMISSION_GRANTED) {
      return "bluetooth_permission_required";
    }
    return "";
  }

  public static synchronized void start(
      Context context,
      String configJson
  ) throws Exception {
    if (!(context instanceof Activity)) {
      throw new IllegalStateException("start_from_visible_page");
    }
    if (active) {
      throw new IllegalStateException("relay_busy");
    }
    String error = permissionError(context);
    if (!error.isEmpty()) {
      throw new SecurityException(error);
    }
    // Parsed only to validate, so a bad config throws before any state changes.
    new Config(configJson);
    active = true;
    stopping = false;
    long value = ++generation;
    current = status("starting", 0, "");
    broadcast();
    Intent intent = new Intent(
        context,
        RelayService.class
    )
        .putExtra("config", configJson)
        .putExtra("generation", value);
    try {
      if (Build.VERSION.SDK_INT >= 26) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (RuntimeException e) {
      // A failed service start goes through ended so active is reset before the exception is
      // rethrown.
      ended(value, "service_start_failed");
      throw e;
    }
  }

  /**
   * Only marks the session stopping, which makes valid false; active stays true until ended
   * arrives, so start keeps throwing relay_busy until then.
   */
  public static synchronized void stop(Context context) {
    if (!active) return;
    stopping = true;
    current = status("stopping", 0, "");
    broadcast();
    context.stopService(
        new Intent(context, RelayService.class)
    );
  }

  static synchronized boolean valid(long value) {
    return active && !stopping && value == generation;
  }

  static synchronized void publish(
      long value,
      String state,
      int streams,
      String error
  ) {
    if (!valid(value)) return;
    current = status(state, streams, error);
    broadcast();
  }

  static synchronized void ended(
      long value,
      String error
  ) {
    // A stale generation is ignored; unlike publish, it is still accepted while stopping.
    if (value != generation) return;
    active = false;
    stopping = false;
    current = status("stopped", 0, error);
    broadcast();
  }

  /**
   * Each invalid field throws IllegalArgumentException with an error code; malformed JSON or
   * missing required keys throw JSONException.
   */
  static final class Config {
    final String device;
    final int mtu;
    final Map<Integer, StreamRelay.Route> routes =
        new HashMap<>();

    Config(String raw) throws JSONException {
      JSONObject object = new JSONObject(raw);
      // Uppercased before the case-insensitive check, so "aa:bb:cc:dd:ee:ff" is stored as
      // "AA:BB:CC:DD:EE:FF".
      device = object.optString("deviceId").toUpperCase(Locale.US);
      if (!device.matches(
          "(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}"
      )) {
        throw new IllegalArgumentException(
            "device_required"
        );
      }
      mtu = object.optInt("mtu", 247);
      if (mtu < 23 || mtu > 517) {
        throw new IllegalArgumentException("invalid_mtu");
      }
      JSONArray array = object.getJSONArray("routes");
      // Between 1 and 16 routes, with unique ids in 1..65535.
      if (array.length() < 1 || array.length() > 16) {
        throw new IllegalArgumentException(
            "invalid_routes"
        );
      }
      for (int index = 0; index < array.length(); index += 1) {
        JSONObject route = array.getJSONObject(index);
        int id = route.getInt("id");
        if (id < 1 || id > 65535 || routes.containsKey(id)) {
          throw new IllegalArgumentException(
              "invalid_route_id"
          );
        }
        routes.put(
            id,
            new StreamRelay.Route(
                route.getString("host"),
                route.getInt("port")
            )
        );
      }
    }
  }
}
