package io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the program's settings, loaded from one properties file. Once terminate-on-missing-key is
 * set, asking for a key the file does not hold ends the program.
 */
public class PropertiesManager {
 private static final Logger logger = LogManager.getLogger(PropertiesManager.class);
 private static Properties properties = new Properties();
 private static boolean terminateOnMissingKey = false;

 private PropertiesManager() {
 }

 /**
  * Loads the named properties file in place of the settings loaded before.
  */
 public static void loadProperties(String fname) {
  properties = new Properties();
  try (InputStream in = new FileInputStream(fname)) {
   properties.load(in);
   logger.info("Properties loaded: " + fname);
  } catch (IOException e) {
   logger.error("Unable to load properties file: " + fname, e);
  }
 }

 /**
  * Returns the value of the key, or null when the file does not hold it.
  */
 public static String getProperty(String key) {
  String value = properties.getProperty(key);
  if (value == null && terminateOnMissingKey) {
   logger.fatal("Missing property: " + key);
   System.exit(1);
  }
  return value;
 }

 public static void setTerminateOnMissingKey(boolean terminate) {
  terminateOnMissingKey = terminate;
 }
}
