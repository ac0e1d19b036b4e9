// Stand-in for the BluFi client library (no registry serves it): one network of the device's scan.
package blufi.espressif.response;

public class BlufiScanResult {
  public static final int TYPE_WIFI = 1;

  private final int type;
  private final String ssid;
  private final int rssi;

  public BlufiScanResult(int type, String ssid, int rssi) {
    this.type = type;
    this.ssid = ssid;
    this.rssi = rssi;
  }

  public int getType() { return type; }

  public String getSsid() { return ssid; }

  public int getRssi() { return rssi; }
}
