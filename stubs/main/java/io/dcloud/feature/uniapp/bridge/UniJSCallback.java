// Stand-in for DCloud's uni-app host: a JS callback; invoke answers once, invokeAndKeepAlive keeps it.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
  void invoke(Object data);

  void invokeAndKeepAlive(Object data);
}
