/*
 * Returns the value list of one ALN domain as JSON for a POST body such as {"domainid":"X"}.
 * doPost reads the whole body into one string, parses it and passes the domainid to alnDomain.
 * alnDomain queries ALNDOMAIN as the system user and turns each row into a {value, description}
 * object, sorted by value. Any exception during parsing, lookup or writing is printed, and the
 * response then carries no body.
 */
package pridavo.servlet.mx;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.rmi.RemoteException;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

@WebServlet( name="MXDomainHttpServlet", urlPatterns = {"/MXDomain.do"} )
public class MXDomainHttpServlet extends HttpServlet 
{
    private static final long serialVersionUID = 2226052881694455978L;
    
    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response ) 
    		throws IOException
    {
    	InputStream is = request.getInputStream();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder result = new StringBuilder();
	    String line;
	    // Lines are joined without separators, which JSON parsing accepts because line breaks
	    // outside strings are only whitespace.
	    while ((line = reader.readLine()) != null) {
	        result.append(line);
	    }
	    try {
	    	JSONObject resultJson = (JSONObject) JSON.parse(result.toString());
			System.out.println("### resultJson >> " + resultJson.toString());
			String domainid = (String) resultJson.get("domainid");
			
			JSONArray jArray = null;
			if ( domainid != null )
				jArray = alnDomain( domainid );
			
			response.setContentType( "application/json" );
	        response.setCharacterEncoding( "UTF-8" );
	        
	        PrintWriter out = response.getWriter();
			out.print(jArray.toString());
	        out.flush();
	        out.close();
				
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	    
    }
	
	/**
	 * 取得 ALNDOMAIN 內容
	 * @param domainid
	 * @throws RemoteException
	 * @throws MXException
	 */
	private JSONArray alnDomain( String domainid ) throws RemoteException, MXException
	{
		MXServer mxServer = MXServer.getMXServer();
		MboSetRemote domainMboSet = mxServer.getMboSet( "ALNDOMAIN", mxServer.getSystemUserInfo() );
		// Single quotes in the id are doubled, so AB'C becomes 'AB''C' and stays a single SQL
		// string literal.
		domainMboSet.setWhere( "DOMAINID='" + domainid.replace( "'", "''" ) + "' " );
		domainMboSet.setOrderBy( "VALUE" );
		// reset runs the query with the where clause and order set above, and count and getMbo
		// then read that result.
		domainMboSet.reset();
		
		JSONArray jArray = new JSONArray();
		// Each row becomes one object in the array, in VALUE order, so a domain with no rows
		// yields an empty array.
		for ( int i=0 ; i<domainMboSet.count() ; i++ ) {
			MboRemote dMbo = domainMboSet.getMbo( i );
			JSONObject jObj = new JSONObject();
			
			jObj.put( "value", dMbo.getString( "VALUE" ) );
			jObj.put( "description", dMbo.getString( "DESCRIPTION" ) );
			
			jArray.add( jObj );
		}
		domainMboSet.close();
		return jArray;
	}
}
