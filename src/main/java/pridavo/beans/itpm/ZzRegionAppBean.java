/*
 * A web-client application bean for a region record that holds regions (ZZ_REGION), their location
 * lines (ZZ_REGIONLINE), inspection types (ZZ_ITPM_TYPE) and team-hour rows (ZZ_REGION_HOURS).
 * SYNC_PM walks the types and, per type, either builds one route plus one PM per region, or one PM
 * per matching location line; both paths use locationClassIsMatch to decide which lines a type
 * covers. SELECT_MULTI_LOC turns the rows picked in a location dialog into new region lines with
 * continuing serial numbers. CALWORK checks that every region's team exists among the hour rows
 * and then copies foreman values into the twelve monthly fields of each region. All changes stay
 * in the related sets and are only written when the record is saved.
 */
package pridavo.beans.itpm;

import common.util.StringUtil;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.webclient.system.beans.AppBean;
import psdi.webclient.system.beans.DataBean;
import psdi.webclient.system.controller.WebClientEvent;
import psdi.webclient.system.runtime.WebClientRuntime;

/**
 * Event methods in upper case are the handlers reached from the UI; the private helpers work on
 * related sets of the current main record or of the table beans named in the handlers.
 */
public class ZzRegionAppBean extends AppBean {
	
	

    /**
     * Adds no behaviour of its own; returns whatever the standard save returns.
     */
    public int SAVE() throws MXException, RemoteException {
		return super.SAVE();
	}

	
	/**
	 * Collects locations that repeat across all lines of all regions: each occurrence after the
	 * first is added, so lines A, B, A, A give [A, A]. Lines marked for deletion take no part, so
	 * a location whose earlier copy was deleted is not reported.
	 */
	private List<String> findRepeatLineLocation(MboRemote mbo) throws RemoteException, MXException {
		List<String> list = new ArrayList();
		List<String> existedList = new ArrayList();
		
		MboSetRemote regionMboSet = mbo.getMboSet("ZZ_REGION");
		
		// Walks the sets by index with count() and getMbo(i) instead of moving the sets' current
		// position.
		for(int i=0;i< regionMboSet.count() ; i++) {
			MboRemote regionMbo = regionMboSet.getMbo(i);
			
			MboSetRemote regionLineMboSet = regionMbo.getMboSet("ZZ_REGIONLINE");
			for(int k=0;k<regionLineMboSet.count();k++ ) {
				MboRemote regionLineMbo = regionLineMboSet.getMbo(k);
				String loc = regionLineMbo.getString("LOCATION");
				if(regionLineMbo.toBeDeleted()) {
					continue;
				}
				
				// existedList holds every location seen so far; the first sighting goes there, and
				// later sightings go to the result.
				if(existedList.contains(loc)) {
					list.add(loc);
				}else {
					existedList.add(loc);
				}
			}
		}
		
		return list;
	}
	
	
    /**
     * For each inspection type of the main record, builds or refreshes routes and PMs, then
     * refreshes the screen and returns 1. Types are handled one after another over the same region
     * set, so a later type sees the routes and PMs added by earlier ones.
     */
    public int SYNC_PM() throws MXException, RemoteException {
        System.out.println("### SYNC_PM() =================== ");
        
		MboRemote mainMbo = getMbo();
		String mainLoc = mainMbo.getString("LOCATION");
		// Read through the LOCATION relationship; only the per-location path uses it, as the
		// prefix of each new PM description.
		String mainLocDesc = mainMbo.getString("LOCATION.DESCRIPTION");

		
		MboSetRemote regionMboSet = mainMbo.getMboSet("ZZ_REGION");
		
		MboSetRemote typeMboSet = mainMbo.getMboSet("ZZ_ITPM_TYPE");
		// moveFirst/moveNext return null past the end, which ends the loop.
		MboRemote typeMbo = typeMboSet.moveFirst();
		while(typeMbo!=null) {
			// A type without a job plan or a class definition cannot produce PMs; every skip must
			// advance the cursor first, or the loop would spin on the same row.
			if(typeMbo.isNull("JPNUM") || typeMbo.isNull("CLASS_DESC") ) {
				typeMbo = typeMboSet.moveNext();
				continue;
			}
			
			//IS_MULTI 的程序書以區域建立 Route 與 PM，其餘以各設備建立 PM
			if(typeMbo.getBoolean("IS_MULTI")) {
				// The postfix names the ROUTES_ and PM_ relationships on each region and ends
				// every route and PM name, so a multi type without it cannot be synced; the error
				// stops the loop, leaving later types unprocessed.
				if( StringUtil.isEmpty(typeMbo.getString("ROUTE_POSTFIX"))  ) {
					Object[] params = new Object[] { "未設定程序書「"+ typeMbo.getString("NAME") +"」的設備群組名稱，無法同步對應的Route"};
					throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params  ); 
				}
				
				syncRouteAndPM(regionMboSet, typeMbo, mainLoc);
				
			}else {
				syncLocationPM(regionMboSet, typeMbo, mainLocDesc);				
			}
			
			typeMbo = typeMboSet.moveNext();
		}
		

