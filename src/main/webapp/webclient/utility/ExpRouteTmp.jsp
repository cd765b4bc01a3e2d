<%@ page contentType="application/vnd.ms-excel; charset=UTF-8" pageEncoding="UTF-8" %><%
	// 匯出路線
	String objectName = "ROUTES";
	String orderBy = "ROUTE";
	String[] attrs = { "ROUTE", "DESCRIPTION", "ROUTESTOPSBECOME", "F_TACASE" };
%><%@ include file="ExpTmp.jspf" %>
