package mmt;

import java.util.Arrays;

/** A UDP flow of uncompressed IP packets: its addresses and ports, and the id its packets get. */
public final class HeaderTemplate {
  /** Source and destination address. */
  public final byte[] firstBytes;
  public final byte[] secondBytes;
  /** Source and destination port. */
  public final int firstWord;
  public final int secondWord;
  public final int templateId;

  public HeaderTemplate(
      byte[] packet, int srcOffset, int dstOffset, int addrLen, int srcPort, int dstPort, int templateId) {
    firstBytes = Arrays.copyOfRange(packet, srcOffset, srcOffset + addrLen);
    secondBytes = Arrays.copyOfRange(packet, dstOffset, dstOffset + addrLen);
    firstWord = srcPort;
    secondWord = dstPort;
    this.templateId = templateId;
  }
}
