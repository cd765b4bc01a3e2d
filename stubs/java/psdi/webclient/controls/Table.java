/*
 * Stand-in for the host platform's table control.
 */
package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

public class Table extends ControlInstance
{
}
