/*
 * Reads a packed resource named "/" followed by its numeric id. The layout is a 2-byte
 * little-endian frame count, an offset table and a size table of two bytes per frame, then the
 * frame bytes. The constructor reads just the tables from the resource stream, while loadFromBank
 * gets the whole blob through the canvas and keeps everything after the tables in extraData.
 * readFrameData reopens the stream, skips to one frame, reads it after a gap of reserved bytes and
 * hands the buffer to the canvas's decodeRecord. loadImage uses a gap of 19 and turns the result
 * into an Image.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageResource {

  public int resourceId;
  public short frameCount = 0x00;
  public byte[] offsetTable;
  public byte[] sizeTable;
  public byte[] extraData = null;

  public ImageResource(int id) {
    offsetTable = null;
    sizeTable = null;
    resourceId = id;
    // An id of 0 or below reads nothing, leaving both tables null and frameCount 0.
    if(resourceId > 0) {
      loadFromFile();
    }
  }

  /**
   * Does nothing unless extraData is set, which happens in loadFromBank; tables read by the
   * constructor alone are kept.
   */
  public void unload() {
    if(extraData != null) {
      extraData = null;
      offsetTable = null;
      sizeTable = null;
      System.gc();
    }
  }

  public void loadFromFile() {
    StringBuffer sb = new StringBuffer();
    sb.append("/").append(resourceId);
    try {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
      // If the resource is missing, the first read throws and the exception is swallowed, leaving
      // the tables null.
      byte b = (byte) (is.read() & 0xff);
      byte b2 = (byte) (is.read() & 0xff);
      frameCount = (short) BJGame.toUnsignedShort(b, b2);
      // Two bytes per frame in each table. For example, 5 frames give 10-byte tables, so the
      // header spans 2+10+10=22 bytes.
      int len = frameCount * 2;
      offsetTable = new byte[len];
      sizeTable = new byte[len];
      is.readFully(offsetTable);
      is.readFully(sizeTable);
      is.close();
      is = null;
    } catch(Exception e) {}
    sb = null;
  }

  public void loadFromBank() {
    unload();
    StringBuffer sb = new StringBuffer();
    sb.append("/").append(resourceId);
    String s = sb.toString();
    byte[] data = BJGame.canvas.loadBytes(s);
    // unload has already run, so a failed load leaves the tables and extraData null.
    if(data == null) {
      return;
    }
    int startPos = 0;
    frameCount = (short) BJGame.toUnsignedShort(data[startPos], data[startPos + 1]);
    startPos += 2;
    int tableSize = frameCount * 2;
    offsetTable = new byte[tableSize];
    sizeTable = new byte[tableSize];
    System.arraycopy(data, startPos, offsetTable, 0, tableSize);
    startPos += tableSize;
    System.arraycopy(data, startPos, sizeTable, 0, tableSize);
    startPos += tableSize;
    // Everything after the count and both tables goes to extraData. For example, a 500-byte blob
    // with 5 frames keeps 478 bytes.
    int extraLen = data.length - startPos;
    extraData = new byte[extraLen];
    System.arraycopy(data, startPos, extraData, 0, extraLen);
    s = null;
    data = null;
    System.gc();
  }

  public byte[] readFrameData(int frameIndex, int offset) {
    if(frameIndex >= frameCount) {
      return null;
    }
    // Frame bytes begin after the count and both tables. With 5 frames that is 2+5*4=22.
    int dataStart = 2 + frameCount * 4;
    // Offsets are relative to dataStart, so an offset of 100 with 5 frames starts reading at byte
    // 122.
    int imgOffset = BJGame.toUnsignedShort(
      offsetTable[frameIndex * 2],
      offsetTable[frameIndex * 2 + 1]);
    int imgSize = BJGame.toUnsignedShort(
      sizeTable[frameIndex * 2],
      sizeTable[frameIndex * 2 + 1]);
    StringBuffer sb = new StringBuffer();
    sb.append("/").append(resourceId);
    byte[] buf = null;
    try {
      DataInputStream is = new DataInputStream(getClass().getResourceAsStream(sb.toString()));
      // skipBytes and readFully repeat until the whole count is skipped or read.
      is.skipBytes(dataStart + imgOffset);
      // The first offset bytes are left free before the frame bytes for decodeRecord to fill.
      buf = new byte[imgSize + offset];
      is.readFully(buf, offset, imgSize);
      is.close();
      is = null;
    } catch(Exception e) {}
    // Also called when the read failed, so decodeRecord may receive null.
    BJGame.canvas.decodeRecord(buf, offset);
    sb = null;
    return buf;
  }

  public Image loadImage(int frameIndex) {
    System.gc();
    byte[] data = readFrameData(frameIndex, 19);
    if(data == null) {
      return null;
    }
    Image img = null;
    try {
      // The whole buffer is decoded, including the 19 leading bytes that decodeRecord filled.
      img = Image.createImage(data, 0, data.length);
    } catch(Exception e) {
      // On a decode failure the id and frame are shown through the loading bar, then the exception
      // text, and null is returned.
      BJGame.canvas.showLoadingBar(
        new StringBuffer()
          .append("res_id:").append(resourceId)
          .append(" img:").append(frameIndex)
          .toString());
      BJGame.canvas.showLoadingBar(e.toString());
    }
    data = null;
    System.gc();
    return img;
  }
}
