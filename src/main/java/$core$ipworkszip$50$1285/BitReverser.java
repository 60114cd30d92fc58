package $core$ipworkszip$50$1285;

/**
 * Reverses the low 16 bits of a code, so that a code left-aligned in 16 bits becomes the index of
 * its bits in stream order, first bit lowest: reverse(0x8000) is 1.
 */
public class BitReverser {

  /* Nothing to prepare: reverse needs no table. */
  public static void init() {
  }

  /* Bits above the low 16 are dropped. */
  public static int reverse(int c) {
    return Integer.reverse(c << 16);
  }

}
