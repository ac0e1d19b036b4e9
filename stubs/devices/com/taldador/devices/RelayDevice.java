// Stand-in for the BLE relay peripheral: serves the relay service with its RX (the phone writes)
// and TX (notify) characteristics, keeps the frames that the phone writes, and sends Wire frames.
package com.taldador.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import cn.taldador.relay.Wire;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public final class RelayDevice extends Peripheral {
  public static final UUID SERVICE = UUID.fromString("f18b1001-32d5-4c6e-9bf0-131428845dc0");
  public static final UUID RX = UUID.fromString("f18b1002-32d5-4c6e-9bf0-131428845dc0");
  public static final UUID TX = UUID.fromString("f18b1003-32d5-4c6e-9bf0-131428845dc0");
  /** Another service, served in place of the relay service by a device that lacks it. */
  public static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

  /** What the phone wrote, decoded, in order. */
  public final LinkedBlockingQueue<Wire> written = new LinkedBlockingQueue<>();
  public final long epoch;

  public RelayDevice(String address, long epoch, boolean servesRelay) {
    this(address, epoch, new BluetoothGattService(servesRelay ? SERVICE : BATTERY,
        BluetoothGattService.SERVICE_TYPE_PRIMARY));
  }

  private RelayDevice(String address, long epoch, BluetoothGattService service) {
    super(address, service, add(service, TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    this.epoch = epoch;
    add(service, RX, BluetoothGattCharacteristic.PROPERTY_WRITE);
  }

  @Override
  protected void received(UUID characteristic, byte[] value) {
    written.add(Wire.decode(value, Wire.MAX_VALUE));
  }

  /** Sends one frame of this device's epoch. */
  public void send(int kind, int stream, long offset, byte[] body) {
    notifyPhone(Wire.packet(kind, stream, epoch, offset, body));
  }
}
