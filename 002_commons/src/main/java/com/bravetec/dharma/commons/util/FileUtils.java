package com.bravetec.dharma.commons.util;

import com.bravetec.dharma.commons.exception.DharmaException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

/**
 * Static file helpers; null inputs return null, except where a method states otherwise.
 */
public class FileUtils {

   public static void copy(final String src, final String dest)
      throws IOException {
      FileChannel srcChannel = null;
      FileChannel dstChannel = null;
      FileOutputStream fos = null;
      FileInputStream fis = null;
      try {
         srcChannel = (fis = new FileInputStream(src)).getChannel();
         dstChannel = (fos = new FileOutputStream(dest)).getChannel();
         // Copies from position 0 for the source's size as measured at the start.
         dstChannel.transferFrom(srcChannel, 0, srcChannel.size());
      }
      finally {
         // Channels are closed before their streams; both close calls run even if the transfer
         // throws.
         Dharma.close(srcChannel, dstChannel);
         Dharma.close(fis, fos);
      }
   }

   public static void release(final FileLock flock) {
      try {
         if (flock != null) {
            // Release errors are ignored, so a lock on a channel that is already closed does not
            // throw.
            flock.release();
         }
      }
      catch (final IOException ignore) {
         // nop
      }
   }

   public static Pair<FileInputStream, FileLock> openRead(final File file, final boolean lock, final boolean sharedLock)
      throws IOException {
      if (file == null) {
         return null;
      }
      FileInputStream fin = new FileInputStream(file);
      FileLock flock = null;
      if (lock) {
         try {
            // Locks the whole file (0 to Long.MAX_VALUE); sharedLock selects a read lock instead
            // of an exclusive lock.
            flock = fin.getChannel().lock(0, Long.MAX_VALUE, sharedLock);
         }
         catch (final OverlappingFileLockException e) {
            // file is already locked in this thread or virtual machine
         }
         catch (final IOException e) {
            Dharma.close(fin);
            throw e;
         }
         catch (final RuntimeException e) {
            Dharma.close(fin);
            throw e;
         }
      }
      return new Pair<FileInputStream, FileLock>(fin, flock);
   }

   public static Pair<FileOutputStream, FileLock> openWrite(final File file, final boolean lock)
      throws IOException {
      if (file == null) {
         return null;
      }
      // Opening truncates the file, and this happens before any lock is taken.
      FileOutputStream fout = new FileOutputStream(file);
      FileLock flock = null;
      if (lock) {
         try {
            flock = fout.getChannel().lock();
         }
         catch (final IOException e) {
            Dharma.close(fout);
            throw e;
         }
         catch (final RuntimeException e) {
            Dharma.close(fout);
            throw e;
         }
      }
      return new Pair<FileOutputStream, FileLock>(fout, flock);
   }

   public static void closeRead(final Pair<FileInputStream, FileLock> fs) {
      if (fs != null) {
         // The lock is released before the stream is closed, because closing the stream also
         // closes the channel that holds the lock.
         release(fs.getSecond());
         Dharma.close(fs.getFirst());
      }
   }

   public static void closeWrite(final Pair<FileOutputStream, FileLock> fs) {
      if (fs != null) {
         release(fs.getSecond());
         Dharma.close(fs.getFirst());
      }
   }

   /**
    * Returns the complete normalized path for a path that may contain relative references such as ./ or ../ or even
    * symlinks pointing to links.
    * 
    * @param path the file path that for which we should return a true canonical path
    * @return the full canonical path
    */
   public static String canonicalizePath(final String path) {
      if (null == path)
         return null;
      try {
         // Resolves "." and "..", plus symbolic links where the file system has them.
         return (new File(path)).getCanonicalPath();
      }
      catch (final IOException e) {
         String errMsg = Dharma.msg("Dharma.util.FileUtils.canonicalizepathError", path);
         throw new DharmaException(errMsg, e);
      }
   }

   /**
    * Encode any problem characters in the file names for valid file names on the OS.
    * 
    * @param originalName
    * @return
    */
   public static String getSafeFilename(final String originalName) {
      String encoded = StringUtils.urlEncode(originalName);

      // The FILE_CONV replacements are applied in order to the URL-encoded name, so a later pair
      // also sees the output of earlier pairs.
      for (String[] c : Constants.FILE_CONV) {
         encoded = encoded.replace(c[0], c[1]);
      }

      return encoded;
   }

   /**
    * Return true if the parent directory is really the parent of the child file. Return false if either object is null
    * or if the parent is not actually a directory.
    */
   public static boolean isParent(final File parent, final File child) {
      if (parent == null || child == null) {
         return false;
      }
      if (!parent.isDirectory()) {
         return false;
      }
      // Compares abstract paths as given, so a relative and an absolute path to the same place do
      // not match.
      if (parent.equals(child)) {
         return false;
      }
      File p = child.getParentFile();
      while (p != null) {
         if (parent.equals(p)) {
            return true;
         }
         p = p.getParentFile();
      }
      return false;
   }

   public static void deleteDirectory(final File f)
      throws IOException {
      // A missing path or a non-directory is ignored. Deletion stops at the first failure, and
      // files deleted before it stay deleted.
      if ((f.exists()) && (f.isDirectory())) {
         File[] files = f.listFiles();
         if (files == null) {
            throw new IOException(Dharma.msg("Dharma.util.FileUtils.ListContentsError", f));
         }
         for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
               deleteDirectory(file);
            }
            else {
               if (!file.delete()) {
                  throw new IOException(Dharma.msg("Dharma.util.FileUtils.FileDeleteError", file));
               }
            }
         }
         if (!f.delete()) {
            throw new IOException(Dharma.msg("Dharma.util.FileUtils.FileDeleteError", f));
         }
      }
   }

   /**
    * Builds a URL for a given file path. The File object does the appropriate path conversions for relative pathnames
    * and uses the proper protocol and platform specific notations in building the URL.
    */
   public static final URL buildFileURL(final String path)
      throws MalformedURLException {
      if (path == null) {
         throw new IllegalArgumentException(Dharma.msg("Dharma.util.FileUtils.BadFilePathError"));
      }
      // Relative paths are resolved against the current working directory.
      final File f = new File(path);
      final URI uri = f.toURI();
      final URL url = uri.toURL();
      return url;
   }

}
