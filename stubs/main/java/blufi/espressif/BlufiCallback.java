// Stand-in for the BluFi client library (no registry serves it): the events of BlufiClient.
package blufi.espressif;

import android.bluetooth.BluetoothGatt;

import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.util.List;

public abstract class BlufiCallback {
  public void onGattPrepared(BlufiClient client, int status, BluetoothGatt gatt) {}

  public void onNegotiateSecurityResult(BlufiClient client, int status) {}

  public void onPostCustomDataResult(BlufiClient client, int status, byte[] data) {}

  public void onReceiveCustomData(BlufiClient client, int status, byte[] data) {}

  public void onPostConfigureParams(BlufiClient client, int status) {}

  public void onDeviceStatusResponse(BlufiClient client, int status, BlufiStatusResponse response) {}

  public void onDeviceScanResult(BlufiClient client, int status, List<BlufiScanResult> results) {}

  public void onError(BlufiClient client, int errCode) {}
}
