/*
 * Each test writes a single-quoted JSON data file and a properties file into its own temporary
 * folder, runs F174779 on them and checks the CSV files written to the out folder. The part and
 * rec helpers build the JSON fragments, run writes both files and execute reruns the program on
 * files already written. The container settings in AllPartsContainerAttributes are set through
 * static methods, so they are reset before every test.
 */
package userstories;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import config.Consts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the user stories as the program does: a properties file and a data file written into a
 * temporary folder, then F174779.loadProperties and executeUserStory.
 */
class F174779Test {
 /**
  * P1 holds two R1 records, R1_2 expiring on R1_1's start, and one R2 record; P2 holds two R1
  * records with the same start. The expected analysis has no R2_1 row, as it is the only record
  * for its plant.
  */
 private static final String[] CHAINED = {part("P1", rec("R1_1", "R1", "10", "2020-01-01", ""), rec("R1_2", "R1", "10", "2019-01-01", "2020-01-01"),
   rec("R2_1", "R2", "7", "2019-01-01", "")),
   part("P2", rec("R1_1", "R1", "5", "2020-01-01", "2021-01-01"), rec("R1_2", "R1", "6", "2020-01-01", "2020-06-01"))};

 /** Seq and the 11 record fields stand before the status flags in an analysis row. */
 private static final int FLAG_COLUMN = 12;

 @TempDir
 Path dir;

 @BeforeEach
 void resetSettings() {
  // These are static settings, so a value set by one test's properties could otherwise carry into
  // the next test.
  AllPartsContainerAttributes.setSortResults(false);
  AllPartsContainerAttributes.setProcessEmptyContainers(false);
  AllPartsContainerAttributes.setPartIdLimit(-1);
 }

 /** A part, with a "cost" container holding the records when there are any. */
 private static String part(String id, String... records) {
  // With no records, no cost container is written, as for P3.
  return "'" + id + "':{'partId':'" + id + "','prefix':'A','base':'" + id + "','suffix':'S'"
    + (records.length == 0 ? "" : ",'cost':{'instances':{" + String.join(",", records) + "}}") + "}";
 }

 /** A cost record in USD from ERP; a date made of digits is written as a number. */
 private static String rec(String id, String plant, String value, String starts, String expires) {
  // Value is unquoted so it is a JSON number; a start such as 1546300800 becomes an epoch number
  // that the CSV shows as 2019-01-01.
  return "'" + id + "':{'compositeId':'" + id + "','plantRef':'" + plant + "','value':" + value + ",'currency':'USD','costSource':'ERP','startsOn':"
    + (starts.matches("\\d+") ? starts : "'" + starts + "'") + ",'expiresOn':'" + expires + "'}";
 }

 /** Writes the data and properties files, runs the user story and returns the output folder. */
 private Path run(String userStory, String extraProperties, String... parts) throws IOException {
  Path data = Files.createDirectories(dir.resolve("data"));
  // Swapping every apostrophe for a double quote turns the fragments into JSON, so no id or value
  // may hold an apostrophe.
  Files.writeString(data.resolve(Consts.DATA_FILE_ALL_PARTS), ("{'componentsMap':{" + String.join(",", parts) + "}}").replace('\'', '"'));
  // extraProperties comes after the defaults, and Properties.load keeps the last value of a
  // repeated key, so partIdLimit=2 replaces the empty partIdLimit.
  Files.writeString(dir.resolve("test.properties"), "userstory=" + userStory + "\ndatadir=" + data + "\noutdir=" + dir.resolve("out")
    + "\ncontainername=cost\nsortResults=false\nprocessEmptyContainers=false\ndateObjects=startsOn,expiresOn\npartIdLimit=\n" + extraProperties);
  return execute(userStory);
 }

 /** Runs the user story on the properties file that run wrote. */
 private Path execute(String userStory) throws IOException {
  // Nothing is rewritten here, so a test can edit the output files first and rerun on the same
  // data.
  F174779 program = new F174779();
  program.loadProperties(dir.resolve("test.properties").toString());
  assertEquals(userStory, program.executeUserStory());
  return dir.resolve("out");
 }

 private static String field(String row, int column) {
  // Limit -1 keeps trailing empty fields, so the empty flags at the end of a row still count as
  // columns.
  return row.split(",", -1)[column];
 }

 @Test
 void extractsEveryContainerAttributeWithDatesAndLimit() throws IOException {
  String[] parts = {part("P1", rec("R1_1", "R1", "10", "2020-01-01", "2021-01-01T00:00:00Z"), rec("R1_2", "R1", "10", "1546300800", "2020-01-01")),
    part("P2", rec("R2_1", "R2", "5", "2020-05-01", "")), part("P3")};
  // P3 gives no row because processEmptyContainers is false; the date-time expiry with Z is
  // written as its date.
  Path csv = run("US1088141", "", parts).resolve("cost.csv");
  assertEquals(List.of("partId,prefix,base,suffix,compositeId,plantRef,value,currency,costSource,startsOn,expiresOn",
    "P1,A,P1,S,R1_1,R1,10,USD,ERP,2020-01-01,2021-01-01", "P1,A,P1,S,R1_2,R1,10,USD,ERP,2019-01-01,2020-01-01",
    "P2,A,P2,S,R2_1,R2,5,USD,ERP,2020-05-01,"), Files.readAllLines(csv));

  run("US1088141", "partIdLimit=2\n", parts);
  // A header plus P1's two records make three lines, so P2 is left out by the limit of 2.
  assertEquals(3, Files.readAllLines(csv).size());
 }

