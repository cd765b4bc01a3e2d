/*
 * Stand-in for the JSON4J runtime's parser, which the served API jar (com.ibm.json.java) calls and leaves out.
 * Hands on to gson's JsonReader, lenient as JSON4J is (single-quoted strings pass): objects become JSONObject (OrderedJSONObject when asked), arrays JSONArray,
 * whole numbers Long, other numbers Double.
 */
package com.ibm.json.java.internal;

import java.io.IOException;
import java.io.Reader;

import com.google.gson.stream.JsonReader;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;

public class Parser
{
	private final JsonReader reader;

	public Parser(Reader reader)
	{
		this.reader = new JsonReader(reader);
		this.reader.setLenient(true);
	}

	public JSONObject parse() throws IOException
	{
		return parse(false);
	}

	public JSONObject parse(boolean ordered) throws IOException
	{
		try {
			return (JSONObject) read(ordered);
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private Object read(boolean ordered) throws IOException
	{
		switch (reader.peek()) {
		case BEGIN_OBJECT:
			JSONObject object = ordered ? new OrderedJSONObject() : new JSONObject();
			reader.beginObject();
			while (reader.hasNext())
				object.put(reader.nextName(), read(ordered));
			reader.endObject();
			return object;
		case BEGIN_ARRAY:
			JSONArray array = new JSONArray();
			reader.beginArray();
			while (reader.hasNext())
				array.add(read(ordered));
			reader.endArray();
			return array;
		case NUMBER:
			String number = reader.nextString();
			if (number.matches("-?\\d{1,18}"))
				return Long.valueOf(number);
			return Double.valueOf(number);
		case BOOLEAN:
			return reader.nextBoolean();
		case NULL:
			reader.nextNull();
			return null;
		default:
			return reader.nextString();
		}
	}
}
