/*
 * Streams an image stored in a record's IMAGEDATA attribute in answer to a GET, optionally scaled
 * to fit requested bounds. doGet picks the object, which is ZZ_IMGLIB unless the mbo parameter
 * names another. It finds the row whose key column equals uid, reading as the user that
 * ZzAppServiceAuthFilter put on the request, and writes either the stored bytes or a bundled
 * fallback image. The three resize helpers all funnel into resizeKeepAspect, which re-encodes its
 * result as JPEG. Remote and Maximo errors are printed and answered with the error image.
 */
package pridavo.servlet.mx;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import pridavo.servlet.ZzAppServiceAuthFilter;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.mbo.MboValueData;
import psdi.server.MXServer;
import psdi.util.MXException;

@WebServlet( name="MXImageDownloadServlet", urlPatterns = {"/MXImageGen.img"} )
@MultipartConfig
public class MXImageDownloadServlet extends HttpServlet 
{
    private static final long serialVersionUID = 8893398439975025151L;
    // Default object when the request has no mbo parameter; its key column is this name followed
    // by ID.
    private static final String IMAGE_MBO_NAME = "ZZ_IMGLIB";
    
    @Override
    protected void doGet( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
    	System.out.println("### MXImageDownloadServlet doGet() !! ");
    	request.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        
        String mboName = request.getParameter("mbo");
        String uidStr = request.getParameter("uid");
        String maxHeight = request.getParameter("height");
        String maxWidth = request.getParameter("width");
        // The mbo value serves both as the object name and as the prefix of the key column, so
        // mbo=ASSET with uid=12 queries ASSETID=12.
        String targetMboName = mboName == null ? IMAGE_MBO_NAME : mboName;
        
        ServletOutputStream out = null;
        try {
        	MXServer mxServer = MXServer.getMXServer();
        	// 以登入者身分讀取（ZzAppServiceAuthFilter 驗證後放入）
        	MboSetRemote mboSet = mxServer.getMboSet( targetMboName, (UserInfo) request.getAttribute( ZzAppServiceAuthFilter.ATTR_USER_INFO ) );
        	// only numeric ids go into the where clause; anything else matches no row
        	String whereUid = ( uidStr != null && uidStr.matches( "-?\\d+" ) ) ? uidStr : "null";
        	mboSet.setWhere( targetMboName + "ID=" + whereUid );
        	mboSet.reset();
        	
        	// getMbo(0) gives null when the query matched no row, which the next branch checks.
        	MboRemote imgMbo = mboSet.getMbo(0);
        	if ( imgMbo == null ) {
        		// A uid of -1 that finds no row writes nothing, so the response body stays empty;
        		// any other miss returns error.png.
        		if ( ! "-1".equals( uidStr ) ) {
                	showCustomImage( response, "error.png" );
                }
        	}
        	else if( imgMbo.isNull("IMAGEDATA") ) {
        		// The row exists but holds no image bytes.
        		showCustomImage( response, "NoExist.jpg" );
        	}
        	else {
        		byte[] imgData = imgMbo.getBytes("IMAGEDATA");
            	String mimeType = "image/jpeg";
            	// MIMETYPE is read only when value data comes back for it; otherwise the content
            	// type stays image/jpeg.
            	MboValueData[] mtMboValues = imgMbo.getMboValueData(new String[] { "MIMETYPE" });
            	if ((mtMboValues != null) && (mtMboValues.length > 0) && (mtMboValues[0] != null)) {
            		mimeType = imgMbo.getString("MIMETYPE");
            	}
                response.setContentType( mimeType );
                
                // With both bounds the image must fit inside the box; with one bound it is scaled
                // by that side alone. A non-numeric value throws NumberFormatException, which
                // neither catch below handles, so the exception leaves doGet.
                if ( maxHeight != null && maxWidth != null ) {
                	int w = Integer.parseInt( maxWidth );
                	int h = Integer.parseInt( maxHeight );
                	imgData = resizeKeepAspect( imgData, w, h );
                } 
                else if ( maxHeight != null ) {
                	int h = Integer.parseInt( maxHeight );
                	imgData = resizeKeepAspectHeight( imgData, h );
                }
                else if ( maxWidth != null ) {
                	int w = Integer.parseInt( maxWidth );
                	imgData = resizeKeepAspectWidth( imgData, w );
                }
                
                // out is assigned only on this path, so the finally block closes the stream only
                // when image bytes were written here.
                out = response.getOutputStream();
                out.write( imgData );
        	}
        	mboSet.close();
		} 
        catch (RemoteException e) {
			e.printStackTrace();
			showCustomImage( response, "error.png" );
		} catch (MXException e) {
			e.printStackTrace();
			showCustomImage( response, "error.png" );
		}
        finally {
        	if ( out != null )
        		out.close();
        }
    }
    
