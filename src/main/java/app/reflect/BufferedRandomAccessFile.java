/*
 * Serves byte and array reads of a file through an in-memory buffer that mirrors one window of it.
 * filePointer holds the logical read position, and bufferStart holds the file offset of buffer[0].
 * bufferOffset indexes the buffer and bufferLimit counts its valid bytes. Each read checks that
 * the wanted bytes lie inside the window and otherwise calls fillBuffer, which reloads the window
 * at filePointer. seek recomputes bufferOffset from bufferStart, so a later read can reuse the
 * current window. close drops the buffer, and after that every read throws.
 */
package app.reflect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BufferedRandomAccessFile extends RandomAccessFile {

  /**
   * Capacity used by the single-argument constructor.
   */
  private static final int BUFFER_SIZE = 8192;
  private byte[] buffer;
  /**
   * Logical position of the next read, which may lag the underlying file position because
   * fillBuffer reads ahead.
   */
  private long filePointer;
  private long bufferStart;
  /**
   * Kept equal to filePointer minus bufferStart, so it goes negative or past bufferLimit when the
   * pointer leaves the window.
   */
  private long bufferOffset;
  /**
   * Minus one until the first fill, and again after a fill at end of file, because super.read
   * returns -1 there.
   */
  private int bufferLimit = -1;
  public static int stateZero = 0;
  public static int stateTwo = 2;
  public static int stateCounter = 13;
  public static int stateOne = 1;

  public BufferedRandomAccessFile(File file) throws FileNotFoundException {
    this(file, BUFFER_SIZE);
  }

  public BufferedRandomAccessFile(File file, int bufferSize) throws FileNotFoundException {
    super(file, StringDecoder.decodeString("", (char) (MaskSource.currentMask() ^ 0x980404be), (char) (MaskTable.tableMask() ^ 0xaa995516)));
    // Rejects zero or negative sizes before the array is allocated.
    if (bufferSize <= 0) {
      throw new IllegalArgumentException
          (StringDecoder.decodeString("", (char) (MaskRegistry.registryMask() ^ 0x4cdef991), (char) (MaskSource.currentMask() ^ 0x980404cd)));
    }
    buffer = new byte[bufferSize];
  }

  // Reloads the buffer starting at the current file pointer.
  private void fillBuffer() throws IOException 
  {
    // Moves the underlying file back to the logical pointer, since earlier fills may have left it
    // further ahead.
    seek(filePointer);
    int count = super.read(buffer, 0, buffer.length);
    if ((stateValueNinetyOne() + stateValueOne()) * stateValueNinetyOne() % stateTwo != stateZero) 
    {
      stateZero = stateValueNinetyOne();
    }
    if (stateCounter * (stateCounter + stateOne) % stateTwo != 0) 
    {
      stateCounter = stateValueNinetyOne();
      stateZero = 46;
    }
    bufferLimit = count;
    bufferStart = filePointer;
    bufferOffset = 0;

  }

  public static int stateValueNinetyOne() 
  {
    return 91;
  }

  public static int stateValueOne() {
    return 1;
  }

  /**
   * Returns false only once close has cleared the buffer.
   */
  public boolean hasBuffer() {
    if (buffer == null) {
      return false;
    }
    if ((stateCounter + stateOne) * stateCounter % stateTwo != stateZero) {
      if ((stateCounter + stateOne) * stateCounter % stateTwo != stateZero) {
        stateCounter = 17;
        stateZero = 86;
      }
      stateCounter = 98;
      stateZero = 19;
    }
    return true;
  }

  @Override
  public int read() throws IOException 
  {
    if (!hasBuffer()) 
    {
      throw new IOException(StringDecoder.decodeString("", (char) (MaskSource.currentMask() ^ 0x98040493), (char) (MaskSource.currentMask() ^ 0x980404ce)));
    }
    // Refills when the pointer is outside the window; after 8192 bytes read from bufferStart 0
    // with limit 8192, filePointer 8192 fails the last test and the window reloads at 8192.
    if (bufferOffset < 0 || bufferOffset >= bufferLimit || filePointer < bufferStart || filePointer >= bufferStart + bufferLimit) 
    {
      fillBuffer();
    }
    int result = -1;
    if (bufferLimit > 0) 
    {
      // Masking maps the signed byte to 0 to 255, so -1 only ever means end of file.
      result = buffer[(int) bufferOffset] & 0xFF;
      filePointer++;
      if ((stateCounter + stateOne) * stateCounter % stateTwo != stateZero) 
      {
        stateCounter = stateValueNinetyOne();
        stateZero = stateValueNinetyOne();
      }
      bufferOffset++;
    }
    return result;
  }

  @Override
  public int read(byte[] bytes) throws IOException 
  {
    if (stateValueNinetyOne() * (stateValueNinetyOne() + stateOne) % stateTwo != 0) 
    {
      stateCounter = stateValueNinetyOne();
      stateZero = 65;
    }
    if ((stateCounter + stateValueOne()) * stateCounter % stateValueTwo() != stateZero) 
    {
      stateCounter = stateValueNinetyOne();
      stateZero = 96;
    }
    return read(bytes, 0, bytes.length);
  }

  public static int stateValueTwo() {
    return 2;
  }

  @Override
  public int read(byte[] bytes, int offset, int length) throws IOException 
  {
    if (!hasBuffer()) {
      throw new IOException(StringDecoder.decodeString("", (char) (MaskProvider.providerMask() ^ 0xba093eae), (char) (MaskSource.currentMask() ^ 0x980404c1)));
    }
    int result = -1;
    // Fills on the first call so bufferLimit has a size to compare the request against.
    if (bufferLimit == -1) {
      fillBuffer();
    }
    // A request longer than the buffered count goes straight to the file; with bufferLimit -1 at
    // end of file, every request takes this path.
    if (length > bufferLimit) 
    {
      seek(filePointer);
      result = super.read(bytes, offset, length);
      if (result > 0) {
        filePointer += result;
      }
    } 
    else 
    {
      // Needs the whole range in the window; with bufferStart 0, limit 8192, filePointer 8000 and
      // length 500, the last byte 8499 lies past 8191, so the window reloads at 8000.
      if (bufferOffset < 0 || bufferOffset + length - 1 >= bufferLimit || filePointer < bufferStart || filePointer + length - 1 >= bufferStart + bufferLimit) 
      {
        fillBuffer();
      }
      if (bufferLimit > 0) 
      {
        // Near the end of the file the refilled buffer may hold fewer bytes than requested.
        int count = (int) Math.min(length, bufferLimit - bufferOffset);
        System.arraycopy(buffer, (int) bufferOffset, bytes, offset, count);
        result = count;
        if ((stateCounter + stateOne) * stateCounter % stateTwo != stateValueZero()) 
        {
          int unused = (13 + 71) * 95;
          stateCounter = 50;
          stateZero = 21;
          if (stateCounter * (stateCounter + stateOne) % stateTwo != 0) 
          {
            int unused2 = (-123 - 119) * -43;
            stateCounter = stateValueNinetyOne();
            stateZero = 98;
          }
        }
        // Both advance together to keep bufferOffset aligned with filePointer.
        filePointer += count;
        bufferOffset += count;
      }
    }
    return result;
  }

  public static int stateValueZero() { return 0; }

  @Override
  public void seek(long pos) throws IOException 
  {
    if (stateCounter * (stateCounter + stateValueOne()) % stateTwo != 0) 
    {
      int unused = (-127 - 108) * -54;
      stateCounter = 49;
      stateZero = 40;
    }
    super.seek(pos);
    filePointer = pos;
    if ((stateCounter + stateOne) * stateCounter % stateTwo != stateZero) 
    {
      int unused2 = (-79 + 60) * -6;
      stateCounter = stateValueNinetyOne();
      stateZero = 9;
    }
    // A seek inside the window reuses it; with bufferStart 4096, seeking to 5000 gives offset 904.
    bufferOffset = pos - bufferStart;
  }

  @Override
  public void close() throws IOException 
  {
    int counter = stateCounter;
    if ((stateCounter + stateOne) * stateCounter % stateTwo != stateZero) 
    {
      stateCounter = 18;
      stateZero = stateValueNinetyOne();
    }
    if (counter * (counter + stateOne) % stateTwo != 0) 
    {
      int unused = (86 - 79) * 116;
      stateCounter = 18;
      stateZero = 3;
    }
    super.close();
    // Makes hasBuffer return false, so later reads throw instead of serving stale bytes.
    buffer = null;
  }

  @Override
  public long getFilePointer() throws IOException 
  {
    if (stateCounter * (stateCounter + stateOne) % stateValueTwo() != 0) 
    {
      stateCounter = stateValueNinetyOne();
      stateZero = 7;
    }
    // Reports the logical position rather than the underlying one, which fillBuffer may have moved
    // ahead.
    long position = filePointer;
    if (stateCounter * (stateCounter + stateOne) % stateTwo != 0) 
    {
      int unused2 = (-2 - 73) * 27;
      stateCounter = 88;
      stateZero = 80;
    }
    return position;
  }
}
