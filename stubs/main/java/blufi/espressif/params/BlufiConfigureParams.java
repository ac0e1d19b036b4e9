// Stand-in for the BluFi client library (no registry serves it): the WiFi settings to send.
package blufi.espressif.params;

public class BlufiConfigureParams {
  private int opMode;
  private byte[] staSSIDBytes = new byte[0];
  private String staPassword = "";

  public int getOpMode() { return opMode; }

  public void setOpMode(int opMode) { this.opMode = opMode; }

  public byte[] getStaSSIDBytes() { return staSSIDBytes; }

  public void setStaSSIDBytes(byte[] staSSIDBytes) { this.staSSIDBytes = staSSIDBytes; }

  public String getStaPassword() { return staPassword; }

  public void setStaPassword(String staPassword) { this.staPassword = staPassword; }
}
