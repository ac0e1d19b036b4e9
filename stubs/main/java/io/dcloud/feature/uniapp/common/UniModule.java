// Stand-in for DCloud's uni-app host: the base of a native module; the host sets mUniSDKInstance.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
  public UniSDKInstance mUniSDKInstance;

  public void onActivityDestroy() {}
}
