/*
 * Stand-in for the host platform's data dictionary. Holds only the members this project calls.
 */
package psdi.mbo;

public class MaximoDD
{
	public Translate getTranslator()
	{
		return new Translate();
	}
}
