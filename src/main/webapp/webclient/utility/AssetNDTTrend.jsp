<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%
	// NDT 歷次量測趨勢：依 siteid、assetnum、sequenceid 向 DataCollection.do 取得量測資料後列出
	StringBuilder query = new StringBuilder("method=getTrendData");
	String[][] params = { { "siteid", "siteid" }, { "assetnum", "assetnum" }, { "sequence", "sequenceid" } };
	for (String[] p : params) {
		String value = request.getParameter(p[1]);
		query.append('&').append(p[0]).append('=').append(java.net.URLEncoder.encode(value == null ? "" : value, "UTF-8"));
	}
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>NDT 歷次趨勢</title></head>
<body>
<h3 id="title"></h3>
<table border="1" id="trend">
	<tr><th>量測日期</th><th>量測值</th><th>設計值</th><th>限制值</th></tr>
</table>
<script>
fetch('<%= request.getContextPath() %>/DataCollection.do?<%= query %>').then(function (response) { return response.json(); }).then(function (trend) {
	document.getElementById('title').textContent = trend.assetnum + ' / ' + trend.tl_sequence;
	var table = document.getElementById('trend');
	(trend.data || []).forEach(function (row) {
		var tr = table.insertRow();
		[row.INSP_MES_DATE, row.INSP_MES_VALUE, row.insp_design_value, row.insp_limit_value].forEach(function (value) {
			tr.insertCell().textContent = value;
		});
	});
});
</script>
</body>
</html>
