package util;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Small helpers for the user stories: runtime formatting and folder checks.
 */
public class Utilities {
 private static final Logger logger = LogManager.getLogger(Utilities.class);

 private Utilities() {
 }

 /**
  * Formats a duration in milliseconds as HH:mm:ss.SSS.
  */
 public static String formatRuntime(long millis) {
  return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60, millis % 1000);
 }

 /**
  * Returns true when the folder exists, after creating it when create is true and it is missing.
  */
 public static boolean checkForDir(String dir, boolean create) {
  if (dir == null) {
   logger.error("No directory named");
   return false;
  }
  File folder = new File(dir);
  if (folder.isDirectory() || (create && folder.mkdirs())) {
   return true;
  }
  logger.error("Directory is missing or cannot be created: " + dir);
  return false;
 }
}
