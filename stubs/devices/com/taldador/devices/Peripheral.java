// Stand-in for a BLE peripheral, played through Robolectric's Bluetooth shadows: when the phone
// connects to its address it serves its GATT services, sees what the phone writes and sends
// notifications. Its events reach the phone on the main looper, as the system's binder calls would.
package com.taldador.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

public abstract class Peripheral {
  public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final String address;
  protected final Handler radio = new Handler(Looper.getMainLooper());
  private final BluetoothGattCharacteristic notify;
  private final BluetoothGattService service;
  private volatile BluetoothGatt gatt;
  private volatile BluetoothGattCallback phone;

  /** Serves service, whose notify characteristic gets a CCCD; the phone's Bluetooth is on. */
  protected Peripheral(String address, BluetoothGattService service, BluetoothGattCharacteristic notify) {
    this.address = address;
    this.service = service;
    this.notify = notify;
    notify.addDescriptor(new BluetoothGattDescriptor(CCCD,
        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter.getRemoteDevice(address)).setGattConnectionInterceptor(this::connected);
  }

  /** Adds a characteristic to service and gives it back. */
  protected static BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
    BluetoothGattCharacteristic characteristic =
        new BluetoothGattCharacteristic(uuid, properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
    service.addCharacteristic(characteristic);
    return characteristic;
  }

  /** Called with each value that the phone writes. */
  protected abstract void received(UUID characteristic, byte[] value);

  private void connected(BluetoothGatt connection) {
    ShadowBluetoothGatt shadow = shadowOf(connection);
    gatt = connection;
    phone = shadow.getGattCallback();
    shadow.addDiscoverableService(service);
    shadow.allowCharacteristicNotification(notify);
    shadow.setGattCallback(new Forward());
    radio.post(() -> shadow.notifyConnection(address));
  }

  /** Sends value as a notification of the notify characteristic. */
  public void notifyPhone(byte[] value) {
    radio.post(() -> {
      // As the system does: the value is set, and the callback's default hands it to the older
      // two-argument form.
      notify.setValue(value);
      phone.onCharacteristicChanged(gatt, notify, value);
    });
  }

  /** Drops the link, as a device that goes away. */
  public void disconnect() {
    radio.post(() -> shadowOf(gatt).notifyDisconnection(address));
  }

  /**
   * Only these five events are passed on. BluetoothGattCallback's other methods do nothing by
   * default, so read, RSSI and PHY events never reach the phone's callback, whereas a real
   * connection would deliver them.
   */
  private final class Forward extends BluetoothGattCallback {
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      phone.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      phone.onMtuChanged(gatt, mtu, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      phone.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
      phone.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
        int status) {
      byte[] value = characteristic.getValue().clone();
      phone.onCharacteristicWrite(gatt, characteristic, status);
      received(characteristic.getUuid(), value);
    }
  }
}
