-- The configuration rows the jobs need: object classes, relationships, messages, the system user.
INSERT INTO MAXOBJECT (OBJECTNAME, CLASSNAME, MBOCLASS, UNIQUECOLUMN, AUTOKEY) VALUES
('PERSON', NULL, NULL, 'PERSONUID', NULL),
('WFTRANSACTION', NULL, NULL, 'TRANSID', NULL),
('ZZ_ACCIDENT', NULL, NULL, NULL, 'ACCINUM'),
('HAZARD', NULL, NULL, 'HAZARDUID', NULL),
('ZZ_JSON_EXCEL', NULL, 'cpc.app.excel.ZzJsonExcel', NULL, NULL),
('WORKORDER', NULL, 'cpc.app.workorder.CustPlusGWO', NULL, 'WONUM'),
('MULTIASSETLOCCI', NULL, NULL, 'MULTIID', NULL),
('SR', NULL, NULL, 'TICKETUID', 'TICKETID'),
('WFINSTANCE', NULL, 'psdi.workflow.WFInstance', NULL, NULL),
('WFASSIGNMENT', NULL, 'psdi.workflow.WFAssignment', NULL, NULL),
('WFACTION', NULL, 'psdi.workflow.WFAction', NULL, NULL);

INSERT INTO WFACTION (WFACTIONID, ACTIONID, INSTRUCTION, ISPOSITIVE) VALUES (1, 1, '同意', 1), (2, 2, '不同意', 0);

INSERT INTO SYNONYMDOMAIN (SYNONYMDOMAINID, DOMAINID, VALUE, MAXVALUE, DESCRIPTION) VALUES
(1, 'WOSTATUS', 'WAPPR', 'WAPPR', '待核准'), (2, 'WOSTATUS', 'PLANING', 'WAPPR', '計畫中'), (3, 'WOSTATUS', 'WASSIGN', 'WAPPR', '待派工'),
(4, 'WOSTATUS', 'INPRG', 'INPRG', '進行中'), (5, 'WOSTATUS', 'WREVIEW', 'INPRG', '待審核'), (6, 'WOSTATUS', 'WSUPPER', 'INPRG', '待主管審核'),
(7, 'WOSTATUS', 'COMP', 'COMP', '完成'), (8, 'WOSTATUS', 'CLOSE', 'CLOSE', '結案');

INSERT INTO MAXRELATIONSHIP (NAME, PARENT, CHILD, WHERECLAUSE) VALUES
('INSPECTIONRESULT', 'WORKORDER', 'INSPECTIONRESULT', 'referenceobjectid=:wonum'),
('INSPECTIONFORM', 'WORKORDER', 'INSPECTIONFORM', 'inspformnum=:inspformnum'),
('INSPFIELDRESULT', 'INSPECTIONRESULT', 'INSPFIELDRESULT', 'resultnum=:resultnum'),
('INSPFIELDRESULT_DOCLINKS', 'INSPECTIONRESULT', 'INSPFIELDRESULT',
  'resultnum=:resultnum and exists (select 1 from doclinks d where d.ownertable=''INSPFIELDRESULT'' and d.ownerid=inspfieldresult.inspfieldresultid)'),
