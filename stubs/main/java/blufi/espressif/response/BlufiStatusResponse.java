// Stand-in for the BluFi client library (no registry serves it): the device's station status.
package blufi.espressif.response;

public class BlufiStatusResponse {
  private final int staConnectionStatus;

  public BlufiStatusResponse(int staConnectionStatus) {
    this.staConnectionStatus = staConnectionStatus;
  }

  public int getStaConnectionStatus() { return staConnectionStatus; }
}
