/*
 * Stand-in for the host platform's MboValueData: the value of one attribute as read.
 */
package psdi.mbo;

public class MboValueData
{
	private final String data;

	MboValueData(String data)
	{
		this.data = data;
	}

	@Override
	public String toString()
	{
		return data;
	}
}