('DOCLINKS', 'INSPFIELDRESULT', 'DOCLINKS', 'ownertable=''INSPFIELDRESULT'' and ownerid=:inspfieldresultid'),
('CREATEBY', 'DOCLINKS', 'PERSON', 'personid=:createby'),
('CHANGEBY', 'DOCLINKS', 'PERSON', 'personid=:changeby'),
('ZZ_IMGLIB_SVG', 'ZZ_IMGLIB', 'ZZ_IMGLIB_SVG', 'zz_imglibid=:zz_imglibid'),
('ZZ_HAZOP_REC_CAUSE', 'ZZ_HAZOP_REC_FAILURE', 'ZZ_HAZOP_REC_CAUSE', 'zz_hazop_rec_failureid=:zz_hazop_rec_failureid'),
('ZZ_HAZOP_REC_IMPACT', 'ZZ_HAZOP_REC_CAUSE', 'ZZ_HAZOP_REC_IMPACT', 'zz_hazop_rec_causeid=:zz_hazop_rec_causeid'),
('ZZ_PSM_AUDIT_CONTENT', 'ZZ_PSM_AUDIT_MAIN', 'ZZ_PSM_AUDIT_CONTENT', 'zz_psm_audit_mainid=:zz_psm_audit_mainid'),
('ZZ_PSM_AUDIT_CONTENT_LIST', 'ZZ_PSM_AUDIT_MAIN', 'ZZ_PSM_AUDIT_CONTENT', 'zz_psm_audit_mainid=:zz_psm_audit_mainid'),
('ZZ_PSM_AUDIT_RESPONSE', 'ZZ_PSM_AUDIT_CONTENT', 'ZZ_PSM_AUDIT_RESPONSE', 'psm_audit_num=:psm_audit_num and type_serial=:type_serial'),
('ZZ_ACCI_ANALYSIS_CURT', 'ZZ_ACCIDENT', 'ZZ_ACCI_ANALYSIS', 'accinum=:accinum and version=:version'),
('ZZ_ACCI_PD_BI_CURT', 'ZZ_ACCIDENT', 'ZZ_ACCI_PD_BI', 'accinum=:accinum and version=:version'),
('ZZ_ACCI_ANALYSIS_LASTEST', 'ZZ_ACCIDENT', 'ZZ_ACCI_ANALYSIS', 'accinum=:accinum and version=:version'),
('ZZ_ACCI_COMPANY_LASTEST', 'ZZ_ACCIDENT', 'ZZ_ACCI_COMPANY', 'accinum=:accinum and version=:version'),
('ZZ_ACCI_INVEST_TEAM_LASTEST', 'ZZ_ACCIDENT', 'ZZ_ACCI_INVEST_TEAM', 'accinum=:accinum and version=:version'),
('ZZ_ACCI_PD_BI_LASTEST', 'ZZ_ACCIDENT', 'ZZ_ACCI_PD_BI', 'accinum=:accinum and version=:version'),
('ZZ_ACCI_VICOVERVIEW_LASTEST', 'ZZ_ACCIDENT', 'ZZ_ACCI_VICOVERVIEW', 'accinum=:accinum and version=:version'),
('ZZ_ACCI_EVIDENCE_LASTEST', 'ZZ_ACCIDENT', 'ZZ_ACCI_EVIDENCE', 'accinum=:accinum and version=:version'),
('ZZ_ACCI_ROOT_CAUSE_LASTEST', 'ZZ_ACCIDENT', 'ZZ_ACCI_ROOT_CAUSE', 'accinum=:accinum and version=:version'),
('ACTIVEASSIGNMENTS', 'WFINSTANCE', 'WFASSIGNMENT', 'wfid=:wfid and assignstatus=''ACTIVE'''),
('ACTIONS', 'WFINSTANCE', 'WFACTION', '1=1'),
('F_WO', 'WFASSIGNMENT', 'WORKORDER', 'workorderid=:ownerid'),
('F_SR', 'WFASSIGNMENT', 'SR', 'ticketuid=:ownerid'),
('WFTRANSACTION', 'SR', 'WFTRANSACTION', 'ownertable=''SR'' and ownerid=:ticketuid'),
('WFASSIGNMENT', 'SR', 'WFASSIGNMENT', 'ownertable=''SR'' and ownerid=:ticketuid'),
('MULTIASSETLOCCI', 'WORKORDER', 'MULTIASSETLOCCI', 'recordkey=:wonum');

INSERT INTO MAXUSER (MAXUSERID, USERID, LOGINID, PERSONID, STATUS) VALUES (1, 'SYSADMIN', 'sysadmin', 'SYSADMIN', 'ACTIVE');
INSERT INTO PERSON (PERSONUID, PERSONID, DISPLAYNAME) VALUES (1, 'SYSADMIN', '系統管理者');

INSERT INTO MAXMESSAGES (MSGGROUP, MSGKEY, VALUE) VALUES
('access', 'invaliduser', '使用者 {0} 不存在或未啟用'),
('system', 'noobject', '物件 {0} 不存在'),
('system', 'noattribute', '物件 {0} 沒有欄位 {1}'),
('system', 'norelationship', '物件 {1} 沒有關聯 {0}'),
('system', 'readonly', '欄位 {0} 為唯讀'),
('system', 'invaliddate', '日期格式錯誤：{0}'),
('system', 'noapp', '應用程式 {0} 不存在'),
('system', 'nodatasrc', '資料來源 {0} 不存在'),
('system', 'noevent', '事件 {0} 不存在'),
('system', 'noquestion', '沒有待回答的問題'),
('system', 'nofile', '沒有上傳的檔案'),
('system', 'sessiontimeout', '連線已逾時，請重新登入'),
('CustomMsg', 'CustomErrorWithParam', '{0}'),
('CustomMsg', 'CustomInfoWithParam', '{0}'),
('CustomMsg', 'CustomConfirmWithParam', '{0}'),
('CustomMsg', 'DataIsEmpty', '資料不完整{0}'),
('CustomMsg', 'uploadinfo', '上傳完成：共 {0} 筆，成功 {1} 筆，失敗 {2} 筆。'),
('CustomMsg', 'importstatus', '匯入完成：共 {0} 筆，成功 {1} 筆，失敗 {2} 筆。'),
('CustomMsg', 'alreadyexecuteimp', '此批資料已執行過匯入，請重新上傳。'),
('CustomMsg', 'norownoimp', '沒有資料可匯入。'),
('CustomMsg', 'BatchProcessWFDone', '工作流程批次處理完成。'),
('CustomMsg', 'BatchProcessWFFail', '下列單號的工作流程處理失敗：{0}'),
('workflow', 'assignmentnotactive', '此工作流程任務已不在進行中'),
('system', 'sql', '資料庫錯誤'),
('iface', 'ioerror', '檔案讀寫錯誤');
