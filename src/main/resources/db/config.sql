-- The configuration rows the jobs need: object classes, relationships, messages, the system user.
INSERT INTO MAXOBJECT (OBJECTNAME, CLASSNAME, MBOCLASS, UNIQUECOLUMN, AUTOKEY) VALUES
('PERSON', NULL, NULL, 'PERSONUID', NULL),
('WFTRANSACTION', NULL, NULL, 'TRANSID', NULL),
('ZZ_ACCIDENT', NULL, NULL, NULL, 'ACCINUM'),
('HAZARD', NULL, NULL, 'HAZARDUID', NULL),
('ZZ_JSON_EXCEL', NULL, 'cpc.app.excel.ZzJsonExcel', NULL, NULL);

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
('ZZ_ACCI_ROOT_CAUSE_LASTEST', 'ZZ_ACCIDENT', 'ZZ_ACCI_ROOT_CAUSE', 'accinum=:accinum and version=:version');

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
('system', 'sql', '資料庫錯誤'),
('iface', 'ioerror', '檔案讀寫錯誤');
