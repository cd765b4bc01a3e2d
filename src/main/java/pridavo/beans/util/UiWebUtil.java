/*
 * Asks the user a yes/no question through the platform's yes-no-cancel exception. The first call
 * throws to show the message. When the event is run again after the user answers, the same ID
 * reads back that answer and turns it into a boolean.
 */
package pridavo.beans.util;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

public class UiWebUtil
{

    /**
     * Wraps any text as the only parameter of one stored prompt, so callers need no message entry
     * of their own.
     */
    public static boolean confirm(String _msg, UserInfo _ui) throws RemoteException, MXException
    {
        Object[] yesText = new Object[] { _msg };
        String _GROUP = "CustomMsg";
        String _KEY = "CustomConfirmWithParam";
        return confirm(_GROUP, _KEY, yesText, _ui);
    }

    public static boolean confirm(String _GROUP, String _KEY, Object yesText[], UserInfo _ui)
            throws RemoteException, MXException
    {
        // The ID comes from group plus key, so all callers using the same pair share one stored
        // answer; the one-argument form uses CustomMsgCustomConfirmWithParam_ID.
        String _ID = _GROUP + _KEY + "_ID";
        MXServer mxServer = MXServer.getMXServer();
        int userInput = MXApplicationYesNoCancelException.getUserInput(_ID, mxServer, _ui);
        switch (userInput)
        {
            // no answer yet: ask the user
            case MXApplicationYesNoCancelException.NULL:
                throw new MXApplicationYesNoCancelException(_ID, _GROUP, _KEY, yesText);
            // Only code 2 and YES count as agreement; every other answer returns false.
            case 2:
            case MXApplicationYesNoCancelException.YES:
                return true;
            default:
                return false;
        }
    }
}
