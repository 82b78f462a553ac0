package util;

/**
 * Reports the JVM's memory use.
 */
public class SystemMemory {
 private static final long MB = 1024 * 1024;

 /**
  * Returns the used, free, total and max memory in MB as one line.
  */
 public String getCurrentStats() {
  Runtime rt = Runtime.getRuntime();
  return "Memory (MB) - used: " + (rt.totalMemory() - rt.freeMemory()) / MB + ", free: " + rt.freeMemory() / MB + ", total: "
    + rt.totalMemory() / MB + ", max: " + rt.maxMemory() / MB;
 }
}
