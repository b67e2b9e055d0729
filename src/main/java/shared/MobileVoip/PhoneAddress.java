/*
 * Wraps a phone number and keeps both the raw text and a normalized form that holds only its
 * digits, with leading zeros removed. All comparisons and matching use the normalized form. Two
 * addresses match when they are equal or when one normalized number ends with the other.
 */
package shared.MobileVoip;

public class PhoneAddress implements Comparable<PhoneAddress>{
	/**
	 * Shared instance whose raw and normalized numbers are both null, so IsNullOrEmpty is true and
	 * it compares equal to any address whose normalized number is null.
	 */
	public static final PhoneAddress Null = new PhoneAddress(null);
	private String originalNumber;
	private String trimmedNumber;

	public PhoneAddress(String phoneNumber) {
		originalNumber = phoneNumber;
		trimmedNumber = getTrimmedPhoneNumber(phoneNumber);
		// When normalizing removes everything from non-empty input, the raw text is kept instead.
		// For example, "000" or "abc" normalizes to "", so trimmedNumber falls back to "000" or
		// "abc" and the address does not count as empty.
		if (trimmedNumber != null && trimmedNumber.contentEquals("") &&
				phoneNumber != null && !phoneNumber.contentEquals(""))
			trimmedNumber = phoneNumber;
	}

	public boolean IsNullOrEmpty(){
		return trimmedNumber == null || trimmedNumber.contentEquals("");
	}

	public String GetOriginalNumber()	{return originalNumber;}
	public String GetNumber()	{return trimmedNumber;}
	
	/**
	 * Returns null for null and "" when the input has no nonzero digit. Only zeros before the
	 * first nonzero digit are dropped, so "0049 (0)30" yields "49030".
	 */
	public static String getTrimmedPhoneNumber(String phoneNumber){
		if (phoneNumber == null)
			return null;
        StringBuffer strBuff = new StringBuffer(); 
        boolean firstzeropassed = false;
        char c;
        // Keep only digits, dropping leading zeros
        for (int i = 0; i < phoneNumber.length(); i++)
        {
            c = phoneNumber.charAt(i);
            if (Character.isDigit(c))
            	if (firstzeropassed || c != '0')
            	{            		
            		firstzeropassed = true;
            		strBuff.append(c);
            	}
        }
        return strBuff.toString();
	}
	
	

	/**
	 * A null number sorts before a non-null one, and two nulls are equal. Otherwise it uses plain
	 * String ordering on the normalized number, and the argument is not normalized here.
	 */
	public int compareTo(String number) {
		int iRet;
		if (number == null && trimmedNumber == null)
			iRet = 0;
		else if (number != null && trimmedNumber == null)
			iRet = -1;
		else if (number == null && trimmedNumber != null)
			iRet = 1;
		else
			iRet = trimmedNumber.compareTo(number);
		return iRet;
	}
	
	/**
	 * A null entry gives -1; otherwise it compares against the other address's normalized number.
	 */
	public int compareTo(PhoneAddress entry) {
		int iRet;
		if (entry == null)
			iRet = -1;
		else
			iRet = compareTo(entry.GetNumber());
		return iRet;
	}

	/**
	 * Suffix matching lets a full international number match its shorter local form. For example,
	 * "4930123" and "30123" match because the first ends with the second.
	 */
	public boolean match(PhoneAddress address){
		return compareTo(address) == 0 ||
				(trimmedNumber != null && address.trimmedNumber != null &&
				(trimmedNumber.endsWith(address.trimmedNumber) ||
				address.trimmedNumber.endsWith(trimmedNumber)));
	}

}
