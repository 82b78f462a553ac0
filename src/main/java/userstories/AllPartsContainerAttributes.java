/*
 * Streams a large JSON parts file with Jackson and turns the objects under one named container
 * field of each part into CSV rows. The constructor reads the file twice: the first pass only
 * gathers every distinct attribute name, and the second uses that name list as fixed columns to
 * build rows, then puts a header row at the front. The static settings (sorting, empty containers,
 * date fields, limit) are read during both passes, so they must be set before construction. Rows
 * stay in memory in objectList until storeResults writes them.
 */
package userstories;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MappingJsonFactory;

import config.Consts;

import io.PropertiesManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.DateUtils;

public class AllPartsContainerAttributes {
 private static final Logger logger = LogManager.getLogger(AllPartsContainerAttributes.class);
 /**
  * Static flags are shared by every instance; F174779 sets them before creating one.
  */
 private static boolean processEmptyContainers = false;
 private static boolean sortResults = false;
 /**
  * While true, captureAttributes only records attribute names and returns null, so the first pass
  * adds no rows.
  */
 private boolean addContainerKeys = true;
 /**
  * Stays null when the property is empty, which turns date conversion off.
  */
 private static List<String> dateObjects;
 private JsonFactory jFactory = new MappingJsonFactory();
 private List<String> objectList = new ArrayList<>();
 /**
  * Used as an ordered set: values are always null, duplicate names collapse, and unsorted columns
  * keep the order in which each name first appears.
  */
 private Map<String, String> containerKeys = new LinkedHashMap<>();
 private List<String> keyList;
 /**
  * The limit applies only when it is above zero, so -1 and 0 both mean the whole file is read.
  */
 private static int partIdLimit = -1;
 private String containerName;
 /**
  * Last-modified time of the input file in milliseconds, copied onto the output file by
  * storeResults.
  */
 private long fileDate;

 public AllPartsContainerAttributes(String dataFile, String container) throws IOException {
  containerName = container;
  logger.info("Gathering ALL attributes: " + containerName);
  processFile(dataFile);

  // Since we can't gaurantee that every base part will contain all data objects
  // (or keys/attributes)
  // we need to iterate through the data file and build the list of data objects/
  // object attributes
  keyList = containerKeys.keySet().stream().collect(Collectors.toList());
  // Only keyList is read after this point.
  containerKeys.clear();
  // Sort Results
  if (sortResults) {
   Collections.sort(keyList);
  }
  // Reprocess file to gather attibutes
  addContainerKeys = false;
  logger.info("Processing " + keyList.size() + " attributes");
  logger.debug("Column Headers: " + keyList);
  processFile(dataFile);
 }

 /**
  * Splits on commas and the whitespace around them, so "startsOn , expiresOn" becomes [startsOn,
  * expiresOn]. A null or empty string leaves the earlier list in place.
  */
 public static void setDateObjects(String str) {
  if (str != null && !str.isEmpty()) {
   dateObjects = Arrays.asList(str.split("\\s*,\\s*"));
  }
  logger.debug("setDateObjects: " + dateObjects);
 }

 public static void setProcessEmptyContainers(boolean processEmptyContainers) {
  AllPartsContainerAttributes.processEmptyContainers = processEmptyContainers;
  logger.debug("setProcessEmptyContainers: " + processEmptyContainers);
 }

 public static void setSortResults(boolean sortResults) {
  AllPartsContainerAttributes.sortResults = sortResults;
  logger.debug("setSortResults: " + sortResults);
 }


 public static void setPartIdLimit(int limit) {
  partIdLimit = limit;
  logger.debug("setPartIdLimit: " + limit);
 }

