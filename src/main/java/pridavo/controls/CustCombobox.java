/*
 * Combobox control that builds its options from the data bean's value list and can narrow them to
 * the codes named in a DocTypeItems property on a higher instance. setupControl fills the options
 * and display-value maps together as a cache. Data or structure changes from the bean, which the
 * control listens to, clear both maps. The setvalue handler forwards the chosen value as a new
 * setvalue event to the control's companion textbox.
 */
package pridavo.controls;

import common.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.webclient.controls.Combobox;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.AppInstance;
import psdi.webclient.system.controller.BaseInstance;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

/**
 * CustCombobox 自定义 combobox 重写部分逻辑。
 * <p>目的：控制 select 的 option 列表项次。
 */
public class CustCombobox extends Combobox {
	
	public static final String EMPTY_STRING = "&nbsp;";
	
	/**
	 * This is the key of the optional blank entry; its display value is the empty string.
	 */
	public static final String BLANK_KEY = "blank_";
	
	/**
	 * Insertion-ordered, so options render in list order under the keys item0, item1 and so on.
	 */
	private Map<String,Map<String,String>> options;
	
	private Map<String,String> displayValues;

	/**
	 * Rebuilds both maps from scratch on each call; if an exception is thrown, the maps keep
	 * whatever entries were added before it.
	 */
	private void setupControl()
	  {
		this.options = new LinkedHashMap();

	    this.displayValues = new HashMap();

	    String dataAttribute = getDataAttributeName();
	    try
	    {
	      AppInstance app = getWebClientSession().getCurrentApp();
	      String datasrc = getDataSource();
	      DataBean dataBean = app.getDataBean(datasrc);
	      if (dataBean == null)
	      {
	        return;
	      }
	      
	      BaseInstance theAppInstance = null;
	      // Goes three levels up from the control; if the parent or grandparent is missing it
	      // stays null, which turns filtering off.
	      if (this.getParentInstance() != null && this.getParentInstance().getParentInstance() != null) {
	    	  theAppInstance = this.getParentInstance().getParentInstance().getParentInstance();
	      }
	      String docTypeItems = theAppInstance == null ? null : theAppInstance.getProperty("DocTypeItems");
	      
	      String keyAttribute = getProperty("keyattribute");
	      String displayAttribute = getProperty("displayattribute");
	      int row = dataBean.getCurrentRow();
	      int index = 0;
	      String[][] ms = dataBean.getDataList(row, dataAttribute, keyAttribute, displayAttribute);
	      // The display attribute falls back to the key attribute, then to the data attribute.
	      // Because this runs after getDataList, the fallback only affects bidi handling.
	      if ((displayAttribute == null) || (displayAttribute.length() == 0))
	      {
	        if ((keyAttribute == null) || (keyAttribute.length() == 0)) {
	          displayAttribute = dataAttribute;
	        } else {
	          displayAttribute = keyAttribute;
	        }
	      }
	      // A blank entry is offered only when allowblank is true and the input mode is not
	      // required; it then takes item0.
	      if ((getProperty("allowblank").equals("true")) && 
	        (getProperty("inputmode").toLowerCase().indexOf("required") == -1))
	      {
	        Map<String,String> item = new HashMap();
	        item.put("KEY", BLANK_KEY);
	        item.put("eventvalue", "");
	        item.put("TEXT", EMPTY_STRING);

	        item.put("ELEMENTTYPE", "OPTION");
	        this.options.put("item" + index, item);

	        this.displayValues.put(BLANK_KEY, "");

	        index++;
	      }
	      for (int menuIndex = 0; menuIndex < ms.length; menuIndex++)
	      {
	        // A null key ends the list, so later rows are ignored.
	        if (WebClientRuntime.isNull(ms[menuIndex][0])) {
	          break;
	        }
	        
	        // Matches the key wrapped in double quotes, so with DocTypeItems "A","B" the key A
	        // matches but AB does not.
	        if (StringUtil.isEmpty(docTypeItems) || docTypeItems.contains("\"" + ms[menuIndex][0] + "\"")) {
	        	Map<String,String> item = new HashMap();
		        item.put("KEY", ms[menuIndex][0]);
		        item.put("eventvalue", ms[menuIndex][0]);
		        item.put("TEXT", ms[menuIndex][1]);

		        item.put("ELEMENTTYPE", "OPTION");

		        String bidiValue = ms[menuIndex][1];
		        if (BidiUtils.isBidiEnabled()) {
		          try
		          {
		            String objName = dataBean.getList(row, dataAttribute).getName();
		            bidiValue = BidiUtils.processComplexexpression(ms[menuIndex][1], BidiUtils.getMboTextDirection(objName, displayAttribute, true), BidiUtils.getMboComplexExpressionType(objName, displayAttribute), dataBean.getMXSession());
		            item.put("biditext", bidiValue);
		          }
		          catch (Exception e)
		          {
		            item.put("biditext", ms[menuIndex][1]);
		          }
		        }

		        this.options.put("item" + index, item);

		        this.displayValues.put(ms[menuIndex][0], BidiUtils.isBidiEnabled() ? bidiValue : ms[menuIndex][1]);
	        }
	        
	        // The index advances even for filtered-out items, so item numbers can skip, for
	        // example item0, item2.
	        index++;
	      }
	      dataBean.addListener(this);
	    }
	    catch (MXApplicationException ex)
	    {
	      String group = ex.getErrorGroup();
	      String key = ex.getErrorKey();
	      // A missing attribute is reported with the control and app ids; other application errors
	      // only get a stack trace.
	      if ((group != null) && (key != null) && (group.equals("system")) && (key.equals("noattribute")))
	      {
	        System.err.println(ex.getMessage());
	        System.err.println("Invalid attribute '" + dataAttribute + "' specified for control '" + getId() + "' in app '" + getPage().getAppInstance().getId() + "'");
	      }
	      else
	      {
	        ex.printStackTrace();
	      }
	    }
	    catch (Exception e)
	    {
	      e.printStackTrace();
	    }
	  }

	  protected String getDataAttributeName()
	  {
	    return getProperty("dataattribute");
	  }

	  public void dataChangedEvent(DataBean speaker)
	  {
	    resetCombobox();
	  }

	  public void structureChangedEvent(DataBean speaker)
	  {
	    resetCombobox();
	  }

	  private void resetCombobox()
	  {
	    this.options = null;
	    this.displayValues = null;
	  }

	  public Map<String,Map<String,String>> getMenuOptions()
	  {
	    // Always rebuilds the maps, unlike getDisplayValues, which reuses a non-empty cache.
	    setupControl();
	    return this.options;
	  }

	  public Map<String,String> getDisplayValues()
	  {
	    // An empty options map also triggers a rebuild, so a list with no entries is rebuilt on
	    // each call.
	    if ((this.options == null) || (this.options.size() == 0))
	    {
	      setupControl();
	    }
	    return this.displayValues;
	  }

	  public int comboboxcontrolsetvalue()
	  {
		WebClientSession wcs = this.getWebClientSession();
		WebClientEvent event = wcs.getCurrentEvent();
		// The target id is this control's id and type joined by a dash, plus _textbox, for example
		// cb1-combobox_textbox.
		String targetComponentId = getId() + "-" + getType() + "_textbox";
		
		WebClientEvent wce = new WebClientEvent("setvalue", targetComponentId, event.getValue(), wcs);
		return wcs.handleEvent(wce);
	  }
}
