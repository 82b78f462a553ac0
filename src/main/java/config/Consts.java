/*
 * Holds the fixed names shared across the program: keys read from the properties file, JSON field
 * names read from each part, column positions and CSV labels. Every member is a static constant,
 * and the private constructor keeps the class from being instantiated.
 */
package config;

public class Consts {
 public static final String FEATURE_NUMBER = "F174779";
 public static final String FEATURE_DESCRIPTION = "#IT : IT services  handled by Catalyst team";
 /**
  * F174779 joins this file name to the datadir property value to locate the JSON input.
  */
 public static final String DATA_FILE_ALL_PARTS = "BOMJson_AllParts.json";
 /**
  * PROPS_ values are property keys looked up through PropertiesManager: containername selects the
  * JSON field that becomes CSV rows, and outdir is the folder where containerName.csv is written.
  */
 public static final String PROPS_CONTAINER_NAME = "containername";
 public static final String PROPS_OUT_DIR = "outdir";
 public static final String PROPS_DATA_DIR = "datadir";
 public static final String PROPS_USER_STORY = "userstory";
 public static final String PROPS_PROCESS_EMPTY_CONTAINERS = "processEmptyContainers";
 public static final String PROPS_SORT_RESULTS = "sortResults";
 public static final String PROPS_DATE_OBJ_LIST = "dateObjects";
 
 /**
  * Each part object is read by these JSON field names, and partId, prefix, base and suffix are
  * also written verbatim, in that order, as the first four CSV header columns.
  */
 public static final String ATTR_PREFIX = "prefix";
 public static final String ATTR_BASE = "base";
 public static final String ATTR_SUFFIX = "suffix";
 public static final String ATTR_PARTID = "partId";
 public static final String ATTR_STARTS_ON = "startsOn";
 public static final String ATTR_EXPIRES_ON = "expiresOn";
 public static final String ATTR_VALUE = "value";
 public static final String ATTR_CURRENCY = "currency";
 public static final String ATTR_COST_SOURCE = "costSource";
 public static final String ATTR_PLANT_REF = "plantRef";
 public static final String ATTR_COMPOSITE_ID = "compositeId";
 
 public static final int COL_ATTR_PART_ID = 0;
 public static final int COL_ATTR_COMPOSITE_ID = 1;
 public static final int COL_ATTR_PLANT_REF = 2;
 
 public static final int COL_COST_ANALYSIS_VALUE = 6;
 public static final int COL_COST_ANALYSIS_CURRENCY = 7;
 public static final int COL_COST_ANALYSIS_COSTSOURCE = 8;
 public static final int COL_COST_ANALYSIS_STARTS_ON = 9;
 public static final int COL_COST_ANALYSIS_EXPIRES_ON = 10;
 /**
  * Indices 0 to 6 below carry the same names as the LBL_ labels that follow.
  */
 public static final int COL_COST_ANALYSIS_MaxStartOn = 0;
 public static final int COL_COST_ANALYSIS_MaxExpiresON = 1;
 public static final int COL_COST_ANALYSIS_SameStartOn = 2;
 public static final int COL_COST_ANALYSIS_BrokenChain = 3;
 public static final int COL_COST_ANALYSIS_BothExist = 4;
 public static final int COL_COST_ANALYSIS_Merge = 5;
 public static final int COL_COST_ANALYSIS_SameStartExpires = 6;
 
 public static final String LBL_MAX_START_ON = "MaxStartOn";
 public static final String LBL_MAX_EXPIRES_ON = "MaxExpiresON";
 public static final String LBL_SAME_START_ON = "SameStartOn";
 public static final String LBL_BROKEN_CHAIN = "BrokenChain";
 public static final String LBL_BOTH_EXISTS = "BothExist";
 public static final String LBL_MERG = "Merge";
 public static final String LBL_SAME_START_EXPIRES = "SameStartExpires";
 
 public static final String LBL_CHURN = "Churn";
 public static final String LBL_GROUP_ID = "GroupID";
 public static final String LBL_PLANT_ID = "PlantId";
 public static final String LBL_SEQUENCE = "Seq";
 public static final String LBL_TOTAL_RUNTIME = "Total Runtime";
 /**
  * The CSV separator: attribute values have any comma replaced by ~ so every row keeps the same
  * column count as its header.
  */
 public static final String LBL_COMMA = ",";
 
 /**
  * Boolean.toString gives the text "true" and "false" here.
  */
 public static final String LBL_TRUE = Boolean.TRUE.toString();
 public static final String LBL_FALSE = Boolean.FALSE.toString();
 /**
  * Despite its prefix this is a property key; F174779 reads it as the row limit, and an absent or
  * empty value becomes -1.
  */
 public static final String TEST_REPORT_LIMIT = "partIdLimit";
 
 /**
  * Throwing from the private constructor blocks instances even when it is called through
  * reflection.
  */
 private Consts() {
  throw new AssertionError("Sorry, No instances for you!");
 }
}
