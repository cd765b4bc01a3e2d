/*
 * Stand-in for the host platform's ConnectionKey: the key a user's database connection is asked for with.
 */
package psdi.security;

public class ConnectionKey
{
	ConnectionKey()
	{
	}
}
