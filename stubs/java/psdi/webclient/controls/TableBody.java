/*
 * Stand-in for the host platform's table body control: the columns of a table are its children.
 */
package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

public class TableBody extends ControlInstance
{
	private Table table;

	public Table getTableControl()
	{
		return table;
	}

	public void setTableControl(Table table)
	{
		this.table = table;
	}

	public String getRenderId()
	{
		return getId();
	}
}
