/*
 * Stand-in for the host platform's UploadFile: a file the user uploaded, kept in memory.
 * Holds only the members this project calls.
 */
package psdi.webclient.system.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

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

	private String directoryName;

	/** The name as the browser sent it. */
	public String getFullFileName()
	{
		return fileName;
	}

	/** The folder the file is written to. */
	public void setDirectoryName(String directoryName)
	{
		this.directoryName = directoryName;
	}

	/** Writes the file into its folder (made when missing). */
	public void writeToDisk() throws IOException
	{
		Files.createDirectories(Paths.get(directoryName));
		Files.write(Paths.get(directoryName, fileName), content.toByteArray());
	}

	/** The file is whole on disk once written: nothing more to keep. */
	public void save()
	{
	}

	/** The path of the file in its folder; null before a folder is set. */
	public String getAbsoluteFileName()
	{
		return directoryName == null ? null : Paths.get(directoryName, fileName).toAbsolutePath().toString();
	}

	public void deleteFileOnDisk()
	{
		if (directoryName != null)
			Paths.get(directoryName, fileName).toFile().delete();
	}

	public ByteArrayOutputStream getFileOutputStream()
	{
		return content;
	}
}
