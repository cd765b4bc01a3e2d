<%@ page contentType="application/vnd.ms-excel; charset=UTF-8" pageEncoding="UTF-8" %><%@ page import="common.util.StringUtil, psdi.mbo.MboRemote, psdi.mbo.MboSetRemote, psdi.mbo.SqlFormat, psdi.server.MXServer" %><%
	// 匯出大修工單：母工單 (WONUM 以 string2Unicode 再 encode 傳入，無則取 Session 的 WONUM) 與其子工單
	String wonum = request.getParameter("WONUM");
	wonum = StringUtil.isEmpty(wonum) ? (String) session.getAttribute("WONUM") : StringUtil.unicode2String(StringUtil.decode(wonum));
	String[] attrs = { "WONUM", "PARENT", "DESCRIPTION", "LOCATION", "ASSETNUM", "F_WORKTYPE", "STATUS", "F_DEPT" };
	response.setHeader("Content-Disposition", "attachment; filename=WORKORDER.xls");
	MXServer mxServer = MXServer.getMXServer();
	MboSetRemote rows = mxServer.getMboSet("WORKORDER", mxServer.getSystemUserInfo());
	SqlFormat where = new SqlFormat("wonum=:1 or parent=:1");
	where.setObject(1, "WORKORDER", "WONUM", wonum);
	rows.setWhere(where.format());
	rows.setOrderBy("WONUM");
	rows.reset();
%><table border="1">
<tr><% for (String attr : attrs) { %><th><%= attr %></th><% } %></tr>
<% for (MboRemote row = rows.moveFirst(); row != null; row = rows.moveNext()) { %><tr><% for (String attr : attrs) { %><td><%= row.getString(attr).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") %></td><% } %></tr>
<% } %></table>