    /**
     * 調整圖片適應寬度 (等比例縮放)
     * @param imgBytes
     * @param maxWidth
     * @return
     * @throws IOException
     */
    public byte[] resizeKeepAspectWidth( byte[] imgBytes, int maxWidth ) throws IOException
    {
    	// 9999999 as the height makes the height ratio far larger than the width ratio for any
    	// realistic image, so the width decides: 800x600 with width 400 gives 400x300.
    	return resizeKeepAspect( imgBytes, maxWidth , 9999999 );
    }
    
    /**
     * 調整圖片適應高度 (等比例縮放)
     * @param imgBytes
     * @param maxHeight
     * @return
     * @throws IOException
     */
    public byte[] resizeKeepAspectHeight( byte[] imgBytes, int maxHeight ) throws IOException
    {
    	// Mirror of the width case: the huge width leaves the height ratio to decide the scale.
    	return resizeKeepAspect( imgBytes, 9999999, maxHeight );
    }
    
    /**
     * 調整圖片適應最大高度、寬度 (等比例縮放)
     * @param imgBytes 原始圖片
     * @param maxWidth 最大寬度
     * @param maxHeight 最大高度
     * @return
     * @throws IOException
     */
    public byte[] resizeKeepAspect( byte[] imgBytes, int maxWidth, int maxHeight ) throws IOException
    {
    	ByteArrayInputStream in = new ByteArrayInputStream( imgBytes );
    	BufferedImage originalImage = ImageIO.read( in );
    	int origWidth = originalImage.getWidth();
    	int origHeight = originalImage.getHeight();
    	float widthRatio = (float)maxWidth / origWidth;
    	float heightRatio = (float)maxHeight / origHeight;
    	// The smaller ratio keeps both sides within bounds: 800x600 into 400x400 gives ratios 0.5
    	// and 0.667, so 0.5 and 400x300. A ratio above 1 enlarges, e.g. 200x100 with width 400
    	// becomes 400x200.
    	float ratio = Math.min( widthRatio, heightRatio );
    	
    	int newWidth = Math.round( origWidth * ratio );
    	int newHeight = Math.round( origHeight * ratio );
    	Image scaledImage = originalImage.getScaledInstance( newWidth, newHeight, Image.SCALE_SMOOTH );
    	// TYPE_INT_RGB has no alpha channel, so transparent areas are drawn onto an opaque image.
    	BufferedImage outputImage = new BufferedImage( newWidth, newHeight, BufferedImage.TYPE_INT_RGB );
    	Graphics2D g = outputImage.createGraphics();
    	g.drawImage( scaledImage, 0, 0, null );
    	g.dispose();
    	
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// The result is encoded as JPEG whatever format the stored bytes were in.
    	ImageIO.write( outputImage, "jpg", out );
    	return out.toByteArray();
    }
    
    private void showCustomImage( HttpServletResponse response, String imgName ) throws IOException {
    	// The resource name resolves relative to the package of the runtime class, so the fallback
    	// images sit beside this class on the classpath.
    	InputStream in = MXImageDownloadServlet.this.getClass().getResourceAsStream( imgName );
        ServletOutputStream out = response.getOutputStream();
        
        BufferedInputStream bin = new BufferedInputStream( in );
        BufferedOutputStream bout = new BufferedOutputStream( out );
        int ch = 0;

        // Copies the resource one byte at a time to the response stream; closing bout afterwards
        // also closes that stream.
        while( (ch=bin.read()) != -1){

            out.write( ch );

        }
        in.close();
        bin.close();
        bout.close();
    }
}
