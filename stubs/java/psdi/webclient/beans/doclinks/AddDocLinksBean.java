/*
 * Stand-in for the host platform's add-attachment dialog bean: its work is RegisterDocBean's, the project's
 * own version of the host's attachment registration.
 */
package psdi.webclient.beans.doclinks;

public class AddDocLinksBean extends RegisterDocBean
{
}
