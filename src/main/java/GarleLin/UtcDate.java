package GarleLin;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
public class UtcDate implements Cloneable,Comparable<UtcDate> {
	/**
	 * Both calendars always hold the same instant. Every constructor and mutator gives both the
	 * same millisecond value, so the UTC and local getters describe one moment.
	 */
	private Calendar _localCalendar; // Calendar in the default (local) time zone
	private Calendar _utcCalendar;   // Calendar in UTC (Coordinated Universal Time)

	//------------------------------------------------------------------------------------------    
	// Create a UtcDate object based on the current time. The local calendar is created
	// first and the UTC calendar is synchronised to it.
	public UtcDate() {
		_localCalendar = new GregorianCalendar(TimeZone.getDefault()); 
		// "GMT" has no offset and no daylight saving, so field getters on this calendar return UTC
		// values.
		_utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Copies the instant, so both calendars refer to exactly the same millisecond.
		_utcCalendar.setTimeInMillis(_localCalendar.getTimeInMillis());
	}

	//------------------------------------------------------------------------------------------    
	// Create a UtcDate object based on the given UTC_year,UTC_month,UTC_day,UTC_hour,UTC_minute,UTC_second.
	// The UTC calendar is set first and the local calendar is synchronised to it.
	public UtcDate(int iUtcYear,int iUtcMonth,int iUtcDay,int iUtcHour,int iUtcMinute,int iUtcSecond) {
		_utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Calendar months are 0-based, so the 1-based month is shifted down: 3 becomes
		// Calendar.MARCH, value 2. GregorianCalendar is lenient by default, so out-of-range fields
		// roll over: day 32 of month 1 becomes day 1 of month 2.
		_utcCalendar.set(iUtcYear,iUtcMonth-1,iUtcDay,iUtcHour,iUtcMinute,iUtcSecond);
		// set() keeps the milliseconds of the creation time; zeroing them makes equal arguments
		// give equal getTime values.
		_utcCalendar.set(Calendar.MILLISECOND,0);
		_localCalendar = new GregorianCalendar(TimeZone.getDefault());
		_localCalendar.setTimeInMillis(_utcCalendar.getTimeInMillis());
	}

	//------------------------------------------------------------------------------------------    
	// Create a UtcDate object based on the given timestamp (milliseconds since epoch).
	public UtcDate(long lUtcDateTimeValue) {
		_utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		_localCalendar = new GregorianCalendar(TimeZone.getDefault());
		// The value is milliseconds since the epoch. For example, 3600000 gives GetHour 1, while
		// GetLocalHour depends on the default zone.
		_localCalendar.setTimeInMillis(lUtcDateTimeValue);
		_utcCalendar.setTimeInMillis(lUtcDateTimeValue);
	}

	//------------------------------------------------------------------------------------------    
	// copy constructor
	public UtcDate(UtcDate utcDateObject) {
		_utcCalendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		_localCalendar = new GregorianCalendar(TimeZone.getDefault());
		// Only the instant is taken from the source; the local calendar gets the default zone in
		// effect now. A null argument throws NullPointerException.
		_localCalendar.setTimeInMillis(utcDateObject.getTime());
		_utcCalendar.setTimeInMillis(utcDateObject.getTime());
	}

	//------------------------------------------------------------------------------------------    
	// Return the UTC timestamp for Java Date compatibility.
	public long getTime() {
		return _utcCalendar.getTimeInMillis();
	}
	
	//------------------------------------------------------------------------------------------    
	// Allows setting a UTC time value directly 
	public void SetTimeValue(long lTimeValue){
		// Both calendars must get the same value; setting only one would make the local and UTC
		// getters disagree.
		_localCalendar.setTimeInMillis(lTimeValue);
		_utcCalendar.setTimeInMillis(lTimeValue);
	}

	//------------------------------------------------------------------------------------------    
	// Add a value to a calendar field
	public void add(int field,int value) {
		// Field arithmetic runs in UTC and the local calendar is synced afterwards. Adding 1 to
		// Calendar.DAY_OF_MONTH therefore always adds exactly 24 hours, even across a local
		// daylight-saving change.
		_utcCalendar.add(field, value);
		_localCalendar.setTimeInMillis(_utcCalendar.getTimeInMillis());
	}

	//------------------------------------------------------------------------------------------    
	// Return the year of this date
	public int GetYear() {
		return _utcCalendar.get(Calendar.YEAR);
	}

	//------------------------------------------------------------------------------------------    
	// Return the month of this date
	public int GetMonth() {
		// +1 turns Calendar's 0-based month into 1 to 12, matching what the field constructor
		// expects.
		return _utcCalendar.get(Calendar.MONTH)+1;
	}

	//------------------------------------------------------------------------------------------    
	// Return the day of this date
	public int GetDay() {
		return _utcCalendar.get(Calendar.DAY_OF_MONTH);
	}

