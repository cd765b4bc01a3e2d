/*
 * Backs the dialog that adds attachment (doclink) records. initialize checks add permission, notes
 * the owner's name and inserts a first row. For a FILE link, execute walks the uploaded file list
 * and inserts one extra row for each file after the first. For each file it works out the name and
 * stored path, writes uploads to the doctype's directory, and rejects names with forbidden
 * characters, forbidden leading characters or disallowed extensions before setting urlname and
 * newurlname. The upload list is kept in app state and removed after the loop. cancelDialog
 * discards the pending row, either outright or when it fails validation.
 */
package psdi.webclient.beans.doclinks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import psdi.app.doclink.DoclinkServiceRemote;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSession;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.UploadFile;
import psdi.webclient.system.runtime.WebClientRuntime;

public class RegisterDocBean extends DataBean
{
	/**
	 * Holds the owning record's MBO name, read in initialize; execute compares it with commlog to
	 * relax the printable-type check.
	 */
	String ownername="";
    public void initialize() throws RemoteException, MXException
    {
    	try
    	{
    		// If the user may not add, the message is shown and the page is popped, but
    		// initialization still carries on below.
    		getMboSet().checkMethodAccess("add");
    	}
    	catch(MXException mxe)
    	{
    		clientSession.showMessageBox(clientSession.getCurrentEvent(),mxe);
    		app.popPage(app.getCurrentPage(), true);
    	}
        super.initialize();
        MboRemote owner=getMboSetRemote().getOwner();
        if(owner!=null){
        	ownername=owner.getName();
        	owner.getMboSet("DOCLINKS");
        }
        
        // Each opening of the dialog starts with a fresh row, so execute has a current record to
        // fill.
        insert();
    }

    public void insert() throws RemoteException, MXException
    {
		System.out.println("### RegisterDocBean insert()");
		MboSetRemote list = null;
        MboRemote mbo = null;
        
        // After the superclass insert, APP gets the upper-cased application id, and doctype
        // defaults to the first entry of the doctype list when that list has one.
        super.insert();
        setValue("APP", app.getId().toUpperCase());
        if( (list = getList("doctype")) != null )
        {
            if( (mbo = list.getMbo(0)) != null )
            {
                setValue("doctype", mbo.getString("doctype"));
    		}
    	}
    }
    
