/*
 * Turns an array of strings into one in-memory byte stream, optionally putting the platform line
 * separator after every string, the last one included. A null array yields an empty stream, and
 * the bytes use the platform default charset.
 */
package com.fenvavio.advproject.linker;

import java.io.ByteArrayInputStream;

public class StringArrayInputStream
  extends ByteArrayInputStream
{
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
  
  private static byte[] merge(String[] strings, boolean addNewlines)
  {
    StringBuilder sb = new StringBuilder();
    if (strings != null) {
      for (String string : strings)
      {
        sb.append(string);
        if (addNewlines) {
          sb.append(LINE_SEPARATOR);
        }
      }
    }
    return sb.toString().getBytes();
  }
  
  public StringArrayInputStream(String[] strings, boolean addNewlines)
  {
    super(merge(strings, addNewlines));
  }
}
