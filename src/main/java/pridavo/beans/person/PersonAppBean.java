/*
 * Adds three actions to the person application. ZZ_CHK_SV compares every pair of active persons
 * and shows a message for each pair holding the same P03 or P02 position in one department or
 * plant. ZZ_BAT_SV uses the same kind of pairwise scan to find persons whose supervisor differs
 * from the head its rules pick. It counts them per unit in the sites map through CreateMapAndadd
 * and asks for confirmation with that tally. If confirmed, it repeats the scan and writes the
 * supervisor field. SAVE records the old and new values of six tracked fields in one history row
 * before the normal save runs.
 */
package pridavo.beans.person;

import common.util.StringUtil;

import pridavo.beans.util.UiWebUtil;

import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.webclient.beans.common.StatefulAppBean;

public class PersonAppBean extends StatefulAppBean {

	/**
	 * Tally for ZZ_BAT_SV, keyed "description(code)" with a head count as value; it is emptied
	 * before the confirm dialog, so each run starts from zero.
	 */
	private HashMap<String, Integer> sites = new HashMap<String, Integer>();
	/**
	 * Turns previous and current date values into text for the history row written by SAVE.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
	// Counts one affected person under the key "description(code)"
	public void CreateMapAndadd(String f, String fc) 
	{
		// For f "A1" and fc "Assembly" the key is "Assembly(A1)"; a first call stores 1 and a
		// second raises it to 2, so the value counts mismatched subordinates per unit.
		String n = fc+"("+f+")"; 
		if(!sites.containsKey(n))
		{
			sites.put(n,1);
		}else {
			sites.put(n, sites.get(n) + 1);
		}
	}
	/**
	 * Opens its own PERSON set with the system user info, separate from the bean's set; reset()
	 * makes the new where clause take effect before count() is read.
	 */
	public int ZZ_CHK_SV() throws MXException, RemoteException {
		MXServer mxServer = MXServer.getMXServer();
		MboSetRemote personMboset = mxServer.getMboSet("PERSON", mxServer.getSystemUserInfo());
		personMboset.setWhere("STATUS= 'ACTIVE'");
		personMboset.reset();
		// Maps a display name to the partner it was first reported with, so the mirrored pair can
		// be recognized later; two persons sharing a display name share one entry.
		HashMap<String, String> repeatperson = new HashMap<>();
		for(int i=0 ;i < personMboset.count();i++) {
			MboRemote psnMbo = personMboset.getMbo(i);
			String personid = psnMbo.getString("personid");
			String displayname = psnMbo.getString("displayname");
			String title = psnMbo.getString("title");
			String f_plant = psnMbo.getString("f_plant");
			String f_dept = psnMbo.getString("f_dept");
			String department = psnMbo.getString("department");
			
			// Persons in plant 7010 never take the outer side of a pair, but the inner loop does
			// not exclude them.
			if (!"7010".equals(f_plant)) {
				for (int j = 0; j < personMboset.count(); j++) {
					MboRemote rptMbo = personMboset.getMbo(j);
					String r_personid = rptMbo.getString("personid");
					String r_displayname = rptMbo.getString("displayname");
					String r_title = rptMbo.getString("title");
					String r_f_plant = rptMbo.getString("f_plant");
					String r_f_dept = rptMbo.getString("f_dept");
					String r_department = rptMbo.getString("department");
					// First rule: two distinct persons, both P03, same f_dept, each with
					// department 課長 or 工場長.
					if ("P03".equals(title) && title.equals(r_title) && r_f_dept.equals(f_dept) &&
						!personid.equals(r_personid) && 
						("課長".equals(department) || "工場長".equals(department)) &&
						("課長".equals(r_department) || "工場長".equals(r_department))){
						if (repeatperson.isEmpty()) {
							repeatperson.put(displayname, r_displayname);
							clientSession.showMessageBox(clientSession.getCurrentEvent(),"系統訊息",displayname+"的課單位("+f_dept+")職位跟"+r_displayname+"的課單位("+r_f_dept+")"+department+"相同", 1);
						}else { // 其他組重複也要提示，只略過已提示過的反向配對
							// A meets B first and A→B is stored; when outer B later meets inner A,
							// get("A") returns "B", which equals B's name, so no second message
							// appears.
							if(!displayname.equals(repeatperson.get(r_displayname))) {
								repeatperson.put(displayname, r_displayname);
								clientSession.showMessageBox(clientSession.getCurrentEvent(),"系統訊息",displayname+"的課單位("+f_dept+")職位跟"+r_displayname+"的課單位("+r_f_dept+")"+department+"相同", 1);
							}	
						}
					}else if ("P02".equals(title) && title.equals(r_title) && r_f_plant.equals(f_plant)
						&& !personid.equals(r_personid) &&
						"經理".equals(department) && "經理".equals(r_department)){		
						// Second rule: two distinct persons, both P02, same f_plant, both 經理, with
						// the same mirrored-pair skip; the message text still shows their f_dept
						// values.
						if (repeatperson.isEmpty()) {
							repeatperson.put(displayname, r_displayname);
							clientSession.showMessageBox(clientSession.getCurrentEvent(),"系統訊息",displayname+"的課單位("+f_dept+")職位跟"+r_displayname+"的課單位("+r_f_dept+")"+department+"相同", 1);
						}else { // 其他組重複也要提示，只略過已提示過的反向配對
							if(!displayname.equals(repeatperson.get(r_displayname))) {
								repeatperson.put(displayname, r_displayname);
								clientSession.showMessageBox(clientSession.getCurrentEvent(),"系統訊息",displayname+"的課單位("+f_dept+")職位跟"+r_displayname+"的課單位("+r_f_dept+")"+department+"相同", 1);
							}	
						}
								
					}	
				}	
			}		
		}
		// The all-clear message appears only when no pair was reported.
		if (repeatperson.isEmpty()) 
		clientSession.showMessageBox(clientSession.getCurrentEvent(),"系統訊息","查看是否有重複職位\n\n無其他重複職位", 1);
		repeatperson.clear();
		return 1;
	}
	/**
	 * Runs in two passes over one active-person set: a counting pass that fills sites, then, only
	 * if the user confirms the summary, an updating pass with the same conditions that sets
	 * supervisor.
	 */
	public int ZZ_BAT_SV() throws MXException, RemoteException {
		MXServer mxServer = MXServer.getMXServer();
		MboSetRemote personMboset = mxServer.getMboSet("PERSON", mxServer.getSystemUserInfo());
		String active = "ACTIVE";
		personMboset.setWhere("STATUS= '" + active + "'");
		personMboset.reset();
		for (int i = 0; i < personMboset.count(); i++) {
			MboRemote psnMbo = personMboset.getMbo(i);
			String title = psnMbo.getString("title");
			String f_plant = psnMbo.getString("f_plant");
			String personid = psnMbo.getString("personid");
			String f_dept = psnMbo.getString("f_dept");
			String department = psnMbo.getString("department");
			// Reads the description through the f_dept relationship; it becomes the label part of
			// every tally key for this person.
			String f_dept_description = psnMbo.getString("f_dept.description");
			if (!"7010".equals(f_plant)) {
				for (int j = 0; j < personMboset.count(); j++) {
					MboRemote chaMbo = personMboset.getMbo(j);
					String c_title = chaMbo.getString("title");
					String c_personid = chaMbo.getString("personid");
					String c_f_dept = chaMbo.getString("f_dept");
					String c_f_plant = chaMbo.getString("f_plant");
					String c_supervisor = chaMbo.getString("supervisor");

					// The common branch needs a manager outside plant 7070, digit-only ids on both
					// sides (an empty id also matches), and a candidate whose plant is non-empty
					// and neither 7010 nor 7090.
					if (!"7070".equals(f_plant) && personid.matches("^[0-9]*$") && c_personid.matches("^[0-9]*$") &&
						!"7010".equals(c_f_plant) && !"7090".equals(c_f_plant) && !StringUtil.isEmpty(c_f_plant)) {

						// A P02 經理 heads P03 candidates in its plant and non-P03 candidates whose
						// f_dept equals the manager's plant code; P02 candidates are skipped.
						if ("P02".equals(title) && "經理".equals(department)) {

							if ("P02".equals(c_title)) {
								continue;
							} else if ("P03".equals(c_title) && f_plant.equals(c_f_plant)) {
								// Persons already pointing at this manager add nothing, so the
								// count shows only records the update would change.
								if (!personid.equals(c_supervisor))
									CreateMapAndadd(f_plant, f_dept_description);
							} else if (!"P03".equals(c_title) && c_f_dept.equals(f_plant)) {
								if (!personid.equals(c_supervisor))
									CreateMapAndadd(f_plant, f_dept_description);
							}
						} else if ("P03".equals(title) && ("課長".equals(department) || "工場長".equals(department)) && f_dept.equals(c_f_dept)) {
							// A P03 課長 or 工場長 heads candidates in the same f_dept except other P03
							// and P02 persons.
							if ("P03".equals(c_title)) {
								continue;
							} else if (!"P02".equals(c_title)) {
								if (!personid.equals(c_supervisor)) 
									CreateMapAndadd(f_dept, f_dept_description);					
							}
						}
							
					} else if ("7070".equals(f_plant)) {
						// In plant 7070 only two heads apply: a P03 課長 over P04 and P05 in its
						// f_dept, and a P05 總領班 over P06 in its f_dept.
						if ("P03".equals(title) && "課長".equals(department)) {
							if (("P04".equals(c_title) || "P05".equals(c_title)) && f_dept.equals(c_f_dept)) {
								if (!personid.equals(c_supervisor))
									CreateMapAndadd(f_plant, f_dept_description);
							}
						} else if ("P05".equals(title) && "總領班".equals(department)) {
							if ("P06".equals(c_title) && f_dept.equals(c_f_dept)) {
								if (!personid.equals(c_supervisor))
									CreateMapAndadd(f_plant, f_dept_description);
							}
						}
					}	
				}		
			}
		}		
		
		// The summary text is built before sites is emptied, because the same text is reused in
		// the final message.
		StringBuilder f_deptname = new StringBuilder();	
		for(String key : sites.keySet()) {
			f_deptname.append(key).append("  ").append(sites.get(key)).append("人\n");
		}
		// Keys are copied to a list first, because removing entries while iterating keySet would
		// throw ConcurrentModificationException.
		ArrayList<String> del = new ArrayList<>();
		for(String key : sites.keySet()) {
			del.add(key);
		}
		for(int i=0;i<del.size();i++) {
			sites.remove(del.get(i));	
		}
		String message = "\n是否開始批次更新人員主管？\n" + f_deptname + "\n" + "\n";
		// The prompt lists each unit with its count, for example "Assembly(A1)  3人".
		if(UiWebUtil.confirm(message,this.getMboSet().getUserInfo())) {
			// This pass must keep exactly the conditions of the counting pass, or the confirmed
			// summary would not match the records actually changed.
			for (int i = 0; i < personMboset.count(); i++) {
				MboRemote psnMbo = personMboset.getMbo(i);
				String title = psnMbo.getString("title");
				String f_plant = psnMbo.getString("f_plant");
				String personid = psnMbo.getString("personid");
				String f_dept = psnMbo.getString("f_dept");
				String department = psnMbo.getString("department");
				
				if (!"7010".equals(f_plant)) {
					for (int j = 0; j < personMboset.count(); j++) {
						MboRemote chaMbo = personMboset.getMbo(j);
						String c_title = chaMbo.getString("title");
						String c_personid = chaMbo.getString("personid");
						String c_f_dept = chaMbo.getString("f_dept");
						String c_f_plant = chaMbo.getString("f_plant");
						String c_supervisor = chaMbo.getString("supervisor");
						
						if (!"7070".equals(f_plant) && personid.matches("^[0-9]*$") && c_personid.matches("^[0-9]*$") &&
							!"7010".equals(c_f_plant) && !"7090".equals(c_f_plant) && !StringUtil.isEmpty(c_f_plant)) {

							if ("P02".equals(title) && "經理".equals(department)) {

								if ("P02".equals(c_title)) {
									continue;
								} else if ("P03".equals(c_title) && f_plant.equals(c_f_plant)) {
									// The supervisor is set to the outer person's personid; an
									// inner person matched by several heads ends with the last one
									// assigned in loop order.
									if (!personid.equals(c_supervisor))
										chaMbo.setValue("supervisor", psnMbo.getString("personid"));

								} else if (!"P03".equals(c_title) && c_f_dept.equals(f_plant)) {
									if (!personid.equals(c_supervisor))
										chaMbo.setValue("supervisor", psnMbo.getString("personid"));
								}
							} else if ("P03".equals(title) && ("課長".equals(department) || "工場長".equals(department)) && f_dept.equals(c_f_dept)) {
								if ("P03".equals(c_title)) {
									continue;
								} else if (!"P02".equals(c_title)) {
									if (!personid.equals(c_supervisor)) 
										chaMbo.setValue("supervisor", psnMbo.getString("personid"));						
								}
							}
								
						} else if ("7070".equals(f_plant)) {
							if ("P03".equals(title) && "課長".equals(department)) {
								if (("P04".equals(c_title) || "P05".equals(c_title)) && f_dept.equals(c_f_dept)) {
									if (!personid.equals(c_supervisor))
										chaMbo.setValue("supervisor", psnMbo.getString("personid"));
								}
							} else if ("P05".equals(title) && "總領班".equals(department)) {
								if ("P06".equals(c_title) && f_dept.equals(c_f_dept)) {
									if (!personid.equals(c_supervisor))
										chaMbo.setValue("supervisor", psnMbo.getString("personid"));
								}
							}
						}	
					}		
				}	
			}
			
			// Repeats the confirmed summary as the result message.
			clientSession.showMessageBox(clientSession.getCurrentEvent(),"系統訊息","已批次更新人員主管\n"+f_deptname.toString(),1);
		}
		// If the user declined, no supervisor value was changed in this set before the save.
		personMboset.save();
		return 1;
	}
	
