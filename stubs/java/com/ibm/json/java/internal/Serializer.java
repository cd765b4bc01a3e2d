/*
 * Stand-in for the JSON4J runtime's serializer, which the served API jar (com.ibm.json.java) calls and leaves
 * out. Hands on to gson's JsonWriter.
 */
package com.ibm.json.java.internal;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import com.google.gson.stream.JsonWriter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class Serializer
{
	protected final JsonWriter writer;

	public Serializer(Writer writer)
	{
		this.writer = new JsonWriter(writer);
		this.writer.setHtmlSafe(false);
		this.writer.setSerializeNulls(true);
	}

	public Serializer writeObject(JSONObject object) throws IOException
	{
		writer.beginObject();
		for (Object o : object.entrySet()) {
			Map.Entry<?, ?> entry = (Map.Entry<?, ?>) o;
			writer.name(String.valueOf(entry.getKey()));
			write(entry.getValue());
		}
		writer.endObject();
		return this;
	}

	public Serializer writeArray(JSONArray array) throws IOException
	{
		writer.beginArray();
		for (Object value : array)
			write(value);
		writer.endArray();
		return this;
	}

	private void write(Object value) throws IOException
	{
		if (value instanceof JSONObject)
			writeObject((JSONObject) value);
		else if (value instanceof JSONArray)
			writeArray((JSONArray) value);
		else if (value instanceof Number)
			writer.value((Number) value);
		else if (value instanceof Boolean)
			writer.value((Boolean) value);
		else if (value == null)
			writer.nullValue();
		else
			writer.value(value.toString());
	}

	public void flush() throws IOException
	{
		writer.flush();
	}
}