		// Both events are needed so the tables on the page pick up the added routes, stops and
		// PMs.
		fireDataChangedEvent();
		fireStructureChangedEvent();
		
        return 1;
    }


	/**
	 * For every region: gathers the lines whose location class matches the type, finds or creates
	 * the region's route for this postfix, rebuilds that route's stops from the matching lines,
	 * and adds a PM for the route if the region has none for this postfix.
	 */
	private int syncRouteAndPM(MboSetRemote regionMboSet, MboRemote typeMbo, String mainLoc) throws RemoteException, MXException {
		int routeCount=0;
		
		String routePostFix = typeMbo.getString("ROUTE_POSTFIX");
		String jpnum = typeMbo.getString("JPNUM");
		String classDesc = typeMbo.getString("CLASS_DESC");

		System.out.println("### syncRouteAndPM typeMbo name = "+typeMbo.getString("NAME") );

		MboRemote regionMbo = regionMboSet.moveFirst();
		while(regionMbo!=null) {
			//collect matching locations for routestop
			List<MboRemote> targetLineList = new ArrayList();
			
			// The line list is rebuilt per region, so stops of one route only come from that
			// region's own lines.
			MboSetRemote lineMboSet = regionMbo.getMboSet("ZZ_REGIONLINE");
			MboRemote lineMbo = lineMboSet.moveFirst();
			while(lineMbo !=null) {
				// The classification id is read through LOCATION and its class structure; a
				// location with no class gives an empty id, which never matches.
				String classId = lineMbo.getString("LOCATION.CLASSSTRUCTURE.CLASSIFICATIONID");
				
				//判斷Class definition欄位，是否有包含或等於 Asset classificid / 如果有特別寫不等於，則是直接以那「不等於」欄位判斷。
				boolean isMatch = locationClassIsMatch(classId,classDesc);
				if(isMatch) {
					targetLineList.add(lineMbo);
				}

				lineMbo = lineMboSet.moveNext();

			}
			
			//判斷有要建立PM的routes。
			MboSetRemote routeMboSet = regionMbo.getMboSet( "ROUTES_"+ routePostFix );
			MboRemote routeMbo = null;
			
			// An existing route is reused even when no line matches; its stops are then all
			// deleted and none are added, and a PM is still created if missing. A new route is
			// created only when at least one line matches.
			if(!routeMboSet.isEmpty() ) {
				//Route若存在，以set的第一筆為主
				routeMbo = routeMboSet.moveFirst();
				
			}else if(!targetLineList.isEmpty()) {
				
				//沒有符合的Location，不新增route與ｐｍ
				
				routeMbo = routeMboSet.addAtEnd();
				routeMbo.setValue("ZZ_REGID", regionMbo.getString("REGID") );
				routeMbo.setValue("F_TACASE", false );

				routeMbo.setValue("ROUTESTOPSBECOME", "MULTI" );
				routeMbo.setValue("ZZ_CLASS", "ITPM" );
				
				// If the region name already starts with the main location it is used as is,
				// otherwise the main location is prefixed: main "B1", region "3F", postfix "AC"
				// gives "B1_3F_AC"; region "B1-3F" gives "B1-3F_AC". The test is a plain prefix
				// check, so region "B10-3F" under main "B1" is not prefixed.
				String routeName = regionMbo.getString("NAME").startsWith(mainLoc)?
						regionMbo.getString("NAME")+"_"+routePostFix :
						mainLoc+"_"+ regionMbo.getString("NAME") +"_"+routePostFix;
				
				routeMbo.setValue("ROUTE", routeName );
				routeMbo.setValue("DESCRIPTION", routeName+"_說明" );
			}
			
			// routeMbo is null only when the region had no route and no matching line, in which
			// case both the stop rebuild and PM creation are skipped.
			if(routeMbo!=null) {
				//以類型相符的Location重建route的route stop
				MboSetRemote routeStopMboSet = routeMbo.getMboSet("ROUTE_STOP");
				// Old stops are deleted and new ones added in line order, so STOPSEQUENCE runs 1,
				// 2, 3 … with no gaps on every sync.
				if(!routeStopMboSet.isEmpty()) {
					routeStopMboSet.deleteAll();
				}
				
				int seq=0;
				for(MboRemote targetLineMbo :  targetLineList  ) {
					MboRemote routestopMbo= routeStopMboSet.addAtEnd();
						
					seq++;
					routestopMbo.setValue("STOPSEQUENCE",  seq);
					
					// The asset-location org and site are copied from the new stop's own ORGID and
					// SITEID.
					routestopMbo.setValue("assetlocorgid", routestopMbo.getString("ORGID") );
					routestopMbo.setValue("assetlocsiteid", routestopMbo.getString("SITEID") );
					routestopMbo.setValue("LOCATION",  targetLineMbo.getString("LOCATION") );
					routestopMbo.setValue("DESCRIPTION",  targetLineMbo.getString("DESCRIPTION") );
					
					routestopMbo.setValue("ZZ_JPNUM",  jpnum );
				}
			}


			//有route時，若PM不存在則新增PM
			if(routeMbo!=null ) {
				
				MboSetRemote pmMboSet = regionMbo.getMboSet( "PM_"+routePostFix );
				// A PM is only created when the region has none for this postfix; an existing PM
				// keeps its frequency, job plan and route unchanged.
				if( pmMboSet.isEmpty() ) {
					MboRemote pmMbo = pmMboSet.addAtEnd();
					pmMbo.setValue("ZZ_REGID", regionMbo.getString("REGID") );
					pmMbo.setValue("F_TACASE", false );
					
					pmMbo.setValue("WOSTATUS", "NEW" );
					pmMbo.setValue("F_WORKTYPE", "PM_I" );
					pmMbo.setValue("WORKTYPE", "INSP" );
					pmMbo.setValue("FREQUENCY", 1 );
					pmMbo.setValue("FREQUNIT", "MONTHS" );
					pmMbo.setValue("USETARGETDATE", true );
					
					// Same prefix rule as the route name plus "_01_M", e.g. "B1_3F_AC_01_M".
					String pmName = regionMbo.getString("NAME").startsWith(mainLoc)?
							regionMbo.getString("NAME")+"_"+routePostFix+ "_01_M":
							mainLoc+"_"+ regionMbo.getString("NAME") +"_"+routePostFix+ "_01_M";
					pmMbo.setValue("PMNUM", pmName );
					pmMbo.setValue("DESCRIPTION", pmName+"_說明" );
					pmMbo.setValue("LOCATION", mainLoc );
					pmMbo.setValue("JPNUM", typeMbo.getString("JPNUM") );
					
					pmMbo.setValue("F_PLANNER", "MAXADMIN" );
					
					pmMbo.setValue("ROUTE", routeMbo.getString("ROUTE"), 11L );
					
				}else {
					pmMboSet.moveFirst();
				}

				
			}

			regionMbo = regionMboSet.moveNext();

		}
		
		
		return routeCount;
	}


	/**
	 * For every line of every region that has no PM yet and whose location class matches the type,
	 * adds one monthly inspection PM on that location. Lines that already have a PM are left
	 * untouched, so reruns do not duplicate or update PMs.
	 */
	private int syncLocationPM(MboSetRemote regionMboSet, MboRemote typeMbo, String mainLocDesc) throws RemoteException, MXException {
		int locationCount=0;
		
		String jpnum = typeMbo.getString("JPNUM");
		String classDesc = typeMbo.getString("CLASS_DESC");

		System.out.println("### syncLocationPM typeMbo name = "+typeMbo.getString("NAME") );

		MboRemote regionMbo = regionMboSet.moveFirst();
		while(regionMbo!=null) {
			MboSetRemote lineMboSet = regionMbo.getMboSet("ZZ_REGIONLINE");
			MboRemote lineMbo = lineMboSet.moveFirst();
			while(lineMbo !=null) {
				
				MboSetRemote pmMboSet = lineMbo.getMboSet( "PM" );
				// The cursor must advance before continue; the set fetched here is reused below to
				// add the PM.
				if( !pmMboSet.isEmpty() ) {
					lineMbo = lineMboSet.moveNext();
					continue;
				}
				
				// Class matching happens after the PM check, so lines with a PM are skipped
				// whatever their class.
				String classId = lineMbo.getString("LOCATION.CLASSSTRUCTURE.CLASSIFICATIONID");
				
				//判斷Class definition欄位，是否有包含或等於 Asset classificid / 如果有特別寫不等於，則是直接以那「不等於」欄位判斷。
				boolean isMatch = locationClassIsMatch(classId,classDesc);
				
				if(isMatch) {
					
					
					if( pmMboSet.isEmpty() ) {
						MboRemote pmMbo = pmMboSet.addAtEnd();
						pmMbo.setValue("ZZ_REGID", regionMbo.getString("REGID") );
						pmMbo.setValue("F_TACASE", false );
						
						pmMbo.setValue("WOSTATUS", "NEW" );
						pmMbo.setValue("F_WORKTYPE", "PM_I" );
						pmMbo.setValue("WORKTYPE", "INSP" );
						pmMbo.setValue("FREQUENCY", 1 );
						pmMbo.setValue("FREQUNIT", "MONTHS" );
						pmMbo.setValue("USETARGETDATE", true );
						
						
						// The PM number is the location plus "_01_M", e.g. location "B1-AC-01"
						// gives "B1-AC-01_01_M"; the description is main location description,
						// location description and the monthly-inspection label joined by
						// underscores.
						String pmName = lineMbo.getString("LOCATION")+"_01_M";
						String pmDesc = mainLocDesc+"_"+ lineMbo.getString("LOCATION.DESCRIPTION")+"_"+"一級定期檢查(月)" ;
						System.out.println("### NEW PM = "+pmName );
						pmMbo.setValue("PMNUM", pmName );
						pmMbo.setValue("DESCRIPTION", pmDesc );
						pmMbo.setValue("LOCATION", lineMbo.getString("LOCATION") );
						pmMbo.setValue("JPNUM", jpnum );
						
						pmMbo.setValue("F_PLANNER", "MAXADMIN" );
						
					}else {
						MboRemote pmMbo = pmMboSet.moveFirst();
						
						//已建立pm但設備不同，則要重設description
						pmMbo.setValue("LOCATION", lineMbo.getString("LOCATION") );
						String pmDesc = mainLocDesc+"_"+ lineMbo.getString("LOCATION.DESCRIPTION")+"_"+"一級定期檢查(月)" ;
						pmMbo.setValue("DESCRIPTION", pmDesc );
					}


				}
				
				lineMbo = lineMboSet.moveNext();

			}
			
			regionMbo = regionMboSet.moveNext();

		}
		
		
		return locationCount;
	}


	/**
	 * 判斷Class definition欄位，是否有包含或等於 Asset classificid / 如果有特別寫不等於，則是直接以那「不等於」欄位判斷。
	 */
	private boolean locationClassIsMatch(String classId, String classDesc) {
		// Either value empty means no match. classDesc is a comma list of tokens; each token may
		// end in "(!=X)". Tokens are checked left to right: if classId equals X (ignoring case)
		// the answer is false at once; otherwise the text before "(!=" must equal classId or equal
		// its first two characters. Example: "AC(!=AC01),FA" with AC01 gives false, with AC02
		// gives true via the prefix "AC", with FA10 gives true on the second token.
		if(StringUtil.isEmpty(classId) || StringUtil.isEmpty(classDesc)) {
			return false;
		}
		
		
		// Tokens are not trimmed, so "AC, FA" yields " FA", which never matches; a single-token
		// definition takes the branch below with the same rules.
		if( classDesc.contains(",") ) {
			String[] string = classDesc.split(",");
			for(String str : string) {
				//"(!=xxx)" excludes the given class id
				if(str.contains("(!=") && str.contains(")")) {
					
					// The first ")" in the token is taken as the end of the excluded id.
					int i = str.indexOf("(!=");
					int f = str.indexOf(")");
					String tempstr = str.substring(i+3, f);
					if(classId.equalsIgnoreCase(tempstr)) {
						return false;
					}
					
					// Only the part before "(!=" is kept for the match tests, so "AC(!=AC01)"
					// becomes "AC".
					str = str.substring(0, i);
				}
				
				// An exclusion wins only if no earlier token already matched: "AC,AC(!=AC01)"
				// returns true for AC01 on the first token.
				if(classId.equalsIgnoreCase(str)) {
					return true;
				}
				
				// Two-letter tokens act as class families, e.g. "AC" matches AC01 and ac99; a
				// one-character classId reaching this line makes substring throw
				// StringIndexOutOfBoundsException.
				if(classId.substring(0, 2).equalsIgnoreCase(str)) {
					return true;
				}
			}
			
			
		}else {
			// Same rules as one token of the comma case.
			String str = classDesc;
			//"(!=xxx)" excludes the given class id
			if(str.contains("(!=") && str.contains(")")) {
				
				int i = str.indexOf("(!=");
				int f = str.indexOf(")");
				String tempstr = str.substring(i+3, f);
				if(classId.equalsIgnoreCase(tempstr)) {
					return false;
				}
				
				str = str.substring(0, i);
			}
			
			if(classId.equalsIgnoreCase(str)) {
				return true;
			}
			
			if(classId.substring(0, 2).equalsIgnoreCase(str)) {
				return true;
			}
		
		}
		
		return false;
	}


	/**
	 * Adds the locations selected in the SELECT_LOC_TABLE dialog as new lines of the currently
	 * selected region, then closes the dialog, refreshes both tables and returns 1. A selected
	 * location that already appears on a line (compared ignoring case) is not added again.
	 */
	public int SELECT_MULTI_LOC() throws MXException, RemoteException {
		
		DataBean dataBean1 = app.getDataBean("ZZ_REGION_TABLE");
		DataBean dataBean2 = app.getDataBean("ZZ_REGIONLINE_TABLE");

		MboSetRemote lineMboSet = dataBean2.getMboSet();
		
		//必須是選取狀態，再判斷是否已存在。
		List<MboRemote> newList = new ArrayList();
		
		// Without the dialog bean, nothing is added, but the dialog is still closed and the tables
		// refreshed.
		DataBean selectBean = app.getDataBean("SELECT_LOC_TABLE");
		if(selectBean!=null) {
			
			MboSetRemote mboSet =  selectBean.getMboSet();

			// Only rows ticked in the dialog are in the selection, which is why existence is
			// checked per selected row.
			Vector<?> selection = mboSet.getSelection();
			
			for(Object mboObj : selection) {
				MboRemote mbo = (MboRemote)mboObj;
				
				boolean isExisted = false;
				// Each selected row is compared only with lines that existed before this call,
				// because new lines are added after the loop; two selected rows with the same
				// location are both added.
				if(!lineMboSet.isEmpty()) {
					MboRemote lineMbo = lineMboSet.moveFirst();
					
					while(lineMbo!=null) {
						// Blank lines are skipped so an empty LOCATION never counts as a match.
						if( !lineMbo.isNull("LOCATION") && mbo.getString("LOCATION").equalsIgnoreCase( lineMbo.getString("LOCATION")) ) {
							
							isExisted = true;
							break;
						}
						
						lineMbo = lineMboSet.moveNext();
					}
				}
				
				//非存在時，才新增到list
				if(!isExisted) {
					newList.add(mbo);
				}
			}
		}
		
		
		// REGIONMID comes from the main record and REGID from the row currently selected in the
		// region table, so the new lines belong to that region.
		String regionMID = app.getAppBean().getMbo().getString("REGIONMID");
		String regID =app.getDataBean("ZZ_REGION_TABLE").getMbo().getString("REGID");
		

		// New serials continue after the highest existing one: serials 3, empty, 7 give 7, so two
		// new lines get 8 and 9.
		int curtMax = getMaxSerial(dataBean2);

		for( MboRemote mbo : newList ) {

			// Serial is incremented before it is set, so the first new line gets max + 1.
			MboRemote newMbo = lineMboSet.addAtEnd();

			curtMax ++;
			newMbo.setValue("SERIAL", curtMax );
			
			newMbo.setValue("REGID", regID );
			newMbo.setValue("REGIONMID", regionMID );
			newMbo.setValue("SITEID", mbo.getString("SITEID") );
			
			newMbo.setValue("LOCATION", mbo.getString("LOCATION") );

		}

		//close the selection dialog
		WebClientRuntime.sendEvent(new WebClientEvent("dialogcancel", app.getCurrentPageId(), null, clientSession));
		// The region table is refreshed as well as the line table so the region row reflects its
		// new lines.
		app.getAppBean().fireDataChangedEvent(dataBean1);
		app.getAppBean().fireDataChangedEvent(dataBean2);
		app.getAppBean().fireStructureChangedEvent(dataBean2);

		return 1;
	}
		

	/**
	 * Returns the largest SERIAL in the bean's set, or 0 when the set is empty or every serial is
	 * null; lines with a null serial are skipped.
	 */
	private int getMaxSerial(DataBean dataBean) throws RemoteException, MXException {
		MboSetRemote mboSet =  dataBean.getMboSet();
		
		int max=0;
		
		MboRemote mbo = mboSet.moveFirst();
		while(mbo!=null) {
			if(mbo.isNull("SERIAL")) {
				mbo = mboSet.moveNext();
				continue;
			}
			
			int serial = mbo.getInt("SERIAL");
			
			if(serial>max) {
				max = serial;
			}
			
			
			mbo = mboSet.moveNext();
		}
		
		
		return max;
		
	}
	
	
    /**
     * Checks team assignment and, after user confirmation, copies foreman values from each
     * ZZ_REGION_HOURS row into FOREMAN01–FOREMAN12 of every region with the same AREATEAM, using
     * the pattern chosen by the main record's EVERYFORM. Returns 1 in every case that does not
     * throw.
     */
    public int CALWORK() throws MXException, RemoteException {
        MboRemote mbo = app.getAppBean().getMbo();
        String everyform = mbo.getString("EVERYFORM");
    	
        MboSetRemote hourmboSet = mbo.getMboSet("ZZ_REGION_HOURS");
        
        // 取得hours 組別
        HashSet<String> hourAreateams = new HashSet<>();
        // Collects the distinct non-empty team names of the hour rows; names are stored untrimmed.
        MboRemote hourmboA = hourmboSet.moveFirst();
        while(hourmboA != null) {
            String hourareateam = hourmboA.getString("AREATEAM");
            if(hourareateam == null || hourareateam.isEmpty()) {
            	hourmboA = hourmboSet.moveNext();
            	continue;}
            System.out.println("AREATEAM NAME：" + hourareateam);
            hourAreateams.add(hourareateam);
            hourmboA = hourmboSet.moveNext();
        }
        // Used only to compare team counts in the confirmation text.
        int hourdistinctCount = hourAreateams.size();

        // 取得ZZ_REGION 組別
        MboSetRemote regionmboSet = mbo.getMboSet("ZZ_REGION");
        // distinctAreateams holds the teams actually used by regions; missingTeams lists each
        // region whose trimmed team is not among the hour teams, once per region, so a team used
        // by two regions appears twice.
        HashSet<String> distinctAreateams = new HashSet<>();
        MboRemote regionMbo = regionmboSet.moveFirst();
        ArrayList<String> missingTeams = new ArrayList<>();
        while (regionMbo != null) {
            String areateam1 = regionMbo.getString("AREATEAM");
            if (areateam1 == null || areateam1.isEmpty()) {
                regionMbo = regionmboSet.moveNext();
                continue;
            }
            System.out.println("AREATEAM NAME：" + areateam1);
            distinctAreateams.add(areateam1);
            String trimmedAreateam = areateam1.trim(); 
            // The lookup uses the trimmed region team against untrimmed hour teams, while the copy
            // below compares untrimmed names, so "A " passes here but receives no values later.
            if (!hourAreateams.contains(trimmedAreateam)) {
                System.out.println("Missing AREATEAM detected: " + trimmedAreateam);
                missingTeams.add(trimmedAreateam);
            }
            regionMbo = regionmboSet.moveNext();
        }
        System.out.println("Missing AREATEAMS: " + missingTeams);

        
        int distinctCount = distinctAreateams.size();
        System.out.println("Distinct AREATEAM count: " + distinctCount);

        // 檢查 ZZ_REGION 中是否有空的 AREATEAM
        regionMbo = regionmboSet.moveFirst();
        // A second pass is needed because whitespace-only teams passed the first loop's isEmpty
        // test; here they are counted as empty.
        int emptyCount = 0;
        while (regionMbo != null) {
            String areateam = regionMbo.getString("AREATEAM");
            if (areateam == null || areateam.trim().isEmpty()) {
                emptyCount++;
            }
            regionMbo = regionmboSet.moveNext();
        }
        // The empty-team error is raised before the missing-team error, so an unassigned region is
        // reported first.
        if (emptyCount > 0) {
        	Object[] params = new Object[]{"尚有 " + emptyCount + " 個區域未分配到組別，請將區域填入組別！"};
            throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
        }
        System.out.println("empty count =0 passed");
        // With no missing team, one of two confirmation texts is shown: more hour teams than used
        // teams (e.g. hour teams A, B, C and regions A, A, B give 3 against 2) asks about
        // unassigned teams, otherwise a plain update question; the copy only runs when the shown
        // confirmation returns true.
        if (!missingTeams.isEmpty()) {
        	Object[] params = new Object[]{"分派區域中含有未建立之組別！"};
            throw new MXApplicationException("CustomMsg", "CustomErrorWithParam", params);
        }else if(hourdistinctCount>distinctCount
        		? UiWebUtil.confirm("尚有未安排的組別，是否更新？" + "\n" + "編組數量：" + hourdistinctCount + "\n"+ "實際編組數量：" + distinctCount, getMboSet().getUserInfo())
        		: UiWebUtil.confirm("是否更新分工區域的班級？" + "\n" + "編組數量：" + hourdistinctCount + "\n"+ "實際編組數量：" + distinctCount, getMboSet().getUserInfo())) {
            // 如果使用者確認要更新班級資訊
        	if("A_month".equals(everyform)) {
                // Monthly form repeats the four MONTH values as a cycle: months 1, 5, 9 get
                // MONTH_1, months 2, 6, 10 get MONTH_2, and so on.
                hourmboA = hourmboSet.moveFirst();
                while(hourmboA != null) {
                	String AREATEAM = hourmboA.getString("AREATEAM");
                	// Each hour row records the form last applied, whether or not any region
                	// matches its team.
                	hourmboA.setValue("EVERYFORM", everyform);
                	String m1 = hourmboA.getString("MONTH_1");
                    String m2 = hourmboA.getString("MONTH_2");
                    String m3 = hourmboA.getString("MONTH_3");
                    String m4 = hourmboA.getString("MONTH_4");
                    regionMbo = regionmboSet.moveFirst();
                    while(regionMbo != null) {
                    	String REAREATEAM = regionMbo.getString("AREATEAM");
                    	// Case-sensitive exact comparison; a region whose team matches no hour row
                    	// keeps its foremen.
                    	if(REAREATEAM.equals(AREATEAM)) {
                    		regionMbo.setValue("FOREMAN01", m1);
                    		regionMbo.setValue("FOREMAN02", m2);
                    		regionMbo.setValue("FOREMAN03", m3);
                    		regionMbo.setValue("FOREMAN04", m4);
                    		regionMbo.setValue("FOREMAN05", m1);
                    		regionMbo.setValue("FOREMAN06", m2);
                    		regionMbo.setValue("FOREMAN07", m3);
                    		regionMbo.setValue("FOREMAN08", m4);
                    		regionMbo.setValue("FOREMAN09", m1);
                    		regionMbo.setValue("FOREMAN10", m2);
                    		regionMbo.setValue("FOREMAN11", m3); 
                    		regionMbo.setValue("FOREMAN12", m4); 
                    	}
                    	regionMbo = regionmboSet.moveNext();
                	}
                    hourmboA = hourmboSet.moveNext();
                }
            }
        	// Seasonal form gives three consecutive months per value: months 1–3 SEASON_1, 4–6
        	// SEASON_2, 7–9 SEASON_3, 10–12 SEASON_4.
        	if("B_season".equals(everyform)) {
                hourmboA = hourmboSet.moveFirst();
                while(hourmboA != null) {
                	String AREATEAM = hourmboA.getString("AREATEAM");
                	hourmboA.setValue("EVERYFORM", everyform);
                	String s1 = hourmboA.getString("SEASON_1");
                    String s2 = hourmboA.getString("SEASON_2");
                    String s3 = hourmboA.getString("SEASON_3");
                    String s4 = hourmboA.getString("SEASON_4");
                    regionMbo = regionmboSet.moveFirst();
                    while(regionMbo != null) {
                    	String REAREATEAM = regionMbo.getString("AREATEAM");
                    	if(REAREATEAM.equals(AREATEAM)) {
                    		regionMbo.setValue("FOREMAN01", s1);
                    		regionMbo.setValue("FOREMAN02", s1);
                    		regionMbo.setValue("FOREMAN03", s1);
                    		regionMbo.setValue("FOREMAN04", s2);
                    		regionMbo.setValue("FOREMAN05", s2);
                    		regionMbo.setValue("FOREMAN06", s2);
                    		regionMbo.setValue("FOREMAN07", s3);
                    		regionMbo.setValue("FOREMAN08", s3);
                    		regionMbo.setValue("FOREMAN09", s3);
                    		regionMbo.setValue("FOREMAN10", s4);
                    		regionMbo.setValue("FOREMAN11", s4);
                    		regionMbo.setValue("FOREMAN12", s4);
                    	}
                    	regionMbo = regionmboSet.moveNext();
                	}
                    hourmboA = hourmboSet.moveNext();
                }
            }
        	// Half-year form picks the pair by the ROC year parity: odd years use HALFYEAR_1 for
        	// months 1–6 and HALFYEAR_2 for 7–12, even years use HALFYEAR_3 and HALFYEAR_4.
        	if("C_halfyear".equals(everyform)) {
        		Date date = new Date();
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
    			// The year comes from the server clock in its default time zone; the ROC year is
    			// the Gregorian year minus 1911.
    			int year = Integer.parseInt(sdf.format(date));
    			int rocYear = year - 1911;
                hourmboA = hourmboSet.moveFirst();
                while(hourmboA != null) {
                	String AREATEAM = hourmboA.getString("AREATEAM");
                	hourmboA.setValue("EVERYFORM", everyform);
                	String h1 = hourmboA.getString("HALFYEAR_1");
                    String h2 = hourmboA.getString("HALFYEAR_2");
                    String h3 = hourmboA.getString("HALFYEAR_3");
                    String h4 = hourmboA.getString("HALFYEAR_4");
                    regionMbo = regionmboSet.moveFirst();
                    while(regionMbo != null) {
                    	String REAREATEAM = regionMbo.getString("AREATEAM");
                    	// Exactly one of the two parity branches applies to each matching region.
                    	if(REAREATEAM.equals(AREATEAM) && rocYear%2 == 1) {
                    		regionMbo.setValue("FOREMAN01", h1);
                    		regionMbo.setValue("FOREMAN02", h1);
                    		regionMbo.setValue("FOREMAN03", h1);
                    		regionMbo.setValue("FOREMAN04", h1);
                    		regionMbo.setValue("FOREMAN05", h1);
                    		regionMbo.setValue("FOREMAN06", h1);
                    		regionMbo.setValue("FOREMAN07", h2);
                    		regionMbo.setValue("FOREMAN08", h2);
                    		regionMbo.setValue("FOREMAN09", h2);
                    		regionMbo.setValue("FOREMAN10", h2);
                    		regionMbo.setValue("FOREMAN11", h2);
                    		regionMbo.setValue("FOREMAN12", h2);
                    	}
                    	if(REAREATEAM.equals(AREATEAM) && rocYear%2 == 0) {
                    		regionMbo.setValue("FOREMAN01", h3);
                    		regionMbo.setValue("FOREMAN02", h3);
                    		regionMbo.setValue("FOREMAN03", h3);
                    		regionMbo.setValue("FOREMAN04", h3);
                    		regionMbo.setValue("FOREMAN05", h3);
                    		regionMbo.setValue("FOREMAN06", h3);
                    		regionMbo.setValue("FOREMAN07", h4);
                    		regionMbo.setValue("FOREMAN08", h4);
                    		regionMbo.setValue("FOREMAN09", h4);
                    		regionMbo.setValue("FOREMAN10", h4);
                    		regionMbo.setValue("FOREMAN11", h4);
                    		regionMbo.setValue("FOREMAN12", h4);
                    	}
                    	regionMbo = regionmboSet.moveNext();
                	}
                    hourmboA = hourmboSet.moveNext();
                }
            }
        	// Yearly form fills all twelve months with one value chosen by ROC year modulo 4:
        	// remainder 0 uses YEAR_1, 1 YEAR_2, 2 YEAR_3, 3 YEAR_4.
        	if("D_year".equals(everyform)) {
        		Date date = new Date();
        		SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
    			int year = Integer.parseInt(sdf.format(date));
    			int rocYear = year - 1911;
                hourmboA = hourmboSet.moveFirst();
                while(hourmboA != null) {
                	String AREATEAM = hourmboA.getString("AREATEAM");
                	hourmboA.setValue("EVERYFORM", everyform);
                	String y1 = hourmboA.getString("YEAR_1");
                    String y2 = hourmboA.getString("YEAR_2");
                    String y3 = hourmboA.getString("YEAR_3");
                    String y4 = hourmboA.getString("YEAR_4");
                    regionMbo = regionmboSet.moveFirst();
                    while(regionMbo != null) {
                    	String REAREATEAM = regionMbo.getString("AREATEAM");
                    	if(REAREATEAM.equals(AREATEAM) && rocYear%4 == 0) {
                    		regionMbo.setValue("FOREMAN01", y1);
                    		regionMbo.setValue("FOREMAN02", y1);
                    		regionMbo.setValue("FOREMAN03", y1);
                    		regionMbo.setValue("FOREMAN04", y1);
                    		regionMbo.setValue("FOREMAN05", y1);
                    		regionMbo.setValue("FOREMAN06", y1);
                    		regionMbo.setValue("FOREMAN07", y1);
                    		regionMbo.setValue("FOREMAN08", y1);
                    		regionMbo.setValue("FOREMAN09", y1);
                    		regionMbo.setValue("FOREMAN10", y1);
                    		regionMbo.setValue("FOREMAN11", y1);
                    		regionMbo.setValue("FOREMAN12", y1);
                    	}
                    	if(REAREATEAM.equals(AREATEAM) && rocYear%4 == 1) {
                    		regionMbo.setValue("FOREMAN01", y2);
                    		regionMbo.setValue("FOREMAN02", y2);
                    		regionMbo.setValue("FOREMAN03", y2);
                    		regionMbo.setValue("FOREMAN04", y2);
                    		regionMbo.setValue("FOREMAN05", y2);
                    		regionMbo.setValue("FOREMAN06", y2);
                    		regionMbo.setValue("FOREMAN07", y2);
                    		regionMbo.setValue("FOREMAN08", y2);
                    		regionMbo.setValue("FOREMAN09", y2);
                    		regionMbo.setValue("FOREMAN10", y2);
                    		regionMbo.setValue("FOREMAN11", y2);
                    		regionMbo.setValue("FOREMAN12", y2);
                    	}
                    	if(REAREATEAM.equals(AREATEAM) && rocYear%4 == 2) {
                    		regionMbo.setValue("FOREMAN01", y3);
                    		regionMbo.setValue("FOREMAN02", y3);
                    		regionMbo.setValue("FOREMAN03", y3);
                    		regionMbo.setValue("FOREMAN04", y3);
                    		regionMbo.setValue("FOREMAN05", y3);
                    		regionMbo.setValue("FOREMAN06", y3);
                    		regionMbo.setValue("FOREMAN07", y3);
                    		regionMbo.setValue("FOREMAN08", y3);
                    		regionMbo.setValue("FOREMAN09", y3);
                    		regionMbo.setValue("FOREMAN10", y3);
                    		regionMbo.setValue("FOREMAN11", y3);
                    		regionMbo.setValue("FOREMAN12", y3);
                    	}
                    	if(REAREATEAM.equals(AREATEAM) && rocYear%4 == 3) {
                    		regionMbo.setValue("FOREMAN01", y4);
                    		regionMbo.setValue("FOREMAN02", y4);
                    		regionMbo.setValue("FOREMAN03", y4);
                    		regionMbo.setValue("FOREMAN04", y4);
                    		regionMbo.setValue("FOREMAN05", y4);
                    		regionMbo.setValue("FOREMAN06", y4);
                    		regionMbo.setValue("FOREMAN07", y4);
                    		regionMbo.setValue("FOREMAN08", y4);
                    		regionMbo.setValue("FOREMAN09", y4);
                    		regionMbo.setValue("FOREMAN10", y4);
                    		regionMbo.setValue("FOREMAN11", y4);
                    		regionMbo.setValue("FOREMAN12", y4);
                    	}
                    	regionMbo = regionmboSet.moveNext();
                	}
                    hourmboA = hourmboSet.moveNext();
                }
            }
        		// Refresh runs after any confirmed update, including an EVERYFORM value matching
        		// none of the four forms, in which case nothing was copied.
        		fireDataChangedEvent();
        		fireStructureChangedEvent();
        	}
        return 1;
    }

}
