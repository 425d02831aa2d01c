/*
 * Parses dotted version strings into numeric and text parts and orders them. compareVersion pads
 * the shorter part list with zeros and compares position by position, while equals and hashCode
 * use only the original text.
 */
package com.ralsalor.util;

public class Version implements Comparable {

	public static final Version EMPTY = new Version("");
	
	/**
	 * Each part is a Long when its text parses as a number, and otherwise the String itself.
	 */
	private Object[] parts;
	private String value;

	@Override
	public int compareTo(Object other) {
		return compareVersion((Version)other);
	}
	
	private Version(Object[] parts) {
		this.parts = parts;
    	value = "";
    	for (int i = 0; i < this.parts.length; i++) {
    		value += this.parts[i];
    		if (i < this.parts.length - 1) {
    			value += ".";
    		}
    	}        	
    }
	
	public Version(String s) {
        if (s == null || s.length() == 0) {
        	value = "";
         	parts = new Object[0];
        } else {
        	// Only the first hyphen becomes a separator, so "1.2-beta" splits into 1, 2 and "beta"
        	// while value keeps "1.2-beta".
        	int index = s.indexOf('-');
        	String input;
        	if (index != -1) {
        		char[] chars = s.toCharArray();
        		chars[index] = '.';
        		input = new String(chars);
        	} else {
        		input = s;
        	}
        	value = s;
			String[] split = input.split("\\.");
			parts = new Object[split.length];
			for (int i = 0; i < split.length; i++) {
				try {
					parts[i] = Long.valueOf(split[i]);
				} catch (NumberFormatException e) {
					parts[i] = split[i];
				}
			}
        }
    }
	
	public boolean isLessThan(Version other) {
		return compareVersion(other) < 0;
	}
	
	public int compareVersion(Version other) {
		int retval = 0;
		// A null other counts as smaller, so any version compares greater than null.
		if (other == null) {
			retval = 1;
		} else {
			Object[] otherParts;
			Object[] myParts;
			
			// Fill in with zeros
			if (parts.length < other.parts.length) {
				myParts = padded(this, other.parts.length - parts.length).parts;
				otherParts = other.parts;
			} else if (other.parts.length < parts.length) {
				myParts = parts;
				otherParts = padded(other, parts.length - other.parts.length).parts;
			} else {
				myParts = parts;
				otherParts = other.parts;
			}
			
			for (int i = 0; i < myParts.length; i++) {
				// A numeric part sorts before a text part at the same position: "1.2-beta" against
				// "1.2.3" meets "beta" against 3 and returns 1.
				if (myParts[i] instanceof Long) {
					if (otherParts[i] instanceof Long) {
						retval = ((Long)myParts[i]).compareTo((Long)otherParts[i]);
					} else {
						retval = -1;
					}
				} else if (otherParts[i] instanceof Long) {
					retval = 1;
				} else {
					retval = ((String)myParts[i]).compareTo((String)otherParts[i]);
				}
				if (retval != 0) {
					break;
				}
			}
			if (retval == 0 && otherParts.length > myParts.length) {
				retval = -1;
			}
		}
		return retval;
	}
	
	private Version padded(Version v, int number) {
		Object[] paddedParts = new Object[v.parts.length + number];
		for (int i = 0; i < paddedParts.length; i++) {
			if (i < v.parts.length) {
				paddedParts[i] = v.parts[i];
			} else {
				paddedParts[i] = Long.valueOf(0);	
			}
		}
		return new Version(paddedParts);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof Version)) {
			return super.equals(obj);
		}
		return ((Version)obj).value.equals(value);
	}
	
	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return value;
	}
}
