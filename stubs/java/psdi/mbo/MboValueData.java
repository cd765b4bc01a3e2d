/*
 * Stand-in for the host platform's MboValueData: the value of one attribute as read.
 */
package psdi.mbo;

public class MboValueData
{
	private final String data;
	private final Object value;
	private final int type;
	private final boolean required;

	MboValueData(String data)
	{
		this(data, null, 0, false);
	}

	/** type: 3 date, 4 date and time, 12 yes/no, 0 other. */
	MboValueData(String data, Object value, int type, boolean required)
	{
		this.data = data;
		this.value = value;
		this.type = type;
		this.required = required;
	}

	public String getData()
	{
		return data;
	}

	public int getTypeAsInt()
	{
		return type;
	}

	public boolean isNull()
	{
		return value == null;
	}

	public boolean isRequired()
	{
		return required;
	}

	public java.util.Date getDataAsDate()
	{
		return value instanceof java.util.Date ? new java.util.Date(((java.util.Date) value).getTime()) : null;
	}

	public boolean getDataAsBoolean()
	{
		return value instanceof Number && ((Number) value).intValue() != 0;
	}

	@Override
	public String toString()
	{
		return data;
	}
}
