package biz.wellenex.quarterback.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class provides access to some manifest fields.
 */

public class ManifestReader
{
  private static final String MANIFESTNAME="META-INF/MANIFEST.MF";

  /**
   * This is an utility class. There is no instance allowed.
   */
  private ManifestReader()
  {
  }

  /**
   *  Get the timestamp from the manifest of a jar archive.
   *  @param infile the filename reference
   *  @throws IOException a file read error
   */

  public static EDate getTimestamp(String infile)
     throws IOException
   {
     ZipInputStream jarfile=new ZipInputStream(new FileInputStream(infile));
     try {
       ZipEntry nextentry=jarfile.getNextEntry();
       while (nextentry!=null) {
         if (nextentry.getName().equals(MANIFESTNAME)) {
           Properties prop=new Properties();
           prop.load(jarfile);
           return new EDate((String)prop.get("Timestamp"));
         }
         nextentry=jarfile.getNextEntry();
       }
       return null;
     } finally {
       jarfile.close();
     }
   }

  /**
   *  Get the MD5 digest of the manifest of a jar archive.
   *  @param infile the filename of the jar archive
   *  @throws IOException a file read error
   */

  public static byte[] getMD5Digest(String infile)
     throws IOException
   {
    ZipInputStream jarfile=new ZipInputStream(new FileInputStream(infile));
    try {
      ZipEntry nextentry=jarfile.getNextEntry();
      while (nextentry!=null) {
        if (nextentry.getName().equals(MANIFESTNAME)) {
          try {
            MessageDigest md=MessageDigest.getInstance("MD5");
            byte[] buffer=new byte[1024];
            int length;
            while ((length=jarfile.read(buffer))!=-1) {
              md.update(buffer,0,length);
            }
            return md.digest();
          } catch (NoSuchAlgorithmException e) {
            return null;
          }
        } else {
          nextentry=jarfile.getNextEntry();
        }
      }
      return null;
    } finally {
       jarfile.close();
    }
  }

}