 /**
  * The first loop skips tokens until the componentsMap field, then moves onto its value; the next
  * nextToken steps inside it. If componentsMap never appears, the whole input is consumed and no
  * parts are read.
  */
 private void processFile(String allPartsFile) throws IOException {
  NumberFormat nf = NumberFormat.getInstance();
  File dataFile = new File(allPartsFile);
  fileDate = dataFile.lastModified();
  try (JsonParser parser = jFactory.createParser(dataFile)) {

   while (parser.nextToken() != null) {
    String fieldname = parser.getCurrentName() == null ? parser.getText() : parser.getCurrentName();
    if ("componentsMap".equals(fieldname)) {
     parser.nextToken();
     break;
    }
   }

   parser.nextToken();
   int objCounter = 0;
   int processedCounter = 0;
   // A dot is also printed every 2% of modValue: every 20,000 objects in the first pass and every
   // 2,000 in the second.
   int modValue = addContainerKeys ? 1000000 : 100000;
   // Display statistics every 100,000th record for 2nd pass (output)
   // otherwise display statistics every 1,000,000th (keys)
   long st = System.nanoTime();
   nf.setMaximumFractionDigits(2);
   // Process the document
   while (true) {
    JsonToken token;
    if ((token = parser.nextToken()) == null) {
     break;
    }

    if (JsonToken.START_OBJECT.equals(token)) {
     objCounter++;
     if (objCounter % (modValue) == 0) {
      long et = System.nanoTime();
      // Average milliseconds per row, since processedCounter counts rows rather than parts. With
      // no rows yet, which is the whole first pass, it averages per object instead: 100,000
      // objects in 5,000 ms gives 0.05.
      double art =
          processedCounter == 0 ? (double) (et - st) / objCounter / 1000000 : (double) (et - st) / processedCounter / 1000000;
      System.out.println(" " + nf.format(processedCounter) + " - runtime: " + nf.format((et - st) / 1E06) + " msec - avg time: "
        + nf.format(art) + " msec");
      st = System.nanoTime();
     } else if (objCounter % (modValue * 0.02) == 0) {
      System.out.print(".");
     }
     // readValueAsTree consumes the whole object, nested ones included, so this loop only sees
     // top-level part objects.
     JsonNode node = parser.readValueAsTree();
     // path returns a missing node rather than null for an absent container; its size is 0, so
     // that part goes to the empty-container branch.
     processPartIdNode(node, node.path(containerName));
     processedCounter = objectList.size();
    }
    // Counts rows, not parts. In the first pass objectList stays empty, so the limit never stops
    // the key scan early.
    if (partIdLimit > 0) {
     if (processedCounter >= partIdLimit) {
      break;
     }
    }
   }
  }
  System.out.println("\n");
  // The header is inserted after all rows are built so that it lands at index 0.
  if (!addContainerKeys) {
   logger.info("Items Processed: " + nf.format(objectList.size()));
   setHeaders();
  }
 }

 public List<String> getResults() {
  return objectList;
 }

 public List<byte[]> getResultsAsByteArray() {
  List<byte[]> list = new ArrayList<byte[]>(objectList.size());
  objectList.stream().forEach(line -> list.add(line.getBytes(StandardCharsets.UTF_8)));
  return list;
 }

 /**
  * The file is written as outdir/containerName.csv, one list entry per line with the header first.
  */
 public void storeResults() throws IOException {
  String resultsFile = PropertiesManager.getProperty(Consts.PROPS_OUT_DIR) + File.separator + containerName + ".csv";
  logger.info("Results Saved: " + resultsFile);
  Path path = Paths.get(resultsFile);
  Files.write(path, objectList);
  // Set the "Last modified Time" to match the data file date
  FileTime ft = FileTime.from(fileDate, TimeUnit.MILLISECONDS);
  Files.setLastModifiedTime(path, ft);
 }

