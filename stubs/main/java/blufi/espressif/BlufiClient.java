// Stand-in for the BluFi client library (no registry serves it): a small working replacement
// written from TaldadorProvisioningModule's calls. It uses the BluFi GATT service (0xFFFF; the
// phone writes 0xFF01, the device notifies on 0xFF02) with a plain framing of its own: a type byte,
// then its body. There is NO encryption: negotiateSecurity only asks the device to agree.
package blufi.espressif;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import blufi.espressif.params.BlufiConfigureParams;
import blufi.espressif.response.BlufiScanResult;
import blufi.espressif.response.BlufiStatusResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class BlufiClient {
  public static final UUID SERVICE = uuid(0xFFFF);
  public static final UUID WRITE = uuid(0xFF01);
  public static final UUID NOTIFY = uuid(0xFF02);
  public static final UUID CCCD = uuid(0x2902);
  /** Frame types. The device answers NEGOTIATE with a status byte, STATUS with the station status,
   *  WIFI_SCAN with entries (type, rssi, ssid length, ssid), ERROR with a little-endian int. */
  public static final int NEGOTIATE = 1, CUSTOM_DATA = 2, CONFIGURE = 3, STATUS = 4, WIFI_SCAN = 5,
      ERROR = 6;
  /** The error for a notification that does not decode. */
  public static final int CODE_INVALID_DATA = -1000;

  private final Context context;
  private final BluetoothDevice device;
  private final ArrayDeque<byte[]> writes = new ArrayDeque<>();
  private BlufiCallback callback = new BlufiCallback() {};
  private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {};
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic write;
  private volatile boolean closed;

  public BlufiClient(Context context, BluetoothDevice device) {
    this.context = context;
    this.device = device;
  }

  public static UUID uuid(int shortId) {
    return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
  }

  public void setBlufiCallback(BlufiCallback callback) { this.callback = callback; }

  public void setGattCallback(BluetoothGattCallback callback) { this.gattCallback = callback; }

  public void connect() {
    gatt = device.connectGatt(context, false, bridge, BluetoothDevice.TRANSPORT_LE);
  }

  public void negotiateSecurity() { post(NEGOTIATE, new byte[0]); }

  public void postCustomData(byte[] data) { post(CUSTOM_DATA, data); }

  /**
   * The op mode, SSID length, SSID and password go out together in one frame here; the BluFi
   * library sends the mode and the station settings as separate frames.
   */
  public void configure(BlufiConfigureParams params) {
    byte[] ssid = params.getStaSSIDBytes();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    body.write(params.getOpMode());
    body.write(ssid.length);
    body.write(ssid, 0, ssid.length);
    byte[] password = params.getStaPassword().getBytes(StandardCharsets.UTF_8);
    body.write(password, 0, password.length);
    post(CONFIGURE, body.toByteArray());
  }

  public void requestDeviceStatus() { post(STATUS, new byte[0]); }

  public void requestDeviceWifiScan() { post(WIFI_SCAN, new byte[0]); }

  public void close() {
    closed = true;
    BluetoothGatt value = gatt;
    if (value != null) {
      value.disconnect();
      value.close();
    }
  }

  /** Queues one frame; one write is outstanding at a time. */
  private void post(int type, byte[] body) {
    if (write == null) throw new IllegalStateException("BluFi service not prepared");
    byte[] frame = new byte[body.length + 1];
    frame[0] = (byte) type;
    System.arraycopy(body, 0, frame, 1, body.length);
    boolean idle;
    synchronized (writes) {
      idle = writes.isEmpty();
      writes.add(frame);
    }
    if (idle) writeHead();
  }

  private void writeHead() {
    byte[] frame;
    synchronized (writes) {
      frame = writes.peek();
    }
    if (frame == null || closed) return;
    write.setValue(frame);
    if (!gatt.writeCharacteristic(write)) written(BluetoothGatt.GATT_FAILURE);
  }

  private void written(int status) {
    byte[] frame;
    synchronized (writes) {
      frame = writes.poll();
    }
    if (frame == null) return;
    byte[] body = Arrays.copyOfRange(frame, 1, frame.length);
    switch (frame[0]) {
      case CUSTOM_DATA: callback.onPostCustomDataResult(this, status, body); break;
      case CONFIGURE: callback.onPostConfigureParams(this, status); break;
      case NEGOTIATE: if (status != 0) callback.onNegotiateSecurityResult(this, status); break;
      case STATUS: if (status != 0) callback.onDeviceStatusResponse(this, status, null); break;
      default: if (status != 0) callback.onDeviceScanResult(this, status, null);
    }
    writeHead();
  }

  private void received(byte[] value) {
    if (value == null || value.length < 1) {
      callback.onError(this, CODE_INVALID_DATA);
      return;
    }
    byte[] body = Arrays.copyOfRange(value, 1, value.length);
    try {
      switch (value[0]) {
        case NEGOTIATE: callback.onNegotiateSecurityResult(this, body[0]); break;
        case CUSTOM_DATA: callback.onReceiveCustomData(this, 0, body); break;
        case STATUS: callback.onDeviceStatusResponse(this, 0, new BlufiStatusResponse(body[0])); break;
        case WIFI_SCAN: callback.onDeviceScanResult(this, 0, networks(body)); break;
        case ERROR:
          callback.onError(this, (body[0] & 0xff) | (body[1] & 0xff) << 8 | (body[2] & 0xff) << 16
              | body[3] << 24);
          break;
        default: callback.onError(this, CODE_INVALID_DATA);
      }
    } catch (IndexOutOfBoundsException e) {
      callback.onError(this, CODE_INVALID_DATA);
    }
  }

  private static List<BlufiScanResult> networks(byte[] body) {
    List<BlufiScanResult> results = new ArrayList<>();
    for (int at = 0; at < body.length; ) {
      int length = body[at + 2] & 0xff;
      if (at + 3 + length > body.length) throw new IndexOutOfBoundsException();
      String ssid = new String(body, at + 3, length, StandardCharsets.UTF_8);
      results.add(new BlufiScanResult(body[at], ssid, body[at + 1]));
      at += 3 + length;
    }
    return results;
  }

  /**
   * Only connection-state and MTU events reach the callback set by setGattCallback here, whereas
   * the BluFi library also hands it discovery, descriptor and characteristic events.
   */
  private final BluetoothGattCallback bridge = new BluetoothGattCallback() {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      if (closed) return;
      gattCallback.onConnectionStateChange(gatt, status, newState);
      if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED
          && !gatt.discoverServices()) {
        callback.onGattPrepared(BlufiClient.this, BluetoothGatt.GATT_FAILURE, gatt);
      }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      if (!closed) gattCallback.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (closed) return;
      BluetoothGattService service = gatt.getService(SERVICE);
      BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY);
      BluetoothGattDescriptor descriptor = notify == null ? null : notify.getDescriptor(CCCD);
      write = service == null ? null : service.getCharacteristic(WRITE);
      if (status != BluetoothGatt.GATT_SUCCESS || write == null || descriptor == null
          || !gatt.setCharacteristicNotification(notify, true)) {
        callback.onGattPrepared(BlufiClient.this,
            status == BluetoothGatt.GATT_SUCCESS ? BluetoothGatt.GATT_FAILURE : status, gatt);
        return;
      }
      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
      if (!gatt.writeDescriptor(descriptor)) {
        callback.onGattPrepared(BlufiClient.this, BluetoothGatt.GATT_FAILURE, gatt);
      }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      if (!closed) callback.onGattPrepared(BlufiClient.this, status, gatt);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        int status) {
      if (!closed && WRITE.equals(characteristic.getUuid())) written(status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      if (!closed && NOTIFY.equals(characteristic.getUuid())) received(characteristic.getValue());
    }
  };
}
