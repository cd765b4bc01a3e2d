<%@ page contentType="application/vnd.ms-excel; charset=UTF-8" pageEncoding="UTF-8" %><%
	// 匯出 PM
	String objectName = "PM";
	String orderBy = "PMNUM";
	String[] attrs = { "PMNUM", "DESCRIPTION", "SITEID", "LOCATION", "ASSETNUM", "ROUTE", "JPNUM", "ZZ_CLASS", "STATUS" };
%><%@ include file="ExpTmp.jspf" %>