	//------------------------------------------------------------------------------------------    
	// Return the hour of this date
	public int GetHour() {
		return _utcCalendar.get(Calendar.HOUR_OF_DAY);
	}

	//------------------------------------------------------------------------------------------    
	// Return the minute of this date
	public int GetMinute() {
		return _utcCalendar.get(Calendar.MINUTE);
	}

	//------------------------------------------------------------------------------------------    
	// Return the second of this date
	public int GetSecond() {
		return _utcCalendar.get(Calendar.SECOND);
	}

	//------------------------------------------------------------------------------------------    
	// Return the local-time year of this date
	public int GetLocalYear() {
		return _localCalendar.get(Calendar.YEAR);
	}

	//------------------------------------------------------------------------------------------    
	// Return the local-time month of this date
	public int GetLocalMonth() {
		// Same +1 shift as GetMonth, applied in the default zone.
		return _localCalendar.get(Calendar.MONTH)+1;
	}

	//------------------------------------------------------------------------------------------    
	// Return the local-time day of this date
	public int GetLocalDay() {
		return _localCalendar.get(Calendar.DAY_OF_MONTH);
	}

	//------------------------------------------------------------------------------------------    
	// Return the local-time hour of this date
	public int GetLocalHour() {
		return _localCalendar.get(Calendar.HOUR_OF_DAY);
	}

	//------------------------------------------------------------------------------------------    
	// Return the local-time minute of this date
	public int GetLocalMinute() {
		return _localCalendar.get(Calendar.MINUTE);
	}

	//------------------------------------------------------------------------------------------    
	// Return the local-time second of this date
	public int GetLocalSecond() {
		return _localCalendar.get(Calendar.SECOND);
	}

	@Override
	public int compareTo(UtcDate arg0) {
		// Orders by millisecond value and returns -1, 0 or 1. A null argument throws
		// NullPointerException. equals is not overridden, so two dates that compare as 0 are still
		// unequal for equals and hash-based collections.
		return (arg0.getTime() == this.getTime()) ? 0:((arg0.getTime() < this.getTime()) ? 1:-1);
	}

	public boolean before(UtcDate date) {
		// Strict comparison: equal instants are neither before nor after each other.
		return compareTo(date)<0;
	}

	public boolean after(UtcDate date) {
		return compareTo(date)>0;
	}
	
	@Override
	public UtcDate clone() {
		// Builds a fresh instance from the instant instead of calling super.clone(), so the copy
		// never shares calendar objects with this one.
		return new UtcDate(getTime());
	}
	
	@Override
	public String toString() {
		// Zero-padded UTC fields in year/month/day hour:minute:second order; toLocalString uses
		// the same layout with the default zone.
		String sResult=String.format("%04d/%02d/%02d %02d:%02d:%02d",GetYear(),GetMonth(),GetDay(),GetHour(),GetMinute(),GetSecond());		
		return sResult;
	}

	public String toLocalString() {
		String sResult=String.format("%04d/%02d/%02d %02d:%02d:%02d",GetLocalYear(),GetLocalMonth(),GetLocalDay(),GetLocalHour(),GetLocalMinute(),GetLocalSecond());		
		return sResult;
	}
	
	//------------------------------------------------------------------------------------------    
	/**
	 * Formats the local date and time, each with the given formatting style, for the default locale.
	 * @param dateStyle is the given date formatting style. The values are DEFAULT, SHORT, MEDIUM, LONG, or FULL.
	 * @param timeStyle is the given time formatting style. The values are DEFAULT, SHORT, MEDIUM, LONG, or FULL.
	 * @return the formatted date/time string
	 */

	public String toLocalDateTimeString(int dateStyle, int timeStyle) {
		// dateStyle and timeStyle are DateFormat constants such as DateFormat.SHORT; any other
		// value makes DateFormat throw IllegalArgumentException.
		return DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(_localCalendar.getTime());
	}
	
	//------------------------------------------------------------------------------------------    
	/**
	 * Formats the local date with the given formatting style, for the default locale.
	 * @param dateStyle is the given date formatting style. The values are DEFAULT, SHORT, MEDIUM, LONG, or FULL.
	 * @return the formatted date string
	 */
	public String toLocalDateString(int dateStyle) {
		return DateFormat.getDateInstance(dateStyle).format(_localCalendar.getTime());
	}	
	
	/**
	 * Formats the local time with the given formatting style, for the default locale.
	 * @param timeStyle is the given time formatting style. The values are DEFAULT, SHORT, MEDIUM, LONG, or FULL.
	 * @return the formatted time string
	 */

	public String toLocalTimeString(int timeStyle) {
		return DateFormat.getTimeInstance(timeStyle).format(_localCalendar.getTime());
	}	
	

}
