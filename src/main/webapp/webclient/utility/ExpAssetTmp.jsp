<%@ page contentType="application/vnd.ms-excel; charset=UTF-8" pageEncoding="UTF-8" %><%
	// 匯出設備
	String objectName = "ASSET";
	String orderBy = "ASSETNUM";
	String[] attrs = { "ASSETNUM", "DESCRIPTION", "LOCATION", "SITEID", "CLASSSTRUCTUREID", "STATUS", "FAILURECODE" };
%><%@ include file="ExpTmp.jspf" %>
