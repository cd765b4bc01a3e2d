/*
 * Stand-in for the host platform's multi-part text box control (a value and its description).
 */
package psdi.webclient.controls;

import psdi.webclient.system.controller.ControlInstance;

public class MultiPartTextbox extends ControlInstance
{
}
