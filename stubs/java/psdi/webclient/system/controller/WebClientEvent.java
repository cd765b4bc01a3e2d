/*
 * Stand-in for the host platform's WebClientEvent: an event of the UI, with its target and value.
 */
package psdi.webclient.system.controller;

import psdi.webclient.system.session.WebClientSession;

public class WebClientEvent
{
	private final String type;
	private final String targetId;
	private final Object value;
	private final WebClientSession session;

	public WebClientEvent(String type, String targetId, Object value, WebClientSession session)
	{
		this.type = type;
		this.targetId = targetId;
		this.value = value;
		this.session = session;
	}

	private AppInstance source;

	public void setSourceControl(AppInstance app)
	{
		this.source = app;
	}

	private ControlInstance sourceControl;

	/** The control the user pressed: the "control" parameter of /ui, else one named after the target. */
	public ControlInstance getSourceControlInstance()
	{
		return sourceControl != null ? sourceControl : new ControlInstance(targetId);
	}

	public void setSourceControlInstance(ControlInstance control)
	{
		this.sourceControl = control;
	}

	public WebClientSession getWebClientSession()
	{
		return session;
	}

	public String getType()
	{
		return type;
	}

	public String getTargetId()
	{
		return targetId;
	}

	public Object getValue()
	{
		return value;
	}

	/** The value as text; "" without one. */
	public String getValueString()
	{
		return value == null ? "" : value.toString();
	}
}
