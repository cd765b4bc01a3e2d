/*
 * Stand-in for the host platform's DataBeanListener: what hears of a data source's changes.
 */
package psdi.webclient.system.beans;

public interface DataBeanListener
{
	void dataChangedEvent(DataBean speaker);

	void structureChangedEvent(DataBean speaker);
}
