-- The configuration rows the jobs need: object classes, relationships, messages, the system user.
INSERT INTO MAXOBJECT (OBJECTNAME, CLASSNAME, MBOCLASS, UNIQUECOLUMN) VALUES
('PERSON', NULL, NULL, 'PERSONUID');

INSERT INTO MAXUSER (MAXUSERID, USERID, LOGINID, PERSONID, STATUS) VALUES (1, 'SYSADMIN', 'sysadmin', 'SYSADMIN', 'ACTIVE');
INSERT INTO PERSON (PERSONUID, PERSONID, DISPLAYNAME) VALUES (1, 'SYSADMIN', '系統管理者');

INSERT INTO MAXMESSAGES (MSGGROUP, MSGKEY, VALUE) VALUES
('access', 'invaliduser', '使用者 {0} 不存在或未啟用'),
('system', 'noobject', '物件 {0} 不存在'),
('system', 'noattribute', '物件 {0} 沒有欄位 {1}'),
('system', 'norelationship', '物件 {1} 沒有關聯 {0}'),
('system', 'readonly', '欄位 {0} 為唯讀'),
('system', 'invaliddate', '日期格式錯誤：{0}');
