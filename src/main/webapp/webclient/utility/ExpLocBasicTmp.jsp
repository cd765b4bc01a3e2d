<%@ page contentType="application/vnd.ms-excel; charset=UTF-8" pageEncoding="UTF-8" %><%
	// 匯出設備位置基本資料
	String objectName = "LOCATIONS";
	String orderBy = "LOCATION";
	String[] attrs = { "LOCATION", "DESCRIPTION", "TYPE", "SITEID" };
%><%@ include file="ExpTmp.jspf" %>
