package com.cyvifen.util;

/**
 * GUID
 */
public final class Guid {

	/** Guid value field. */
	private String value = null;

	/** Creates the nil guid instance. */
	static {
		new Guid(true);
	}

   /**
    * Private Constructor.
    * @param setNil boolean
    */
	private Guid(final boolean setNil) { 
      if (setNil) {
			this.value = "{00000000-0000-0000-0000-000000000000}";
      }
	}

	/**
	 * Default Constructor.
	 */
	public Guid() { }

	/**
	 * Overriden Constructor. Assigns the parameter string to the class string, after validating the
    * supplied string.
	 * @param value GUID string value
    * @throws MalformedGuidException the supplied value does not encapsulate a valid GUID 
	 */
	public Guid(final String value) throws MalformedGuidException {
      // A null or blank value leaves the guid empty instead of throwing. Braces are added when
      // absent and the text is stored upper-case, so input case does not affect isSameAs.
      if (value==null)
         return;
      String guidStr = value.trim().toUpperCase();
      if (guidStr.length()==0)
         return;
		if (!guidStr.startsWith("{"))
			guidStr = "{"+guidStr;
      if (!guidStr.endsWith("}"))
         guidStr = guidStr + "}";
      if (!isValid(guidStr))
         throw new MalformedGuidException();
		this.value = guidStr;
	}

   /**
    * Checks whether the supplied string represents a valid guid string
    * @param guidStr the string to check
    * @return boolean valid validity
    */
   public static boolean isValid(final String guidStr) {
      if (guidStr==null)
         return false;
      String guid = guidStr.trim().toUpperCase();
      if (guid.length()==0)
         return false;
		if (!guid.startsWith("{"))
			guid = "{"+guid;
      if (!guid.endsWith("}"))
         guid += "}";
      // Braces are added first, so 32 hex digits, 4 hyphens and 2 braces make 38, with hyphens at
      // 9, 14, 19 and 24.
      if (guid.length() != 38)
         return false;
      if (guid.charAt(9) != '-' || guid.charAt(14) != '-' || guid.charAt(19) != '-' || guid.charAt(24) != '-')
         return false;
      // Only the characters between the braces are checked here.
      for (int i=1; i<guid.length()-1; i++) {
         final char c = guid.charAt(i);
         if ((c < '0' || c > '9') && (c < 'A' || c > 'F') && c != '-')
            return false;
      }
      return true;
   }

   /**
    * Returns the string representation of the guid.
    * @return the string representation of the guid
    */
	public final String toString() {
	   if (this.value==null)
	      return "";
      return this.value;
   }

   /**
    * Computes the hashcode for this guid.
    * @return the hashcode for this guid
    */
	public final int hashCode() {
	   if (this.value==null)
	      return 0;
      return this.value.hashCode();
   }

	/**
	 * Returns true if this is an empty guid
	 * @return true if this is an empty guid
	 */
	public final boolean isEmpty() {
	   if (this.value==null)
	      return true;
	   return false;
	}

	/**
	 * Returns true if the guid is the same as another guid
	 * @param compareThisTo the guid to compare against
	 * @return true if the guid is the same as another guid
	 */
	public final boolean isSameAs(final Guid compareThisTo) {
	   // Two empty guids are never the same; otherwise the stored upper-case texts must match.
	   if (this.value==null || compareThisTo==null)
         return false;
		return this.value.equals(compareThisTo.value);
	}
}
