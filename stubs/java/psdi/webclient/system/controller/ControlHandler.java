/*
 * Stand-in for the host platform's ControlHandler: a control as an event sees it. Holds only the members this
 * project calls.
 */
package psdi.webclient.system.controller;

public interface ControlHandler
{
	String getProperty(String name);
}
