/*
 * Command-line entry point: it loads a properties file, runs the report chosen by the userstory
 * property, then logs the total runtime and memory figures. Every report setting is read through
 * the static PropertiesManager, so loadProperties must run before executeUserStory. One branch
 * configures and runs AllPartsContainerAttributes and saves its CSV; the other hands the row limit
 * to MultiPlantCostAnalysis.
 */
package userstories;

import com.fasterxml.jackson.core.JsonParseException;

import config.Consts;

import io.PropertiesManager;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.SystemMemory;
import util.Utilities;

public class F174779 {
 private static final Logger logger = LogManager.getLogger(F174779.class);
 private static final String VERSION = "1.2.0";

 public F174779() {
  logger.info(Consts.FEATURE_NUMBER + " - " + Consts.FEATURE_DESCRIPTION);
 }

 /**
  * args[0] must be the properties file path; with no arguments this throws
  * ArrayIndexOutOfBoundsException before anything runs.
  */
 public static void main(String[] args) throws IOException {
  long start = System.currentTimeMillis();
  F174779 us = new F174779();
  us.loadProperties(args[0]);
  us.executeUserStory();
  long end = System.currentTimeMillis();
  String rt = Utilities.formatRuntime(end - start);
  logger.info("Total Runtime: " + rt);
  SystemMemory memory = new SystemMemory();
  logger.debug(memory.getCurrentStats());
 }

 /**
  * Returns the user story id, or null when it is not defined; an unknown id is only logged, and no
  * report runs.
  */
 public String executeUserStory() throws JsonParseException, IOException {
  logger.info("Code version: " + VERSION);
  String limit = "0";
  int partIdLimit = 0;
  String us = PropertiesManager.getProperty(Consts.PROPS_USER_STORY);
  if (us == null) {
   logger.error("The user story number has not been defined");
   return us;
  }

  switch (us) {
   /*-------------------------------------------------------------------------
    * US1088141 - #IT: Create tool set to extract a given data container
    * attributes for all parts within the master parts file
    *-------------------------------------------------------------------------
    */
   case "US1088141":
    logger
      .info("US1088141 - #IT: Create tool set to extract a given data container attributes for all parts within the master parts file");
    // Sort results. Default: false
    if (Boolean.parseBoolean(PropertiesManager.getProperty(Consts.PROPS_SORT_RESULTS))) {
     AllPartsContainerAttributes.setSortResults(true);
    }
    // Process empty containers. Default: false
    if (Boolean.parseBoolean(PropertiesManager.getProperty(Consts.PROPS_PROCESS_EMPTY_CONTAINERS))) {
     AllPartsContainerAttributes.setProcessEmptyContainers(true);
    }
    // Date Object list. Default: null(empty)
    AllPartsContainerAttributes.setDateObjects(PropertiesManager.getProperty(Consts.PROPS_DATE_OBJ_LIST));
    limit = PropertiesManager.getProperty(Consts.TEST_REPORT_LIMIT);
    // A missing or empty limit becomes -1, meaning no limit; a non-numeric value throws
    // NumberFormatException from Integer.valueOf.
    partIdLimit = (limit == null || limit.isEmpty()) ? -1 : Integer.valueOf(limit);
    AllPartsContainerAttributes.setPartIdLimit(partIdLimit);
    String datafile = PropertiesManager.getProperty(Consts.PROPS_DATA_DIR) + File.separator + Consts.DATA_FILE_ALL_PARTS;
    // The constructor runs both passes over the file; storeResults then writes what they gathered.
    AllPartsContainerAttributes apc = new AllPartsContainerAttributes(datafile, PropertiesManager.getProperty(Consts.PROPS_CONTAINER_NAME));
    apc.storeResults();
    break;
   /*-------------------------------------------------------------------------
    * US1098746 - #IT: Examine part cost records with multiple plants for data
    * integrity
    *-------------------------------------------------------------------------
    */
   case "US1098746":
    logger.info("#IT: Examine part cost records with multiple plants for data integrity");
    limit = PropertiesManager.getProperty(Consts.TEST_REPORT_LIMIT);
    partIdLimit = (limit == null || limit.isEmpty()) ? -1 : Integer.valueOf(limit);
    MultiPlantCostAnalysis mpca = new MultiPlantCostAnalysis(partIdLimit);
    mpca.storeResults();
    break;
   default:
    logger.error("{} is not a valid User Story for feature F174779", us);
  }

  return us;
 }

 /**
  * The two directory properties are read and checked before setTerminateOnMissingKey is switched
  * on, so only later lookups run under that setting.
  */
 public void loadProperties(String fname) {
  PropertiesManager.loadProperties(fname);
  Utilities.checkForDir(PropertiesManager.getProperty(Consts.PROPS_DATA_DIR), true);
  Utilities.checkForDir(PropertiesManager.getProperty(Consts.PROPS_OUT_DIR), true);
  PropertiesManager.setTerminateOnMissingKey(true);
 }
}
