/*
 * Accepts multipart image uploads and stores them in one of two ways, chosen by whether the
 * request carries an mbo header. With that header, uploadMboImageData writes the part bytes into
 * the IMAGEDATA attribute of an existing record of that object. Without it, uploadZzImgLib adds
 * one ZZ_IMGLIB row per part, linked by the mboName and uidValue headers, and records type, name,
 * size and pixel dimensions. Both methods save as the user that ZzAppServiceAuthFilter put on the
 * request and close their set in a finally block.
 */
package pridavo.servlet.mx;

import com.ibm.json.java.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

import javax.imageio.ImageIO;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import pridavo.servlet.ZzAppServiceAuthFilter;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

@WebServlet( name="MXImageUplodServlet", urlPatterns = {"/MXImageUploder.do"} )
@MultipartConfig
public class MXImageUploadServlet extends HttpServlet 
{
    private static final long serialVersionUID = 2226052881694455978L;
    private static final String IMAGE_MBO_NAME = "ZZ_IMGLIB";
    
    @Override
    protected void doPost( HttpServletRequest request, HttpServletResponse response ) 
    		throws IOException
    {
		System.out.println("### MXImageUploadServlet - doPost");
		request.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        
        String targetMbo = request.getHeader( "mbo" );
        // Only the presence of the header picks the mode; its value is used as the object name
        // further down.
        boolean isHavingImageData = targetMbo != null;
        
        JSONObject responseJson = new JSONObject();
        response.setContentType("application/json");
        try {
        	// getParts parses the whole multipart body within the limits of @MultipartConfig.
        	Collection< Part > parts = request.getParts();
        	// 以登入者身分存檔（ZzAppServiceAuthFilter 驗證後放入）
        	UserInfo userInfo = (UserInfo) request.getAttribute( ZzAppServiceAuthFilter.ATTR_USER_INFO );
        	
        	if (isHavingImageData) {
        		String uid = request.getHeader( "uid" );
        		uploadMboImageData(targetMbo, uid, parts, userInfo);
        	}
        	else {
	        	String refMbo = request.getHeader( "mboName" );
	            String refMboId = request.getHeader( "uidValue" );
	            uploadZzImgLib( refMbo, refMboId, parts, userInfo );
        	}
            
        	// fileCount counts every part in the request, including any non-file form fields.
        	int fileCount = parts.size();
            responseJson.put( "title", "儲存成功" );
            responseJson.put( "content", "成功存入 " + fileCount + " 張圖片！" );
        } 
        catch( Exception e ) {
	            e.printStackTrace();
	        System.out.println("### Exception > " + e.getMessage());
	        responseJson.put( "title", "圖片儲存失敗" );
	        responseJson.put( "content", e.getMessage() );
	        responseJson.put( "detail", getExceptionDetail( e ) );
	    }

        PrintWriter out = response.getWriter();
        out.print(responseJson.toString());
        out.flush();
        out.close();
        
		System.out.println("### MXImageUploadServlet END ==== ");
    }
    
    private void uploadMboImageData(String targetMbo, String targetMboId, Collection<Part> parts, UserInfo userInfo) 
    		throws IOException, MXException {
    	MXServer mxServer = MXServer.getMXServer();
        MboSetRemote imgMboSet = mxServer.getMboSet( targetMbo, userInfo );
        try {
        // only numeric ids go into the where clause; anything else matches no row
        String whereId = ( targetMboId != null && targetMboId.matches( "-?\\d+" ) ) ? targetMboId : "null";
        imgMboSet.setWhere( targetMbo + "ID=" + whereId );
        imgMboSet.reset();
        
        // An empty result stops before any part is read, so nothing is saved, and the message
        // names the object and the id as sent.
        if (imgMboSet.isEmpty()) { throw new MXApplicationException(" ", "查無此筆資料：" + targetMbo + " " + targetMboId); }
        
        for (Part part : parts) {
        	
        	// Each part is read fully into memory in 100 KB chunks.
        	InputStream is = part.getInputStream();
        	ByteArrayOutputStream output = new ByteArrayOutputStream( );
            byte[] buffer = new byte[ 1024*100 ];
            
            int nRead;
            while( (nRead = is.read( buffer, 0, buffer.length )) != -1 ) {
                output.write( buffer, 0, nRead );    
            }
            
            output.flush();
        	
        	// Every part writes to the same first row, so when there are several parts the bytes
        	// of the last one are what gets saved.
        	MboRemote mbo = imgMboSet.getMbo(0);
        	mbo.setValue( "IMAGEDATA", output.toByteArray() );
        }
        // save commits the pending change; the close in the finally block runs even if save
        // throws.
        imgMboSet.save();
        } finally {
        	imgMboSet.close();
        }
    }
    
    private void uploadZzImgLib(String refMbo, String refMboId, Collection< Part > parts, UserInfo userInfo)
    		throws IOException, MXException {
        
        MXServer mxServer = MXServer.getMXServer();
        MboSetRemote imgMboSet = mxServer.getMboSet( IMAGE_MBO_NAME, userInfo );
        try {
        // 1=2 matches nothing, so reset loads no existing rows and the set holds only the rows
        // added below.
        imgMboSet.setWhere( "1=2" );
        imgMboSet.reset();
        for ( Part part : parts ) {
            String[] infos = new String[ 4 ];
            String disposition = part.getHeader( "Content-Disposition" );
            // For form-data; name="f"; filename="a.png" this yields a.png; when there is no
            // filename the pattern does not match and the whole header value is kept.
            String fileName = disposition.replaceFirst( "(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1" );
            String contentType = part.getContentType();
            infos[ 0 ] = contentType;
            infos[ 1 ] = fileName;

            InputStream is = part.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream( );
            byte[] buffer = new byte[ 1024*100 ];
            
            int nRead;
            while( (nRead = is.read( buffer, 0, buffer.length )) != -1 ) {
                output.write( buffer, 0, nRead );    
            }
            
            output.flush(); 
            MboRemote mbo = imgMboSet.add();
            mbo.setValue( "REFOBJECT", refMbo );
            // refMboId must parse as a long; a null or non-numeric value throws here and aborts
            // the upload before save.
            mbo.setValue( "REFOBJECTID", Long.parseLong( refMboId ) );
            mbo.setValue( "MIMETYPE", contentType );
            mbo.setValue( "IMAGENAME", fileName );
            mbo.setValue( "IMAGEDATA", output.toByteArray() );

            // getSize is the size of the part as received, which matches the length of the bytes
            // just stored.
            mbo.setValue( "IMAGESIZE", part.getSize() );

            // Decoding works on a fresh copy of the collected bytes.
            BufferedImage image =   ImageIO.read( new ByteArrayInputStream( output.toByteArray() ) );
            if ( image != null ) { // 無法解讀的格式（如向量圖）不記寬高
            mbo.setValue( "WIDTH", image.getWidth() );
            mbo.setValue( "HEIGHT", image.getHeight() );
            }
        }
        imgMboSet.save();
        } finally {
        	imgMboSet.close();
        }
    }
    
    // Renders the full stack trace, causes included, into a string for the detail field.
    private String getExceptionDetail( Exception ex ) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        return sw.toString(); 
    }
}
