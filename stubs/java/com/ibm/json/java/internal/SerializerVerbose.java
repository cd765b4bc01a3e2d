/*
 * Stand-in for the JSON4J runtime's indenting serializer, which the served API jar calls for verbose output.
 */
package com.ibm.json.java.internal;

import java.io.Writer;

public class SerializerVerbose extends Serializer
{
	public SerializerVerbose(Writer writer)
	{
		super(writer);
		this.writer.setIndent("   ");
	}
}
