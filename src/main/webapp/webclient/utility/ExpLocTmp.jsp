<%@ page contentType="application/vnd.ms-excel; charset=UTF-8" pageEncoding="UTF-8" %><%
	// 匯出設備位置
	String objectName = "LOCATIONS";
	String orderBy = "LOCATION";
	String[] attrs = { "LOCATION", "DESCRIPTION", "TYPE", "SITEID", "CLASSSTRUCTUREID", "F_OWNERDEPT", "PLUSGPANDIDNUMBER" };
%><%@ include file="ExpTmp.jspf" %>
