-- The configuration rows the jobs need: object classes, relationships, messages, the system user.
INSERT INTO MAXOBJECT (OBJECTNAME, CLASSNAME, MBOCLASS, UNIQUECOLUMN) VALUES
('PERSON', NULL, NULL, 'PERSONUID'),
('WFTRANSACTION', NULL, NULL, 'TRANSID');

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
('ZZ_HAZOP_REC_IMPACT', 'ZZ_HAZOP_REC_CAUSE', 'ZZ_HAZOP_REC_IMPACT', 'zz_hazop_rec_causeid=:zz_hazop_rec_causeid');

INSERT INTO MAXUSER (MAXUSERID, USERID, LOGINID, PERSONID, STATUS) VALUES (1, 'SYSADMIN', 'sysadmin', 'SYSADMIN', 'ACTIVE');
INSERT INTO PERSON (PERSONUID, PERSONID, DISPLAYNAME) VALUES (1, 'SYSADMIN', '系統管理者');

INSERT INTO MAXMESSAGES (MSGGROUP, MSGKEY, VALUE) VALUES
('access', 'invaliduser', '使用者 {0} 不存在或未啟用'),
('system', 'noobject', '物件 {0} 不存在'),
('system', 'noattribute', '物件 {0} 沒有欄位 {1}'),
('system', 'norelationship', '物件 {1} 沒有關聯 {0}'),
('system', 'readonly', '欄位 {0} 為唯讀'),
('system', 'invaliddate', '日期格式錯誤：{0}');
