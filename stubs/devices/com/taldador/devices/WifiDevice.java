// Stand-in for the BluFi WiFi device: serves the BluFi service (0xFFFF: the phone writes 0xFF01, the
// device notifies on 0xFF02), reads the frames that the BlufiClient replacement writes and answers
// with notifications computed from them: its identity, a custom_config_ack echoing the request_id of
// the payload it got, its station status and its WiFi list.
package com.taldador.devices;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import blufi.espressif.BlufiClient;
import blufi.espressif.response.BlufiScanResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class WifiDevice extends Peripheral {
  /** The fields of its taldador_identity reply. */
  public final JSONObject identity = new JSONObject();
  /** The networks it sees: ssid, rssi, in scan order. */
  public final List<Object[]> networks = new ArrayList<>();
  /** The station status it answers to each poll, in turn; the last one stays. */
  public final ArrayDeque<Integer> stationStatuses = new ArrayDeque<>(List.of(0));
  /** Frame types it leaves unanswered. */
  public final Set<Integer> silent = new HashSet<>();
  /** When set, it rejects a custom config with this error_code. */
  public String rejectCode;
  /** When set, it answers the security negotiation with this BluFi error. */
  public Integer negotiationError;
  /** What it received: custom payloads, then the WiFi credentials. */
  public final List<String> customData = new ArrayList<>();
  public String ssid;
  public String password;

  public WifiDevice(String address) {
    this(address, new BluetoothGattService(BlufiClient.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY));
  }

  private WifiDevice(String address, BluetoothGattService service) {
    super(address, service, add(service, BlufiClient.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    add(service, BlufiClient.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE);
  }

  @Override
  protected void received(UUID characteristic, byte[] value) {
    int type = value[0];
    byte[] body = Arrays.copyOfRange(value, 1, value.length);
    if (type == BlufiClient.CONFIGURE) {
      ssid = new String(body, 2, body[1], StandardCharsets.UTF_8);
      password = new String(body, 2 + body[1], body.length - 2 - body[1], StandardCharsets.UTF_8);
    } else if (type == BlufiClient.CUSTOM_DATA) {
      customData.add(new String(body, StandardCharsets.UTF_8));
    }
    if (silent.contains(type)) return;
    switch (type) {
      case BlufiClient.NEGOTIATE:
        if (negotiationError != null) error(negotiationError);
        else reply(type, new byte[] {0});
        break;
      case BlufiClient.CUSTOM_DATA:
        reply(type, answer(new String(body, StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8));
        break;
      case BlufiClient.STATUS:
        int status = stationStatuses.size() > 1 ? stationStatuses.poll() : stationStatuses.peek();
        reply(type, new byte[] {(byte) status});
        break;
      case BlufiClient.WIFI_SCAN:
        ByteArrayOutputStream list = new ByteArrayOutputStream();
        for (Object[] network : networks) {
          byte[] name = ((String) network[0]).getBytes(StandardCharsets.UTF_8);
          list.write(BlufiScanResult.TYPE_WIFI);
          list.write((Integer) network[1]);
          list.write(name.length);
          list.write(name, 0, name.length);
        }
        reply(type, list.toByteArray());
        break;
      default:
    }
  }

  private JSONObject answer(String text) {
    try {
      JSONObject request = new JSONObject(text);
      if ("get_identity".equals(request.optString("type"))) {
        return new JSONObject(identity.toString()).put("type", "taldador_identity");
      }
      JSONObject ack = new JSONObject().put("type", "custom_config_ack")
          .put("request_id", request.optString("request_id"));
      return rejectCode == null ? ack.put("status", "ok") : ack.put("status", "error").put("error_code", rejectCode);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  private void reply(int type, byte[] body) {
    byte[] frame = new byte[body.length + 1];
    frame[0] = (byte) type;
    System.arraycopy(body, 0, frame, 1, body.length);
    notifyPhone(frame);
  }

  /** Sends a BluFi error code. */
  public void error(int code) {
    reply(BlufiClient.ERROR, new byte[] {(byte) code, (byte) (code >> 8), (byte) (code >> 16), (byte) (code >> 24)});
  }
}