    public int execute() throws MXException, RemoteException
    {   
		System.out.println("### RegisterDocBean execute()");
		try
		{
        	// If UrlType is set to URL, URL Address will be saved without processing
			
			//Get Originalappname
			SqlFormat sqlf=new SqlFormat(getMbo().getUserInfo(),"app = :1");
			// The originalapp of this application's MAXAPPS row decides, at the end, whether the
			// CREATESR attachments table is refreshed; getMbo(0) expects that row to exist.
			sqlf.setObject(1,"MAXAPPS","APP",app.getId());
			MboSetRemote mboSet = getMbo().getMboSet("$MAXAPP", "MAXAPPS", sqlf.format());
			String originalAppName = mboSet.getMbo(0).getString("originalapp");
        	
        	// need to know if its file.
            Translate tr = MXServer.getMXServer().getMaximoDD().getTranslator();
            // The displayed urltype is translated to its internal value so the comparisons below
            // work in any user language; WWW and DMS need no processing here.
            String urltype = tr.toInternalString("URLTYPE", getString("urltype"));
            
            if(urltype.equals("FILE"))
            {
				// handle setting filename here
                // and process the file that is being uploaded
                String absFileName = "";
                String fullFileName = "";
                String fileName = "";
                String invalidCharacters = null;
                String[] invalidChars = null;
                // invalid leading characters
                String invalidLeadingCharacters = null;
                String[] invalidLeadingChars = null;
                InputStream propsStream = null;
                
                UploadFile doclinkFile = (UploadFile)app.get("doclinkfile");
				
				// Each list entry gets its own doclink row. The first entry uses the row inserted
				// by initialize, and insert() adds one for each later file, so the setValue calls
				// at the end of the loop fill the current row. With an empty list the loop is
				// skipped and only the app keys are removed.
				List<UploadFile> fileList = (List<UploadFile>)app.get("UploadFileList");
				for (int k = 0; k < fileList.size(); k++)
				{
					UploadFile uploadFile = fileList.get(k);
					if(k > 0) {
						insert();
					}
					
					// With upload off and the file prompt property set to anything but "1", the
					// name comes only from the typed urlname.
					String filePromptText = WebClientRuntime.getWebClientSystemProperty("mxe.doclink.usefileprompt", "0");
					boolean useFilePrompt = filePromptText.equals("1"); /* determines whether fileprompt was used from note to link in doclinks */
					     
					if( !getBoolean("upload") && !useFilePrompt)
					{
						// process just the "urlname" absolute path
						fullFileName = getString("urlname");
						// Example with a backslash separator: urlname c:\docs\Report.PDF gives
						// fullFileName C:\docs\Report.PDF, fileName Report.PDF and absFileName
						// .\Report.PDF, and after the stripping below fileName becomes report.pdf.
						fullFileName = fullFileName.substring(0,1).toUpperCase() + fullFileName.substring(1);
						fileName = fullFileName.substring(fullFileName.lastIndexOf(File.separator)+1);
						absFileName = "." + fullFileName.substring(fullFileName.lastIndexOf(File.separator));
						
						// strip any remaining path and convert the file name to lower case
						int backslashIndex = fileName.lastIndexOf("\\");
						int slashIndex = fileName.lastIndexOf("/");
						
						if (slashIndex > backslashIndex) {
							backslashIndex = slashIndex;
						}
						fileName = fileName.substring(backslashIndex+1);
						fileName=fileName.toLowerCase();
						
					}
					else
					{
						// Check whether or not a file was uploaded
						if(uploadFile == null)
						{
							// Check if the user has filled out the absolute path
							// link or left the field blank.
							if( getString("urlname").length() == 0 )
								return(1);
							else
							{
								// process just the "urlname" absolute path
								fullFileName = getString("urlname");
								// Unlike the branch above, this path keeps the file name's case
								// and does not strip the other slash style.
								fullFileName = fullFileName.substring(0,1).toUpperCase() + fullFileName.substring(1);
								fileName = fullFileName.substring(fullFileName.lastIndexOf(File.separator)+1);
								absFileName = "." + fullFileName.substring(fullFileName.lastIndexOf(File.separator));
							}
						}
						else
						{
							// processing an uploaded file
							
							absFileName = uploadFile.getAbsoluteFileName();
							fullFileName = uploadFile.getFullFileName();
							fileName = uploadFile.getFileName();
							
							if( getBoolean("upload") )
							{
								MXSession mxs = clientSession.getMXSession();
								DoclinkServiceRemote doclinkService = (DoclinkServiceRemote)mxs.getMXServerRemote().lookup("DOCLINK");
								// The target directory falls back in order: the doctype's default
								// path from the DOCLINK service, then the
								// mxe.doclink.doctypes.defpath property, then DOCLINKS/default
								// under the root separator.
								String dirName = doclinkService.getDefaultFilePath(getString("doctype"), mxs.getUserInfo());
								if(WebClientRuntime.isNull(dirName))
									dirName = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.defpath");
								if(WebClientRuntime.isNull(dirName))
									dirName = File.separator + "DOCLINKS" + File.separator + "default";
								
								try
								{
									uploadFile.setDirectoryName(dirName);
									// A write failure is only printed, and absFileName keeps the
									// value read before writing; save runs only when writing
									// produced a non-null absolute name.
									uploadFile.writeToDisk();
									absFileName = uploadFile.getAbsoluteFileName();
									if (!WebClientRuntime.isNull(absFileName))
									{
										uploadFile.save();
									}
								}
								catch(IOException e)
								{
									e.printStackTrace();
								}
							}
						}
					}
					
					//try if invalid character is present in filename
					if (fileName.indexOf("\0") != -1) { 
							Object params[] = {"\0"};
							throw new MXApplicationException("doclink", "errorattachdocinvalidchars",params);
					}
					 
					// load the invalid and invalid leading characters from the .properties file
					try
					{
						// The forbidden lists are reloaded from the classpath for each file. If
						// the resource is missing or unreadable, the exception is caught and the
						// lists keep their earlier values, which are null on the first file, so
						// the matching checks are skipped.
						propsStream = getClass().getResourceAsStream("/invalidAttachmentFilename.properties");
						Properties invalidcharProp = new Properties();
						invalidcharProp.load(propsStream);
						invalidCharacters = invalidcharProp.getProperty("mxe.doclink.filename.invalidCharacters");
						invalidLeadingCharacters = invalidcharProp.getProperty("mxe.doclink.filename.invalidLeadingCharacters");
					}
					catch (Exception e)
					{
						System.out.println("++++ File invalidAttachmentFilename.properties doesn't exist ");
						e.printStackTrace();
					}finally{
						if(propsStream!=null){
							try {
								propsStream.close();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}
				
					if (invalidCharacters != null) {
						// Entries are comma-separated and trimmed before matching; the first match
						// throws, and the error names the untrimmed entry.
						invalidChars = invalidCharacters.split(",");
						for (int i = 0; i < invalidChars.length; i++) {
							if (fileName.indexOf(invalidChars[i].trim()) != -1) {
								Object params[] = {invalidChars[i]};
								throw new MXApplicationException("doclink", "errorattachdocinvalidchars",params);
							}
						}
					}
					// reject invalid leading characters
					if (invalidLeadingCharacters != null) {
						invalidLeadingChars = invalidLeadingCharacters.split(",");
						for (int i = 0; i < invalidLeadingChars.length; i++) {
							if (fileName.startsWith(invalidLeadingChars[i].trim())) {
								Object params[] = {invalidLeadingChars[i]};
								throw new MXApplicationException("doclink", "errordoclinkinvalidleadingchars",params);
							}
						}
					}
																	
	
					// Check to make sure the file type is allowed
					String fileExtension="";
					// extensions that may be printed through the link
					Vector<String> printableList = new Vector<String>();
					// These lower-case extensions are compared with fileExtension, which is
					// already lower-cased.
					printableList.add("pdf");
					printableList.add("csv");
					printableList.add("txt");
					printableList.add("doc");
					printableList.add("gif");
					printableList.add("jpg");
					printableList.add("xls");
					printableList.add("ppt");
					printableList.add("pptx");
					printableList.add("docx");
					printableList.add("xlsx");
					printableList.add("png");
					
					String allowedExtentions = MXServer.getMXServer().getProperty("mxe.doclink.doctypes.allowedFileExtensions"); 
					// Entries are compared case-insensitively but are not trimmed. A name without
					// a dot yields an empty extension, and Report.tar.gz yields gz.
					String[] allowedExts = allowedExtentions.split(",");
					boolean isAllowedtype = false;
					if(fileName.lastIndexOf(".")!= -1){
						fileExtension = fileName.substring(fileName.lastIndexOf(".")+1).toLowerCase();
					}
					for (int i = 0; i < allowedExts.length; i++) {
						if (allowedExts[i].equalsIgnoreCase(fileExtension)){
							isAllowedtype = true;
							break;
						}
					}
					// no need to verify if fileName is unknown
					if (!isAllowedtype && !fileName.equals("unknown")) {
						 if (uploadFile != null) {
							 uploadFile.deleteFileOnDisk();
						 }
						 Object param[] = {fileExtension,allowedExtentions};
						 throw new MXApplicationException("doclink", "errordoclinkinvalidextension",param);
					}
					// validate printthrulink for files whose name is not unknown
					boolean isPrintthrulink=true;
	            	String printthrulinkdflt=getString("printthrulinkdflt");
	            	String printthrulink=getString("printthrulink");
	            	MXSession mxs = clientSession.getMXSession();
	            	String localeYes = MXFormat.getDisplayYesValue(mxs.getLocale());
	            	// Print through link counts as on when either printthrulink or its default
	            	// shows the locale's yes text. When it is on and the name is not unknown,
	            	// isAllowedtype is set back to true, and then only a non-printable extension
	            	// clears it, except in createsr, viewsr or under a commlog owner.
	            	isPrintthrulink = getString("printthrulink").equals(localeYes) || getString("printthrulinkdflt").equals(localeYes);
	            	if(isPrintthrulink && !fileName.equals("unknown")){
	            		isAllowedtype = true;
	            		if(!printableList.contains(fileExtension)){
	            			String appname=app.getId();
	            			if(!appname.equalsIgnoreCase("createsr") && !appname.equalsIgnoreCase("viewsr") && !ownername.equalsIgnoreCase("commlog")){
	            				isAllowedtype = false;
	            			}
	            			
	            		}					
	            }
				// This can also be false for the name unknown with an extension that is not on the
				// allowed list, since neither check above resets it; the same app and owner
				// exemptions apply.
				if (!isAllowedtype){
					String appname=app.getId();
					if(!appname.equalsIgnoreCase("createsr") && !appname.equalsIgnoreCase("viewsr") && !ownername.equalsIgnoreCase("commlog")){
						throw new MXApplicationException("doclink", "errorprintthrulink");
					}
				}
					

				// Each file's names are written to the row inserted for this iteration.
				setValue("urlname", fullFileName);
				setValue("newurlname", absFileName);

				}
		        // remove file upload input from application as not to upload the file
				// more than once.
		        app.remove("doclinkfile");
		        app.remove("UploadFileList");
            }
            else if (urltype.equals("WWW"))
            {
            }
            else if (urltype.equals("DMS"))
            {
            }
        	
            // refresh the attachments table
            if(originalAppName.equalsIgnoreCase("CREATESR") || app.getId().equalsIgnoreCase("CREATESR")){
            	 // In a CREATESR context the attachments bean is expected to exist, and its table
            	 // is refreshed so the new rows show.
            	 DataBean tableBean = app.getDataBean("attachments");
                 tableBean.refreshTable();
            }
            
        }
        catch(MXException e)
        {
			throw e;
        }
        
        return(1);
    }
    
    public int cancelDialog()
				throws MXException, RemoteException
    {
		// In CREATESR and SRMSSCTR the pending row is deleted outright; elsewhere the set is reset
		// and the row is deleted only if validate throws.
		if(app.getId().equalsIgnoreCase("CREATESR") || app.getId().equalsIgnoreCase("SRMSSCTR")){
			mboSetRemote.deleteAndRemove(getMbo(),2);
		}else {
			getMboSet().reset();
			try
			{
				validate();
			}
			catch(MXException mxe)
			{
				mboSetRemote.deleteAndRemove(getMbo(),2);
			}
		}
        // don't let the superclass handle this button
        return(1);
     }

}