 @Test
 void analysesGroupsOfSeveralRecordsPerPlant() throws IOException {
  List<String> rows = Files.readAllLines(run("US1098746", "", CHAINED).resolve("cost_cost_analysis.csv"));
  assertEquals(List.of("1,P1,R1,R1,A,P1,S,10,USD,ERP,2020-01-01,,true,true,,,false,true,,2,1",
    "2,P1,R1,R1,A,P1,S,10,USD,ERP,2019-01-01,2020-01-01,,,,,,true,,2,1",
    "3,P2,R1,R1,A,P2,S,5,USD,ERP,2020-01-01,2021-01-01,true,true,true,true,,,,2,2",
    "4,P2,R1,R1,A,P2,S,6,USD,ERP,2020-01-01,2020-06-01,true,,true,,,,,2,2"), rows.subList(1, rows.size()));
 }

 @Test
 void reusesTheExtractedCsvWhenItsDateMatchesTheDataFile() throws IOException {
  Path out = run("US1098746", "", CHAINED);
  Path csv = out.resolve("cost.csv");
  FileTime dataDate = Files.getLastModifiedTime(dir.resolve("data").resolve(Consts.DATA_FILE_ALL_PARTS));
  // R1_2 now has value 11 against R1_1's 10; an empty Merge flag on R1_1's row shows that the
  // edited CSV was read instead of being extracted again.
  Files.writeString(csv, Files.readString(csv).replace("R1_2,R1,10,", "R1_2,R1,11,"));
  Files.setLastModifiedTime(csv, dataDate);
  execute("US1098746");
  assertEquals("", field(Files.readAllLines(out.resolve("cost_cost_analysis.csv")).get(1), Consts.COL_COST_ANALYSIS_Merge + FLAG_COLUMN));

  // An empty CSV is logged as empty source data and gives no rows.
  Files.writeString(csv, "");
  // Writing the file changed its modified time, so it is set back to the data file's time.
  Files.setLastModifiedTime(csv, dataDate);
  execute("US1098746");
  assertEquals(List.of(), Files.readAllLines(out.resolve("cost_cost_analysis.csv")));
 }

 @Test
 void unknownUserStoryWritesNothing() throws IOException {
  // The out folder must exist yet be empty; list would return null if it were not a folder.
  assertArrayEquals(new String[0], run("US0000000", "", CHAINED).toFile().list());
 }

 @Test
 void brokenChainIsFoundPastASameStartExpiresRecord() throws IOException {
  // R1_2 starts and expires on 2019-06-01, and R1_3 expires on 2018-01-01 rather than on R1_1's
  // start of 2020-01-01, so R1_1's row is marked as a broken chain.
  List<String> rows = Files.readAllLines(run("US1098746", "", part("P1", rec("R1_1", "R1", "10", "2020-01-01", "2021-01-01"),
    rec("R1_2", "R1", "10", "2019-06-01", "2019-06-01"), rec("R1_3", "R1", "10", "2017-01-01", "2018-01-01"))).resolve("cost_cost_analysis.csv"));
  assertEquals("true", field(rows.get(1), Consts.COL_COST_ANALYSIS_BrokenChain + FLAG_COLUMN));
  assertEquals("true", field(rows.get(2), Consts.COL_COST_ANALYSIS_SameStartExpires + FLAG_COLUMN));
 }

 @Test
 void mergeIsFoundPastASameStartExpiresRecord() throws IOException {
  // R1_3 expires on 2020-01-01, which is R1_1's start, with the same value of 10, so rows 1 and 3
  // are marked Merge, but not the same-start-expires row between them.
  List<String> rows = Files.readAllLines(run("US1098746", "", part("P1", rec("R1_1", "R1", "10", "2020-01-01", "2021-01-01"),
    rec("R1_2", "R1", "10", "2019-06-01", "2019-06-01"), rec("R1_3", "R1", "10", "2018-01-01", "2020-01-01"))).resolve("cost_cost_analysis.csv"));
  int merge = Consts.COL_COST_ANALYSIS_Merge + FLAG_COLUMN;
  assertEquals(List.of("true", "", "true"), List.of(field(rows.get(1), merge), field(rows.get(2), merge), field(rows.get(3), merge)));
 }

 @Test
 void emptyContainerRowsHaveEveryHeaderColumn() throws IOException {
  // P0 has no records; with processEmptyContainers on, its rows must still have as many columns as
  // the header.
  Path out = run("US1098746", "processEmptyContainers=true\n", part("P0"), CHAINED[0], CHAINED[1]);
  for (String file : new String[] {"cost.csv", "cost_cost_analysis.csv"}) {
   List<String> rows = Files.readAllLines(out.resolve(file));
   int columns = rows.get(0).split(",", -1).length;
   rows.forEach(row -> assertEquals(columns, row.split(",", -1).length, row));
  }
 }
}
