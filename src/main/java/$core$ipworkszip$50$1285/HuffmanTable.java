package $core$ipworkszip$50$1285;

public class HuffmanTable {
  public static final int MAX_BITS = 15;
  private short[] table;

  public static HuffmanTable fixedLiteral() {
    try {
      byte[]
          codeLengths = new byte[288];
      int i = 0;
      while (i < 144) {
        codeLengths[i++] = 8;
      }
      while (i < 256) {
        codeLengths[i++] = 9;
      }
      while (i < 280) {
        codeLengths[i++] = 7;
      }
      while (i < 288) {
        codeLengths[i++] = 8;
      }
      return new HuffmanTable(codeLengths);
    }
    catch (HuffmanException ex) {
      return null;
    }
  }

  public static HuffmanTable fixedDistance() {
    try {
      byte[] codeLengths = new byte[32];

      for (int i = 0; i < 32; i++) {
        codeLengths[i] = 5;
      }

      return new HuffmanTable(codeLengths);
    }
    catch (HuffmanException ex) {
      return null;
    }
  }

  public HuffmanTable(byte[] codeLengths) throws HuffmanException {
    BitReverser.init();
    build(codeLengths);
  }

  private void build(byte[] codeLengths) throws HuffmanException {
    //Parameter names and variable names reflect those
    // used in RFC 1951 section 3.2.2

    //number of codes with length = index
    int[] bl_counts = new int[MAX_BITS+1];
    for (int i = 0; i < MAX_BITS+1; i++) {
      bl_counts[i] = 0;
    }

    //first code for a given code length
    int[] next_code = new int[MAX_BITS+1];
    for (int i = 0; i < MAX_BITS+1; i++) {
      next_code[i] = 0;
    }

    //fill bl_counts
    for (int n = 0; n < codeLengths.length; n++) {
      if (codeLengths[n] > 0) { //codeLength[k] is 0 if not used
        bl_counts[codeLengths[n]]++;
      }
    }

    //find the numerical value of the smallest code for codes of length bits
    int code = 0;
    int table_size = 1 << 9;
    //the most bits a code can be
    for (int bits = 1; bits <= MAX_BITS; bits++) {
      next_code[bits] = code;
      code += bl_counts[bits] << (16 - bits);

      //If this is gonna be greater than the size of the table, we'll want
      //to expand it. This is ugly, but it strikes me as the best way to
      //get represent the boundary between the two segments. In other words,
      //if we shift by this bit masked to its highest bit, then the order
      //of the codes that we're looking at will have to be the same, which
      //will turn into copying a portion of the codearray.
      if (bits >= 10) {
        int loBits = next_code[bits] & 0x1ff80;
        int hiBits = code & 0x1ff80;
        table_size += (hiBits - loBits) >> (16-bits);
      }
    }

    if ( (code & 0x7fff) != 0) {
      throw new HuffmanException("Code lengths don't add up ");
    }

    //build the table
    table = new short[table_size];

    int tableOffset = 1 << 9;
    //build the lower bits part of the table
    for (int bits = MAX_BITS; bits >= 10; bits--) {
      int end = code & 0x1ff80;
      code -= bl_counts[bits] << (16 - bits);
      int start = code & 0x1ff80;
      for (int c = start; c < end; c += 1 << 7) {
        //c is the first 9 bits of the code,
        //and since they're all the same in this sub table, we
        //know that the last 7 bits are all 0's
        table[BitReverser.reverse(c)] = (short) ( (-tableOffset << 4) | bits);
        tableOffset += 1 << (bits - 9);
      }
    }

    for (int n = 0; n < codeLengths.length; n++) {
      int len = codeLengths[n];

      if (len == 0) {
        continue;
      }
      code = next_code[len];

      if (len <= 9) {
        int stride = 1 << len;
        int incr = n << 4 | len;
        int index = BitReverser.reverse(code);
        do {
          table[index] = (short) incr;
          index += stride;
        } while (index < (1 << 9));
      }
      else {
        //This is ugly as well. needs to be refactored into methods
        int index = BitReverser.reverse(code);
        short subCodeMap = table[ (index & 0x1ff)];
        int numSubCodes = 1 << (subCodeMap & 0xf);
        int incr = n << 4 | len;
        int stride = 1 << len;
        int subCodeOffset = -(subCodeMap >> 4);
        do {
          table[ (subCodeOffset | (index >> 9))] = (short) incr;
          index += stride;
        } while (index < numSubCodes);
      }
      next_code[len] += 1 << (16-len);
    }
  }

  public int decode(BitInputStream stream) {
    int lookahead = stream.peekBits(9);
    if (lookahead >= 0) {
      short inf = table[lookahead];
      if (inf >= 0) {
        stream.skipBits(inf & 0xf);
        return inf >> 4;
      }

      //This deals with situations where there's a nonterminal code
      //within the first 9 bits
      int subCodeOff = - (inf >> 4);
      int subCodeLength = inf & 0xf;
      int subCode = stream.peekBits(subCodeLength);
      if (subCode >= 0) {
        //This is the fast bit
        inf = table[subCodeOff | (subCode >> 9)];
        stream.skipBits(inf & 0xf);
        return inf >> 4;
      }
      else {
        // fewer bits are left than the sub code needs
        subCodeLength = stream.bitCount;
        subCode = stream.peekBits(subCodeLength);
        inf = table[subCodeOff | (subCode >> 9)];
        if ( (inf & 0xf) > subCodeLength) {
          return -1;
        }
        stream.skipBits(inf & 0xf);
        return inf >> 4;
      }
    }
    else {
      int bitCount = stream.bitCount;
      int lookAhead = stream.peekBits(bitCount);
      short inf = table[lookAhead];
      if (inf >= 0 && (inf & 0xf) <= bitCount) {
        stream.skipBits(inf & 0xf);
        return inf >> 4;
      }
      else {
        return -1;
      }
    }
  }

}
