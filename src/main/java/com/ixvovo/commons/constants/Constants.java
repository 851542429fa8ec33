/*
 * Shared numeric and string constants: angle conversion factors, decimal powers of ten, decimal
 * byte sizes, millisecond time spans, a charset name and URL scheme names.
 */
package com.ixvovo.commons.constants;

public class Constants
{
  //-<Number Constants>-----------------------------------------------------------------------------
  public static final double RAD_TO_DEG         = (180.0f/Math.PI);
  /**
   * 180.0f is exact as a float, so the double division loses nothing; for example, 90 * DEG_TO_RAD
   * is about 1.5708.
   */
  public static final double DEG_TO_RAD         = (Math.PI/180.0f);

  public static final int TEN                   = 10;
  public static final int HUNDRED               = 100;
  public static final int THOUSAND              = 1000;
  public static final int MILLION               = 1000000;
  public static final int BILLION               = 1000000000;
  
  /**
   * Byte sizes are decimal powers of ten, not multiples of 1024.
   */
  public static final long KBYTE                = 1000;
  public static final long MBYTE                = 1000000;
  public static final long GBYTE                = 1000000000;
  
  /**
   * Time spans are in milliseconds; since SECOND is long, the products below use long arithmetic,
   * giving DAY = 86,400,000 and WEEK = 604,800,000.
   */
  public static final long SECOND               = 1000;
  public static final long MINUTE               = 60 * SECOND;
  public static final long HOUR                 = 60 * MINUTE;
  public static final long DAY                  = 24 * HOUR;
  public static final long WEEK                 = 7 * DAY;
  
  
  //-<Data Constants>-------------------------------------------------------------------------------
  public static final String UTF8               = "UTF-8";
  /**
   * Scheme names carry no "://" separator.
   */
  public static final String PROTOCOL_HTTPS     = "https";
  public static final String PROTOCOL_HTTP      = "http";
  public static final String PROTOCOL_FTP       = "ftp";
  public static final String PROTOCOL_JAR       = "jar";
  public static final String PROTOCOL_FILE      = "file";
  
}
