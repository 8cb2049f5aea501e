/*
 * Holds a value as a Long, Double or String, with clazz naming which field is current, and
 * compares such values after bringing both to a common type. setValue routes by the class that
 * ArithmeticCompound.getClass reports and stores any other kind as its Utils.toString form.
 * compareTo first calls coerce, which widens a Long to Double next to a Double and a number to
 * String next to a String, changing both operands in place. The static compare applies the same
 * ordering to raw Comparables.
 */
package com.brivavel.analytics.aql.statement;

import com.brivavel.util.Utils;

/**
 * A polymorphic value. Can be an Long or Double or a string.
 *
 */
public class PolymorphicValue implements Comparable<PolymorphicValue>
{
	public Long longValue;
    public Double doubleValue;
    public String stringValue;
    /**
     * Null means no value; value() and toString check it before reading any field.
     */
    public Class clazz;
	
	public PolymorphicValue(Object value)
	{
		setValue(value);
	}
	
	public final void setValue(Object value)
	{
		// Only clazz is cleared here, so fields set by an earlier call keep their contents even
		// though value() now returns null.
		if (value == null)
		{
			clazz = null;
			return;
		}
		clazz = ArithmeticCompound.getClass(value);
		if (clazz == Long.class)
			longValue = (Long) value;
		else if (clazz == Double.class)
			doubleValue = (Double) value;
		else if (clazz == String.class)
			stringValue = (String) value;
		else
		{
			clazz = String.class;
			stringValue = Utils.toString(value);
		}
	}
	
	public Comparable<?> value()
	{
		if (clazz == null) return null;
		if (clazz == Long.class)
			return longValue;
		if (clazz == Double.class)
			return doubleValue;
		return stringValue;
	}
	
	public static void coerce(PolymorphicValue v1, PolymorphicValue v2)
	{
		if (v1.clazz == null || v2.clazz == null) return;
		// Run in both directions so either side can be the one widened; for example, v1 Long 3 and
		// v2 Double 2.5 leave the first call doing nothing, and the second turns v1 into Double
		// 3.0.
		coerceSecond(v1, v2);
		coerceSecond(v2, v1);
	}
	
	private static void coerceSecond(PolymorphicValue v1, PolymorphicValue v2)
	{
	    
		if (v1.clazz == Double.class)
		{
			if (v2.clazz == Long.class)
			{
				// longValue stays set after the widening, and equals and hashCode still include
				// it.
				v2.doubleValue = v2.longValue.doubleValue();
				v2.clazz = Double.class;
			}
		}
		else if (v1.clazz == String.class)
		{
			if (v2.clazz == Long.class || v2.clazz == Double.class)
			{
				v2.stringValue = Utils.toString(v2.value());
				v2.clazz = String.class;
			}
		}
	}

	@Override
	public int compareTo(PolymorphicValue other)
	{
		if (other == null) return +1;
		// coerce changes both objects for good, so a Long compared with a String stays a String
		// afterwards.
		coerce(this, other);
		Comparable o = value();
		return o.compareTo(other.value());
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((clazz == null) ? 0 : clazz.hashCode());
		result = prime * result
				+ ((doubleValue == null) ? 0 : doubleValue.hashCode());
		result = prime * result
				+ ((longValue == null) ? 0 : longValue.hashCode());
		result = prime * result
				+ ((stringValue == null) ? 0 : stringValue.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PolymorphicValue other = (PolymorphicValue) obj;
		if (clazz == null)
		{
			if (other.clazz != null)
				return false;
		}
		else if (!clazz.equals(other.clazz))
			return false;
		if (doubleValue == null)
		{
			if (other.doubleValue != null)
				return false;
		}
		else if (!doubleValue.equals(other.doubleValue))
			return false;
		if (longValue == null)
		{
			if (other.longValue != null)
				return false;
		}
		else if (!longValue.equals(other.longValue))
			return false;
		if (stringValue == null)
		{
			if (other.stringValue != null)
				return false;
		}
		else if (!stringValue.equals(other.stringValue))
			return false;
		return true;
	}

	public static int compare(Comparable v1, Comparable v2)
	{
		// Nulls sort after everything, so compare(null, 5) is 1, compare(5, null) is -1 and two
		// nulls are 0.
		if (v1 == null) return v2 == null ? 0 : 1;
		if (v2 == null) return -1;
		if (v1.getClass() == v2.getClass()) return v1.compareTo(v2);
		// If either side is a String, both sides are compared as Utils.toString text, so the order
		// goes by characters, not by numeric size.
		if (v1.getClass() == String.class || v2.getClass() == String.class)
		{
			String s1 = Utils.toString(v1);
			String s2 = Utils.toString(v2);
			return s1.compareTo(s2);
		}
		Number n1 = (Number) v1;
		Number n2 = (Number) v2;
		// A Double mixed with another number is compared by double value, so 2L against 2.0 gives
		// 0.
		if (v1.getClass() == Double.class || v2.getClass() == Double.class)
		{
			double d1 = n1.doubleValue();
			double d2 = n2.doubleValue();
			if (d1 > d2) return 1;
			if (d1 < d2) return -1;
			return 0;
		}
		Long l1 = (Long) v1;
		Long l2 = (Long) v2;
		if (l1 > l2) return 1;
		if (l1 < l2) return -1;
		return 0;
	}
	
	@Override
    public String toString()
    {
        if (clazz == null) return "Null()";
        if (clazz == Long.class)
            return "Long(" + longValue + ')';
        if (clazz == Double.class)
            return "Double(" + doubleValue + ')';
        if (clazz == String.class)
            return "String(" + stringValue + ')';
        return clazz.getSimpleName() + '(' + stringValue + ')';
    }


}
