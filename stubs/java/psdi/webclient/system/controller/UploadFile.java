/*
 * Stand-in for the host platform's UploadFile: a file the user uploaded, kept in memory.
 * Holds only the members this project calls.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;

public class UploadFile
{
	private final String fileName;
	private final ByteArrayOutputStream content = new ByteArrayOutputStream();

	public UploadFile(String fileName, byte[] bytes)
	{
		this.fileName = fileName;
		content.write(bytes, 0, bytes.length);
	}

	public String getFileName()
	{
		return fileName;
	}

	public ByteArrayOutputStream getFileOutputStream()
	{
		return content;
	}
}
