/*
 * Lets a user pick several rows in a lookup and writes them into the return field as one
 * comma-separated string. execute checks the return component first. A query-mode component gets
 * the lookup set as QBE; any other non-default component gets setMergeValue.
 */
package pridavo.beans.system;

import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.beans.LookupBean;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.runtime.WebClientRuntime;

public class ZzMultLookupBean extends LookupBean{
	/**
	 * The separator is static and not final, so it is shared by every instance of the bean.
	 */
	protected static String comma = ",";

	 public int execute() throws MXException, RemoteException
	    {
	        // When getMboSet() returns null, the || short-circuits and the inherited mboSetRemote
	        // field is never read.
	        if(getMboSet() == null || mboSetRemote.isEmpty())
	        {
	            return 1;
	        } else
	        {
	            MboSetRemote lookupMboSet = getMboSet();
	            DataBean dataBean = (DataBean)getParent();
	            BoundComponentInstance component;
	            String dataAttribute;
	            try
	            {
	                component = (BoundComponentInstance)dataBean.getReturnComponent();
	                if(component != null)
	                {
	                    // Any earlier error on the component is cleared before the read-only check
	                    // and the new value.
	                    component.removeCurrentError();
	                    dataAttribute = component.getProperty("dataattribute");
	                    // A read-only component throws fieldreadonly, labeled with its title or,
	                    // if that is blank, with the attribute's title.
	                    checkComponentForReadonly(dataAttribute, component);
	                    if(component.isQuery())
	                        dataBean.setQbe(component.getQbeNameWithPrepend(), lookupMboSet);
	                    else if(!component.isDefault())
	                        setMergeValue();
	                    component.setDataValid(false);
	                }
	            }
	            catch(RemoteException e)
	            {
	                // A RemoteException is passed to the parent bean to handle, and execute still
	                // returns 1.
	                dataBean.handleRemoteException(e);
	            }
	            return 1;
	        }
	    }
	 private void checkComponentForReadonly(String attribute, BoundComponentInstance component)
		        throws MXException, RemoteException {
	        String p[];
		if (component.isReadOnly()) {
			p = new String[1];
			String label = component.getProperty("title");
			if (WebClientRuntime.isNull(label)) {
				label = getTitle(attribute.toUpperCase());
			}
			p[0] = label;
			throw new MXApplicationException("jspmessages", "fieldreadonly", p);
		}
	}
	 /**
	  * Each selected row is copied into the field with setValueFromLookup, so the lookup's key
	  * mapping applies, and read back with getString. Selecting rows whose values are A, B and C
	  * gives "A,B,C". An empty selection writes an empty string.
	  */
	 public int setMergeValue()
		        throws MXException, RemoteException
		    {
			 StringBuffer commaBuffer = new StringBuffer();
		        String fieldToSet = getParent().getReturnAttribute();
		        MboRemote mbo = parent.getMbo();
		        MboValue mv = ((Mbo) mbo).getMboValue(fieldToSet);
		        Vector selectedRecords = getMboSet().getSelection();
		        for(Iterator selectionIterator = selectedRecords.iterator(); selectionIterator.hasNext();)
		        {
		            MboRemote currentSelectedValue = (MboRemote)selectionIterator.next();
		            // Only the first value is written without a leading comma.
		            if(commaBuffer.length() == 0)
		            {
		            	mv.setValueFromLookup(currentSelectedValue);
				        commaBuffer.append(mv.getString());
		            }else{
		            	mv.setValueFromLookup(currentSelectedValue);
		            	commaBuffer.append(comma);
				        commaBuffer.append(mv.getString());
		            }
		            
		        }
		       // NOVALIDATION writes the merged string without the usual validation, which the
		       // comma-joined value could fail.
		       mbo.setValue(fieldToSet, commaBuffer.toString(), MboConstants.NOVALIDATION);
		        // Notifies the child controls so they show the merged value.
		        fireChildChangedEvent();
		        return 1;
		    }
}
