/*
 * Finds groups of cost records that share a part and plant reference, and flags how the records in
 * each group relate in time and value. The constructor does all the work in order. It loads a
 * per-container CSV, reusing it when its timestamp matches the master JSON and otherwise
 * regenerating it through AllPartsContainerAttributes. It groups the rows by partId@plantRef into
 * PartPlantCostInfo lists, then runs analyzePartPlantDates on each group of two or more rows. The
 * results list collects a header and one CSV row per analyzed record; storeResults then writes it
 * and stamps the file with the source data's modification time.
 */
package userstories;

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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MultiPlantCostAnalysis {
	// set up logger 
    private static final Logger logger = LogManager.getLogger(MultiPlantCostAnalysis.class);

	/**
	 * Groups source rows by the key partId@plantRef; LinkedHashMap keeps first-seen order, so
	 * group IDs and output rows follow the order of the source file.
	 */
	private Map<String, List<PartPlantCostInfo>> multiPlantRecords = new LinkedHashMap<>();
	
	private String containerName;
	/**
	 * Output CSV rows: index 0 is the header added by getHeaderLoc, followed by data rows, which
	 * is why the limit check subtracts one.
	 */
	private List<String> results = new ArrayList<>(); 
	/**
	 * Modification time in milliseconds of the parsed container CSV; stays 0 if no data was
	 * loaded.
	 */
	private long fileDate = 0;
	/**
	 * Zero or less means no limit.
	 */
	private int resultsLimit = 0;
	/**
	 * Running row number shared by all groups, so Seq is unique across the whole output.
	 */
	private int sequenceNum = 1;
	private NumberFormat nf = NumberFormat.getInstance();
	
	public MultiPlantCostAnalysis(int limit) throws IOException{
		resultsLimit = limit;
		containerName = PropertiesManager.getProperty("containername");
		// Order matters: processMultiPlantRecords reads the map that processSourceData fills.
		processSourceData();
		processMultiPlantRecords();
	}
	/**
	 * Only meaningful after construction, since results are built in the constructor; writes
	 * <containername>_cost_analysis.csv under outdir.
	 */
	public void storeResults() throws IOException {

        String resultsFile = PropertiesManager.getProperty("outdir") + File.separator
        		+ containerName +"_cost_analysis.csv";
        logger.info("Results Saved: " + resultsFile);
        Path path = Paths.get(resultsFile);
        Files.write(path, results);
        // Change file date to match source data
        FileTime ft = FileTime.from(fileDate, TimeUnit.MILLISECONDS);
        // The timestamp is set after the write because Files.write itself updates it to the
        // current time.
        Files.setLastModifiedTime(path, ft);

	}
	/**
	 * Returns the field itself, header row included.
	 */
	public List<String> getResults(){
		return results;
	}


	
	/**
	 * Returns the container CSV as one UTF-8 byte array per line, header first; both branches set
	 * fileDate from the parsed file.
	 */
	private List<byte[]> loadSourceData() throws IOException {
		
		String dataFile = PropertiesManager.getProperty("datadir") + File.separator
        		+ "BOMJson_AllParts.json";
		String parsedDataFile = PropertiesManager.getProperty("outdir") + File.separator
				+ containerName +".csv";
		List<byte[]> list = new ArrayList<>();
				
		// The cached CSV is used only when it and the master JSON both exist and have identical
		// timestamps.
		if ( compareFileDates(dataFile, parsedDataFile) ) {
			logger.info("Loading: " + parsedDataFile);
			fileDate = new File(parsedDataFile).lastModified();

			try (Stream<String> stream = Files.lines(Paths.get(parsedDataFile))){

				stream.forEach(line -> { list.add(line.getBytes(StandardCharsets.UTF_8)); });

			} catch (IOException e) {
				logger.fatal("Error Loading: " + parsedDataFile, e);
				// An empty list makes processSourceData stop without adding any header or rows.
				return new ArrayList<>();
			}
		} else {
			logger.info("File is missing or out-of-date: " + parsedDataFile);
			logger.info("Extracting data container attributes for all parts from master parts file");
			if (Boolean.parseBoolean(PropertiesManager.getProperty("sortResults")))
				AllPartsContainerAttributes.setSortResults(true);
			if (Boolean.parseBoolean(PropertiesManager.getProperty("processEmptyContainers")))
				AllPartsContainerAttributes.setProcessEmptyContainers(true);
			AllPartsContainerAttributes.setDateObjects(PropertiesManager.getProperty("dateObjects"));
			String datafile = PropertiesManager.getProperty("datadir") + File.separator
	        		+ "BOMJson_AllParts.json";
			AllPartsContainerAttributes apc = new AllPartsContainerAttributes(datafile,
					PropertiesManager.getProperty("containername"));
			apc.storeResults();
			// Read after apc.storeResults so the timestamp is that of the freshly written file.
			fileDate = new File(parsedDataFile).lastModified();
			list.addAll(apc.getResultsAsByteArray());
		}
		return list;
	}
	private void processSourceData() throws IOException{
		List<byte[]> containerAttr = loadSourceData();
		if (containerAttr.isEmpty()) {
			logger.error("Source Data list is empty");
			return;
		}
		// The first line is the header; removing it leaves only data rows, and getHeaderLoc also
		// appends the output header to results.
		String obj = new String(containerAttr.remove(0), StandardCharsets.UTF_8);		
		int[] headerLoc = getHeaderLoc(Arrays.asList(obj.split(",")));
		
		int listSize = containerAttr.size(); 
		logger.info("Processing " + nf.format(listSize) + " data records");
		
		StringBuilder sb =  new StringBuilder();
		int objCounter = 0;
		int modValue = 100000;
		long st = System.nanoTime();
		
		for ( int index=0; index < listSize; index++ ) {
			objCounter++;
			// Prints a timing line every 100,000 records and a dot every 2,000 (100000 * 0.02).
			if ( objCounter % modValue == 0 ) { //progress indicator 
				long et = System.nanoTime();
				double art = (double) (et - st)/objCounter/1E06;
				System.out.println(" " + nf.format(objCounter) 
						+ " - runtime: " + nf.format((et - st)/1E06) + " msec"
						+ " - avg time: " + nf.format(art) +" msec");
				st = System.nanoTime();
			} else if (objCounter % (modValue * 0.02) == 0) {
				System.out.print(".");
			}
			
			// Splitting with limit -1 keeps trailing empty fields, so a row ending in an empty
			// expiresOn still has all its columns.
			obj = new String(containerAttr.get(index), StandardCharsets.UTF_8);
			// if parts container does not have plantRef leave it as ""
			List<String> atttrArray = Arrays.asList(obj.split(",",-1));
			// create key using partId + "@" + plantRef
			String key = atttrArray.get(headerLoc[Consts.COL_ATTR_PART_ID]) + "@" + atttrArray.get(headerLoc[Consts.COL_ATTR_PLANT_REF]); 
			// Example: two rows with partId P1 and plantRef PL1 share key P1@PL1 and land in one
			// list; P1 with an empty plantRef becomes P1@.
			List<PartPlantCostInfo> partPlantList;
			if (multiPlantRecords.containsKey(key)) {
				partPlantList = multiPlantRecords.get(key);
			} else {
				partPlantList = new ArrayList<PartPlantCostInfo>();				
			}
			// keep only the known metadata columns
			for (int i=0; i<headerLoc.length; i++) {
				// Copies the 11 known columns in headerLoc order, so PartPlantCostInfo field
				// indices match the Consts column constants; substring(1) then drops the leading
				// comma.
				sb.append(",").append(atttrArray.get(headerLoc[i]));
			}
			partPlantList.add(new PartPlantCostInfo(sb.toString().substring(1)));
			sb.delete(0, sb.length());
			// put is required for a new key; for an existing key it re-stores the same list.
			multiPlantRecords.put(key, partPlantList);
		}
		
		if (objCounter % modValue !=0)
			System.out.println("\n");
		
		// Releases the raw lines once every row has been copied into the map.
		containerAttr.clear();		
		logger.info(nf.format(multiPlantRecords.size()) + " parts with multiple plant record");
	}
	
	/**
	 * Visits the groups in insertion order and analyzes only those with more than one row,
	 * numbering them with consecutive group IDs from 1.
	 */
	private void processMultiPlantRecords() {

		logger.info("Analyzing " + nf.format(multiPlantRecords.size())
			+ " parts with multiple plant records");
		
		int multiplantcount = 0;
		int objCounter = 0;
		int modValue = 200000;
		int groupId = 1;
		String key;
		List<PartPlantCostInfo> list;

		Iterator<String> keys = multiPlantRecords.keySet().iterator();
		while (keys.hasNext()) {    		
			objCounter++;
			if ( objCounter % modValue == 0 ) { //progress indicator 
				System.out.println(" " + nf.format(objCounter));
			} else if ( objCounter % (modValue * 0.02) == 0 ) {
				System.out.print(".");
			}		
			key = keys.next();
			list = multiPlantRecords.get(key);
			
			if (list.size() > 1 ) {
				multiplantcount++;
				analyzePartPlantDates( groupId, key, list );				
				groupId++;
			}
			// results.size() - 1 excludes the header. The check runs only after a whole group is
			// added, so output can pass the limit: with limit 5 and groups of 3 and 4 rows, 3 < 5
			// continues and 7 >= 5 stops, leaving 7 data rows.
			if (resultsLimit > 0 && results.size() - 1 >= resultsLimit) {
				logger.info("Results are limited to the first " + resultsLimit + " records");
				break;
			}
		}

		if (objCounter % modValue != 0)
			System.out.println("\n");
		
		logger.info("PartId's with multiple plants: " + nf.format(multiplantcount));
	
	}
	
	/**
	 * Sorts the group and sets status flags in four passes, then appends one output row per
	 * record. Passes three and four rely on the newest-first order from the sort.
	 */
	private void analyzePartPlantDates(int groupId, String key, List<PartPlantCostInfo> list) {

		int listSize = list.size();
		logger.debug(listSize + " - " + key);

		long start, expires, neweststart, newestexpires;

		// Sort by StartOn and then by ExpiresOn, newest first
		list.sort(Comparator.comparing(PartPlantCostInfo::getStartsOnDate, Comparator.<Long>reverseOrder())
				.thenComparing(PartPlantCostInfo::getExpiresOnDate, Comparator.<Long>reverseOrder()));

		// PartPlantCostInfo maps an empty date to Long.MAX_VALUE, so records without startsOn sort
		// first, and a record with both dates empty counts as same start and expiry.
		neweststart = newestexpires = 0;
		start = expires = 0;
		// Identify records where StartOn and ExpiresOn are the same
		for ( int i=0; i < listSize; i++ ) {
			start = list.get(i).getStartsOnDate();
			expires = list.get(i).getExpiresOnDate();

			if (start == expires) {
				list.get(i).setStatus(Consts.COL_COST_ANALYSIS_SameStartExpires, Consts.LBL_TRUE);
			}					
		}

		boolean samestartexpires;
		for ( int i=0; i < listSize; i++ ) {
			start = list.get(i).getStartsOnDate();
			expires = list.get(i).getExpiresOnDate();
			
			samestartexpires = list.get(i).getStatus(Consts.COL_COST_ANALYSIS_SameStartExpires).equals(Consts.LBL_TRUE);
			
			if (!samestartexpires) {
				
				// A missing date shows up here as Long.MAX_VALUE.
				if (start == Long.MAX_VALUE || expires == Long.MAX_VALUE) {
					list.get(i).setStatus(Consts.COL_COST_ANALYSIS_BothExist, Consts.LBL_FALSE);
				}
	
				// Using >= flags every checked record whose start ties the largest start seen so
				// far, not just the first one.
				if (start  >= neweststart) {
					neweststart = start;
					list.get(i).setStatus(Consts.COL_COST_ANALYSIS_MaxStartOn, Consts.LBL_TRUE);
				}				
				
				// Expiry is only the secondary sort key, so a later record with a larger expiry is
				// also flagged.
				if (expires  >= newestexpires) {
					newestexpires = expires;
					list.get(i).setStatus(Consts.COL_COST_ANALYSIS_MaxExpiresON, Consts.LBL_TRUE);
				}
				
				// Flag records that share the same StartOn date
				for (int ii=i+1; ii < listSize; ii++ ) {
					samestartexpires = list.get(ii).getStatus(Consts.COL_COST_ANALYSIS_SameStartExpires).equals(Consts.LBL_TRUE);
					
					if (!samestartexpires) {
						long nextstart = list.get(ii).getStartsOnDate();
						
						// Flags both records of each equal-start pair; this inner loop makes the
						// pass quadratic in group size.
						if (start == nextstart ) {
							list.get(i).setStatus(Consts.COL_COST_ANALYSIS_SameStartOn, Consts.LBL_TRUE);
							list.get(ii).setStatus(Consts.COL_COST_ANALYSIS_SameStartOn, Consts.LBL_TRUE);
						}
					}							
				}
				
			}	
							
		}

		// Each record should start on the date its next older non-skipped record expires. Example:
		// a record starting on date D whose successor expires on D keeps the chain, while any
		// other expiry marks the newer record BrokenChain. The last checked record has no
		// successor and is never flagged.
		long nextexpires;
		boolean sameStartExpires  = false;
		int ii = 0;
		int i = 0;
		// Identify plants where chained costs are broken
		for (i = 0; i < listSize-1; i++) {			
			ii = i+1;
			int skipped = 0;

			// Skip records where the StartOn and ExpiresOn are the same
			sameStartExpires = list.get(i).getStatus(Consts.COL_COST_ANALYSIS_SameStartExpires).equals(Consts.LBL_TRUE);
			
			if (!sameStartExpires) {
				
				while (ii<listSize && list.get(ii).getStatus(Consts.COL_COST_ANALYSIS_SameStartExpires).equals(Consts.LBL_TRUE)) { 
					ii++; skipped++;
				}
				
				// reached end of list
				if (ii == listSize) break;
				
				// After the comparison, adding skipped plus the loop's i++ moves i to ii, so
				// records with the same start and expiry are never tested themselves.
				start = list.get(i).getStartsOnDate();
				nextexpires = list.get(ii).getExpiresOnDate();

				if ( start != nextexpires) {
					list.get(i).setStatus(Consts.COL_COST_ANALYSIS_BrokenChain, Consts.LBL_TRUE);
				}
				// skip skipped records
				i += skipped;
			}
		}	

		boolean brokenChain;
		brokenChain = false;
		// Identify possible churn and merges, skip plants with broken chain costs
		for (i = 0; i < listSize-1; i++) {			
			ii = i+1;
			int skipped = 0;

			// A broken record is neither compared forward nor moved past skipped records; the loop
			// just goes to the next index.
			brokenChain = list.get(i).getStatus(Consts.COL_COST_ANALYSIS_BrokenChain).equals(Consts.LBL_TRUE);

			// Skip records with broken chains
			if (!brokenChain) {
				
				sameStartExpires = list.get(i).getStatus(Consts.COL_COST_ANALYSIS_SameStartExpires).equals(Consts.LBL_TRUE);
				
				// skip records where the StartOn and ExpiresOn are the same
				if (!sameStartExpires) {
								
					//Skip to next record if the current one is record where the StartOn and ExpiresOn are the same
					while (ii<listSize && list.get(ii).getStatus(Consts.COL_COST_ANALYSIS_SameStartExpires).equals(Consts.LBL_TRUE)) { // check for startson & expireson
						ii++; skipped++;
					}
					
					// reached end of list
					if (ii == listSize) break;

					String value = list.get(i).getFeildInfo(Consts.COL_COST_ANALYSIS_VALUE);
					String currency = list.get(i).getFeildInfo(Consts.COL_COST_ANALYSIS_CURRENCY);
					String source = list.get(i).getFeildInfo(Consts.COL_COST_ANALYSIS_COSTSOURCE);
					String nextvalue = list.get(ii).getFeildInfo(Consts.COL_COST_ANALYSIS_VALUE);
					String nextcurrency = list.get(ii).getFeildInfo(Consts.COL_COST_ANALYSIS_CURRENCY);
					String nextsource = list.get(ii).getFeildInfo(Consts.COL_COST_ANALYSIS_COSTSOURCE);

					// Values are compared as numbers with empty treated as 0, so 10 and 10.00
					// match; a non-numeric value makes parseDouble throw NumberFormatException.
					if (source.equals(nextsource) 
						&& currency.equals(nextcurrency)
						&& Double.parseDouble(value.isEmpty()?"0":value) == 
							Double.parseDouble(nextvalue.isEmpty()?"0":nextvalue)) {
						list.get(i).setStatus(Consts.COL_COST_ANALYSIS_Merge, Consts.LBL_TRUE);
						// A successor that is itself BrokenChain keeps Merge unset, though the
						// current record is still marked.
						if (!list.get(ii).getStatus(Consts.COL_COST_ANALYSIS_BrokenChain).equals(Consts.LBL_TRUE)) {
							list.get(ii).setStatus(Consts.COL_COST_ANALYSIS_Merge, Consts.LBL_TRUE);
						}
					}				
					// skip skipped records
					i += skipped;
				}
			}
		}		

		// Add results in csv format
		StringBuilder sb =  new StringBuilder();
		for ( i=0; i < listSize; i++ ){
			// Each row is Seq, the record's fields and status flags from toCsv, the group size and
			// the group ID.
			sb.append(Integer.toString(sequenceNum++));
			sb.append(",").append(list.get(i).toCsv());
			sb.append(",").append(listSize);
			sb.append(",").append(groupId);
			results.add(sb.toString());			
			sb.delete(0, sb.length());
		}
	}
	
	/**
	 * Maps the 11 known column names to their indexes and adds the output header to results
	 * as its first row.
	 */
	private int[] getHeaderLoc(List<String> headers) {
		// calculate indexes for known metadata columns and add new resut columns
		int[] headerLoc = new int[11];	
		// indexOf gives -1 for a missing column name. The order of these 11 entries fixes the
		// field order seen by PartPlantCostInfo and by the Consts column indices used elsewhere.
		headerLoc[0] = headers.indexOf("partId"); 			// partId
		headerLoc[1] = headers.indexOf("compositeId"); 		// plantId
		headerLoc[2] = headers.indexOf("plantRef"); 		// plantRef
		headerLoc[3] = headers.indexOf("prefix"); 			// prefix
		headerLoc[4] = headers.indexOf("base"); 			// base
		headerLoc[5] = headers.indexOf("suffix"); 			// suffix
		headerLoc[6] = headers.indexOf("value"); 			// value
		headerLoc[7] = headers.indexOf("currency"); 		// currency
		headerLoc[8] = headers.indexOf("costSource"); 		// costSource
		headerLoc[9] = headers.indexOf("startsOn"); 		// startsOn
		headerLoc[10] = headers.indexOf("expiresOn"); 		// expiresOn

		// Construct results header row
		StringBuilder sb =  new StringBuilder();
		sb.append("Seq").append(",");
		sb.append("partId").append(",");
		sb.append("PlantId").append(",");
		sb.append("plantRef").append(",");
		sb.append("prefix").append(",");
		sb.append("base").append(",");
		sb.append("suffix").append(",");
		sb.append("value").append(",");
		sb.append("currency").append(",");
		sb.append("costSource").append(",");
		sb.append("startsOn").append(",");
		sb.append("expiresOn").append(",");
		// For analysis and debugging
		sb.append("MaxStartOn").append(",");
		sb.append("MaxExpiresON").append(",");
		sb.append("SameStartOn").append(",");
		sb.append("BrokenChain").append(",");
		sb.append("BothExist").append(",");
		sb.append("Merge").append(",");
		sb.append("SameStartExpires").append(",");
		sb.append("Churn").append(",");
		
		sb.append("GroupID");
		results.add(sb.toString());
		logger.debug("Results Headers: {}", sb.toString());
		return headerLoc;
	}

	
	private boolean compareFileDates(String fName1, String fName2) {
		long lm1 = new File(fName1).lastModified();
		long lm2 = new File(fName2).lastModified();
		// File.lastModified returns 0 for a missing file, so the zero checks make the result false
		// when either file is absent.
		return lm1 == lm2 && lm1 != 0 && lm2 != 0;
    }

	
}
