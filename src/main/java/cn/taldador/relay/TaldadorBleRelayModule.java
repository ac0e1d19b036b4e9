/*
 * Exposes the relay to uni-app JavaScript: start, stop and getStatus forward to RelayRuntime and
 * answer with an ok flag plus an error code or the status map. watchStatus registers one
 * keep-alive callback per module instance as a runtime observer, removed on unwatchStatus or when
 * the activity is destroyed.
 */
package cn.taldador.relay;

import android.content.Context;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

public final class TaldadorBleRelayModule extends UniModule {

  private RelayRuntime.Observer observer;

  private Context context() {
    if (mUniSDKInstance == null || mUniSDKInstance.getContext() == null)
      throw new IllegalStateException("uni_context_missing");
    return mUniSDKInstance.getContext();
  }

  private void reply(UniJSCallback callback, String error) {
    if (callback == null) return;
    Map<String, Object> result = new HashMap<>();
    result.put("ok", error == null);
    if (error != null) result.put("error", error);
    callback.invoke(result);
  }

  @UniJSMethod(uiThread = true)
  public void start(String configJson, UniJSCallback callback) {
    try {
      RelayRuntime.start(context(), configJson);
      reply(callback, null);
    } catch (Exception e) {
      // The exception message is passed through as the error code, with a generic code when it is
      // null.
      reply(callback, e.getMessage() == null ? "relay_start_failed" : e.getMessage());
    }
  }

  @UniJSMethod(uiThread = true)
  public void stop(UniJSCallback callback) {
    RelayRuntime.stop(context());
    // Reports ok even when no relay was running.
    reply(callback, null);
  }

  @UniJSMethod(uiThread = true)
  public void getStatus(UniJSCallback callback) {
    if (callback != null) callback.invoke(RelayRuntime.snapshot());
  }

  @UniJSMethod(uiThread = true)
  public void watchStatus(UniJSCallback callback) {
    // Replaces any earlier watcher, so one module keeps at most one observer.
    unwatchStatus();
    if (callback == null) return;
    // Keep-alive invocation lets the same JavaScript callback receive every later status change.
    observer = callback::invokeAndKeepAlive;
    RelayRuntime.watch(observer);
  }

  @UniJSMethod(uiThread = true)
  public void unwatchStatus() {
    if (observer == null) return;
    RelayRuntime.unwatch(observer);
    observer = null;
  }

  @Override
  public void onActivityDestroy() {
    unwatchStatus();
    super.onActivityDestroy();
  }
}
