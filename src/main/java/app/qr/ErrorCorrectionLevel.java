/*
 * Each level carries a two-bit code, and levelsByBits holds the levels indexed by that code.
 */
package app.qr;

public enum ErrorCorrectionLevel {

  L(1), M(0), Q(3), H(2);

  private final static ErrorCorrectionLevel[] levelsByBits = {
      M, L, H, Q
  };
  private final int              bits;

  ErrorCorrectionLevel(int bits) {
    this.bits = bits;
  }

  public int getBits() {
    return bits;
  }
}
