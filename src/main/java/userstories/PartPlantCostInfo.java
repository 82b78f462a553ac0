package userstories;

import config.Consts;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import util.DateUtils;

/**
* <h1>Cost Information for Organizational Part.</h1> Analyzes
* plant cost information for Organizational Part 
* list of cost widget attributes for a specified organization identifier 
* Cost Widget attributes are 11 elements
* [partId],[compositeId],[plantRef],[prefix],[base],[suffix],[value],
* [currency],[costSource],[startsOn],[expsOn]
*/

public class PartPlantCostInfo {
	// set up logger 
    private static final Logger logger = LogManager.getLogger(PartPlantCostInfo.class);
    
    private List<String> list;
	// List of status codes to analyze plant level cost
    private final int statusArraySize = 7;
    /**
     * Indexes 0 to 6 match the MaxStartOn through SameStartExpires output columns.
     */
    private String[] status = new String[statusArraySize];
    private int listSize;
    
	/**
     * Construct cost information for Organizational Part 
     * 
     * @param  csvFormattedCostInfo Mandatory part/plant cost properties in common separated values
     * 
    */
	public PartPlantCostInfo(String csvFormattedCostInfo) {		
		// The -1 limit keeps trailing empty fields, so an empty expiresOn still occupies index 10.
		list = Arrays.asList(csvFormattedCostInfo.split(",",-1));
		// Must run before toCsv, since it rewrites field 1 in place.
		parsePlantName();
		listSize = list.size();
		for(int i=0; i< statusArraySize; i++) {
			// Starting at "" lets callers compare with equals without a null check, and unset
			// flags print as empty CSV fields.
			status[i] = "";
		}
	}

	/**
	 * Returns the resolved analysis status for part/plant cost information.
	 * 
	 * @param index 	Field ordinal location in the list
	 * @return value 	Resolved status for part/plant cost information
	 */
	public String getStatus(int index) {
		if ( index >= 0 && index < status.length )
			return status[index];
		else
			logger.error("PartPlantCostInfo - Invalid index " + index);
			
		// Out-of-range indexes return "", which never equals a flag label.
		return "";
	}

	/**
	 * Set analysis status for part/plant cost information base on specified value - True, False 
	 * 
	 * @param index 	Field ordinal location in the list
	 * @param status 	Status value to set
	 */
	public void setStatus(int index, String status) {
		if ( index < 0 || index > 6) 
			logger.error("PartPlantCostInfo - Invalid index " + index);
		
		this.status[index] = status;
	}
	
	/**
	 * Returns the field value for part/plant cost information.
	 * 
	 * @param index 	start ordinal location in the list 
	 * @return value 	id value in the specified position
	 */
	public String getFeildInfo(int index) {
		return list.get(index);
	}
	/**
	 * Returns seconds from epoch for specified part/plant cost information date string
	 * 
	 * @param index 	start, expires ordinal location in the list
	 * @return seconds	seconds from epoch for specified part/plant cost information date string
	 */
	public long getDateObject(int index) {
		String date = getFeildInfo(index);
		return DateUtils.convertDateString(date);
	}
	

	/**
	 * Returns seconds from epoch for specified part/plant cost information startsOn string
	 * Value can be empty when it is null and is defaulted to Long.MAX_VALUE
	 * 
	 * @return startsOn		seconds from epoch for specified part/plant cost information startsOn string
	 */
	public long getStartsOnDate() {
		String date = getFeildInfo(Consts.COL_COST_ANALYSIS_STARTS_ON);
		// An empty startsOn maps to Long.MAX_VALUE, so such records sort as newest under reverse
		// ordering.
		return date.isEmpty()?Long.MAX_VALUE:DateUtils.convertDateString(date);
	}
	/**
	 * Returns seconds from epoch for specified part/plant cost information expireOn string
	 * Value can be empty when it is null and is defaulted to Long.MAX_VALUE
	 * 
	 * @return expiresOn		seconds from epoch for specified part/plant cost information expireOn string
	 */
	public long getExpiresOnDate() {
		String date = getFeildInfo(Consts.COL_COST_ANALYSIS_EXPIRES_ON);
		// An empty expiresOn maps to Long.MAX_VALUE, as an open-ended expiry.
		return date.isEmpty()?Long.MAX_VALUE:DateUtils.convertDateString(date);
	}

	/**
	 * Returns comma separated values for part/plant cost information
	 * 
	 * @return cvsFormmattedCostInfo	Comma separated values for part/plant cost information
	 */
	public String toCsv() {
		StringBuilder sb =  new StringBuilder();
		for ( int i=0; i < listSize; i++ ){

			sb.append(",").append(list.get(i));			
		}		
		// Produces the fields followed by the seven status flags, 18 columns for an 11-field
		// record.
		sb.append(",").append(String.join(",", status));
		
		return sb.toString().substring(1);
	}
	/**
	 * Parses plantId from compositeId value and stores it in place of the compositeId field
	 * 
	 */
	private void parsePlantName() {
		// Keeps the text before the first underscore: "P01_ABC" becomes "P01"; a value with no
		// underscore stays whole.
		String plantId = getFeildInfo(Consts.COL_ATTR_COMPOSITE_ID).split("_")[0];
		list.set(Consts.COL_ATTR_COMPOSITE_ID, plantId);
	}
}
