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

	/** The control the user pressed, as a handler. */
	public ControlHandler getSourceControl()
	{
		return getSourceControlInstance();
	}

	private int messageReturn = -1;

	/** The user's answer to the question the event asked (8 yes, 16 no); -1 before an answer. */
	public int getMessageReturn()
	{
		return messageReturn;
	}

	public void setMessageReturn(int messageReturn)
	{
		this.messageReturn = messageReturn;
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