 /**
  * asText on a missing field yields an empty string, so absent id fields become empty columns
  * rather than errors.
  */
 private void processPartIdNode(JsonNode partNode, JsonNode containerNode) {
  StringBuilder pbs = new StringBuilder();
  pbs.append(partNode.path(Consts.ATTR_PARTID).asText());
  pbs.append(Consts.LBL_COMMA).append(partNode.path(Consts.ATTR_PREFIX).asText());
  pbs.append(Consts.LBL_COMMA).append(partNode.path(Consts.ATTR_BASE).asText());
  pbs.append(Consts.LBL_COMMA).append(partNode.path(Consts.ATTR_SUFFIX).asText());
  processContainerNode(pbs.toString(), containerNode);
 }

 /**
  * Each element that is itself an object adds one row per field value it holds; for example
  * {"x":{"a":{…},"b":{…}}} yields rows for a and b. The first element that is not an object makes
  * the whole container a single row and ends the loop; for example {"cost":5} yields one row.
  */
 private void processContainerNode(String pbs, JsonNode containerNode) {
  logger.trace("processContainerNode: " + pbs);
  logger.trace("ContainerNode: " + containerNode.size() + " - " + containerNode);
  if (containerNode.size() != 0) {
   for (JsonNode node : containerNode) {
    if (node.isObject()) {
     // Multiple "Container" objects found
     Iterator<String> itr = node.fieldNames();
     while (itr.hasNext()) {
      String attrs = captureAttributes(pbs, node.get(itr.next()));
      if (attrs != null) {
       objectList.add(attrs);
       logger.trace("attr: " + attrs);
      }
     }
    } else {
     // Single "Container" object found
     String attrs = captureAttributes(pbs, containerNode);
     if (attrs != null) {
      objectList.add(attrs);
      logger.trace("attr: " + attrs);
     }
     break;
    }
   }
  } else {
   // Add empty container
   if (processEmptyContainers && !addContainerKeys) {
    StringBuilder sb = new StringBuilder();
    sb.append(pbs);
    // One empty place holder per header column in keyList
    for (int i = 0; i < keyList.size(); i++) {
     sb.append(Consts.LBL_COMMA);
    }
    objectList.add(sb.toString());
   }
  }
 }

 private String captureAttributes(String pbs, JsonNode node) {
  if (addContainerKeys) {
   addKeys(node);
   return null;
  }
  StringBuilder sb = new StringBuilder();
  sb.append(pbs);
  for (String key : keyList) {
   // A missing key gives an empty value. Newlines become spaces and commas become ~, so each
   // record stays on one line with a fixed column count.
   String attr = node.path(key).asText().replaceAll("\n", " ").replaceAll(Consts.LBL_COMMA, "~");
   // Handle "Date" objects

   if (!attr.isEmpty() && dateObjects != null && dateObjects.contains(key)) {

    long timestamp = 0;
    try {
     timestamp = Long.parseLong(attr);
    } catch (NumberFormatException e) {
     timestamp = DateUtils.convertDateString(attr);
    }

    if (timestamp != 0) {
     attr = DateUtils.getLocalDate(timestamp).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
    }
   }
   sb.append(Consts.LBL_COMMA).append(attr);
  }
  return sb.toString();
 }

 /**
  * The header mirrors the row layout: the four id fields, then keyList in the same order as the
  * values in each row.
  */
 private void setHeaders() {
  StringBuilder sb = new StringBuilder();
  sb.append(Consts.ATTR_PARTID);
  sb.append(Consts.LBL_COMMA).append(Consts.ATTR_PREFIX);
  sb.append(Consts.LBL_COMMA).append(Consts.ATTR_BASE);
  sb.append(Consts.LBL_COMMA).append(Consts.ATTR_SUFFIX);
  for (String key : keyList) {
   sb.append(Consts.LBL_COMMA).append(key);
  }
  objectList.add(0, sb.toString());
  logger.trace("setHeaders: " + sb.toString());
 }

 private void addKeys(JsonNode node) {
  Iterator<String> itr = node.fieldNames();
  while (itr.hasNext()) {
   containerKeys.put(itr.next(), null);
  }
 }
}
