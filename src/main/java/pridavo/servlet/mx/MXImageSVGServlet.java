/*
 * Returns the SVG annotation rows attached to one ZZ_IMGLIB record as a JSON array. doPost reads a
 * JSON body carrying a uid and loads that image record as the system user. It follows the record's
 * ZZ_IMGLIB_SVG relationship and copies CREATEBY, CREATEDATE, DATA and TAG_TYPE of each child as
 * strings. When the uid matches no record the reply is an empty array.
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
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXException;

@WebServlet( name="MXImageSVGServlet", urlPatterns = {"/MXImageSVG.do"} )
@MultipartConfig
public class MXImageSVGServlet extends HttpServlet 
{
    private static final long serialVersionUID = 1054165678052775058L;
    private static final String RECORD_IMAGE_MBO_NAME = "ZZ_IMGLIB";
    
    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response ) 
    		throws IOException
    {
        System.out.println("### MXImageSVGServlet doGet() !! ");
        request.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
		
		InputStream is = request.getInputStream();
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder result = new StringBuilder();
	    String line;
	    while ((line = reader.readLine()) != null) {
	        result.append(line);
	    }
	    
	    // Parsing happens before the try, so an exception from parsing or from the cast ends
	    // doPost directly instead of being printed below.
	    JSONObject resultJson = (JSONObject) JSON.parse(result.toString());
		System.out.println("### resultJson >> " + resultJson.toString());
		String uidStr = (String) resultJson.get("uid");
		
		try {
	        MXServer mxServer = MXServer.getMXServer();
	        MboSetRemote mboSet = mxServer.getMboSet( RECORD_IMAGE_MBO_NAME, mxServer.getSystemUserInfo() );
	        // only numeric ids go into the where clause; anything else matches no row
	        String whereUid = ( uidStr != null && uidStr.matches( "-?\\d+" ) ) ? uidStr : "null";
	        mboSet.setWhere( RECORD_IMAGE_MBO_NAME + "ID=" + whereUid );
	        mboSet.reset();
	        response.setContentType( "application/json" );
	        
	        // moveFirst gives null when the uid matched no row; jArray then stays empty and is
	        // still written out as [].
	        MboRemote imgMbo = mboSet.moveFirst();
	        JSONArray jArray = new JSONArray();
	        if ( imgMbo != null ) {
		        // The child rows come from the relationship defined on the object rather than from
		        // a where clause here.
		        MboSetRemote svgMboSet = imgMbo.getMboSet( "ZZ_IMGLIB_SVG" );
		        for(int i=0 ; i<svgMboSet.count() ; i++) {
					MboRemote svgMbo = svgMboSet.getMbo( i );
					JSONObject json = new JSONObject();
					
					json.put( "CREATEBY", svgMbo.getString( "CREATEBY" ) );
					json.put( "CREATEDATE", svgMbo.getString( "CREATEDATE" ) );
					json.put( "DATA", svgMbo.getString( "DATA" ) );
					json.put( "TAG_TYPE", svgMbo.getString( "TAG_TYPE" ) );
					
					jArray.add( json );
				}
	        }
	        
	        // The set is closed once every child value has been copied into plain JSON strings,
	        // before the response is written.
	        mboSet.close();
	        PrintWriter out = response.getWriter();
	        out.print(jArray.toString());
	        out.flush();
	        out.close();
	        
		} 
        catch (RemoteException e) {
			// RemoteException and MXException are only printed; if one occurs before getWriter,
			// the reply has no body.
			e.printStackTrace();
		}
		catch (MXException e) {
			e.printStackTrace();
		}
    }
}