	/**
	 * History is written only for existing persons, and at most one row per save.
	 */
	@Override
	public int SAVE() throws psdi.util.MXException, java.rmi.RemoteException {
		
		Mbo mbo = (Mbo) getMbo();
		// The related history set is fetched before the checks, so an added row is pending when
		// super.SAVE() runs.
		MboSetRemote historyMboSet = mbo.getMboSet("ZZ_PERSON_HISTORY");
		
		// New persons have no previous values, so they get no history row.
		if (!mbo.isNew()) {
			try {
				String personid=mbo.getString("PERSONID");
				String dispName=mbo.getString("DISPLAYNAME");
				
				MboValue plant_mv=mbo.getMboValue("F_PLANT");
				MboValue dept_mv=mbo.getMboValue("F_DEPT");
				MboValue delegate_mv=mbo.getMboValue("DELEGATE");
				MboValue from_mv=mbo.getMboValue("DELEGATEFROMDATE");
				MboValue to_mv=mbo.getMboValue("DELEGATETODATE");
				MboValue terminate_mv=mbo.getMboValue("TERMINATIONDATE");
				
				// One history record is created lazily on the first modified field
				MboRemote historyMbo=null;
				
				// Each modified field creates the row on first use and fills only its own old and
				// new columns; for example, changing only F_DEPT gives a row with PERSONID,
				// DISPLAYNAME, OLD_F_DEPT and NEW_F_DEPT.
				if (plant_mv.isModified()) {
					if(historyMbo==null) {
						historyMbo = historyMboSet.add();
						historyMbo.setValue("PERSONID", personid);
						historyMbo.setValue("DISPLAYNAME", dispName);
					}
					historyMbo.setValue("OLD_F_PLANT", plant_mv.getPreviousValue().asString());
					historyMbo.setValue("NEW_F_PLANT", plant_mv.getCurrentValue().asString());
				}
				
				if (dept_mv.isModified()) {
					if(historyMbo==null) {
						historyMbo = historyMboSet.add();
						historyMbo.setValue("PERSONID", personid);
						historyMbo.setValue("DISPLAYNAME", dispName);
					}
					historyMbo.setValue("OLD_F_DEPT", dept_mv.getPreviousValue().asString());
					historyMbo.setValue("NEW_F_DEPT", dept_mv.getCurrentValue().asString());
				}
				
				if (delegate_mv.isModified()) {
					if(historyMbo==null) {
						historyMbo = historyMboSet.add();
						historyMbo.setValue("PERSONID", personid);
						historyMbo.setValue("DISPLAYNAME", dispName);
					}
					historyMbo.setValue("DELEGATE", delegate_mv.getPreviousValue().asString());
					historyMbo.setValue("NEW_DELEGATE", delegate_mv.getCurrentValue().asString());
				}
				
				if (from_mv.isModified()) {
					if(historyMbo==null) {
						historyMbo = historyMboSet.add();
						historyMbo.setValue("PERSONID", personid);
						historyMbo.setValue("DISPLAYNAME", dispName);
					}
					
					// A date column is written only when that side holds a date, so clearing a
					// date leaves the new column unset and setting one leaves the old column
					// unset.
					if(from_mv.getPreviousValue()!=null && from_mv.getPreviousValue().asDate()!=null) 
						historyMbo.setValue("DELEGATEFROMDATE", formatter.format(from_mv.getPreviousValue().asDate()));
					
					if(from_mv.getCurrentValue()!=null && from_mv.getCurrentValue().asDate()!=null) 
						historyMbo.setValue("NEW_DELEGATEFROMDATE", formatter.format(from_mv.getCurrentValue().asDate()));
				}
				
				if (to_mv.isModified()) {
					if(historyMbo==null) {
						historyMbo = historyMboSet.add();
						historyMbo.setValue("PERSONID", personid);
						historyMbo.setValue("DISPLAYNAME", dispName);
					}
					
					if(to_mv.getPreviousValue()!=null && to_mv.getPreviousValue().asDate()!=null) 
						historyMbo.setValue("DELEGATETODATE", formatter.format(to_mv.getPreviousValue().asDate()));
					
					if(to_mv.getCurrentValue()!=null && to_mv.getCurrentValue().asDate()!=null) 
						historyMbo.setValue("NEW_DELEGATETODATE", formatter.format(to_mv.getCurrentValue().asDate()));
				}
				
				if (terminate_mv.isModified()) {
					if(historyMbo==null) {
						historyMbo = historyMboSet.add();
						historyMbo.setValue("PERSONID", personid);
						historyMbo.setValue("DISPLAYNAME", dispName);
					}
					
					if(terminate_mv.getPreviousValue()!=null && terminate_mv.getPreviousValue().asDate()!=null) 
						historyMbo.setValue("OLD_TERMINATION", formatter.format(terminate_mv.getPreviousValue().asDate()));
					
					if(terminate_mv.getCurrentValue()!=null && terminate_mv.getCurrentValue().asDate()!=null) 
						historyMbo.setValue("NEW_TERMINATION", formatter.format(terminate_mv.getCurrentValue().asDate()));
				}
				
			} catch (Exception ex) {
				// Failures while building history are printed and swallowed, so the person save
				// below still runs.
				System.err.println("### PersonAppBean ERROR !!");
				ex.printStackTrace();
			}
		}
		
		// The normal save runs for both new and existing records.
		return super.SAVE();
	}
	
	
}
