/*
 * Stand-in for the host platform's MaxType: one value of an attribute. Holds only the members this project
 * calls.
 */
package psdi.mbo;

public class MaxType
{
	private final Object value;

	MaxType(Object value)
	{
		this.value = value;
	}

	/** The value as a date; null when it is none. */
	public java.util.Date asDate()
	{
		return value instanceof java.util.Date ? (java.util.Date) value : null;
	}

	/** The value as text, "" when it is null. */
	public String asString()
	{
		return value == null ? "" : value.toString();
	}
}
