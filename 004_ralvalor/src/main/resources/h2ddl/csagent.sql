-- csagent 嵌入式数据库(H2) schema 201512181323.
-- H2Helper runs this whole script when the stored version differs, then inserts the version row.
-- Re-runnable: the data tables are kept, t_sql_version is recreated empty.

DROP TABLE IF EXISTS `t_sql_version`;
CREATE TABLE `t_sql_version` (
  `version_id` VARCHAR(32) NOT NULL,
  `d_update_time` TIMESTAMP
);

-- 代理配置: AgentParam as JSON
CREATE TABLE IF NOT EXISTS `t_agent_param` (
  `n_id` VARCHAR(64) NOT NULL PRIMARY KEY,
  `t_json` CLOB
);

-- 操作日志
CREATE TABLE IF NOT EXISTS `t_logs_user` (
  `n_id` VARCHAR(64) NOT NULL PRIMARY KEY,
  `c_user_name` VARCHAR(64),
  `c_class` VARCHAR(255),
  `c_method` VARCHAR(128),
  `t_args` CLOB,
  `n_result` BOOLEAN,
  `t_note` CLOB,
  `d_createtime` TIMESTAMP,
  `n_use_time` INT,
  `c_uuid` VARCHAR(32)
);

-- 用户: c_password is the SHA-1 hex of password{c_name}
CREATE TABLE IF NOT EXISTS `t_user` (
  `n_id` VARCHAR(64) NOT NULL PRIMARY KEY,
  `c_name` VARCHAR(64) NOT NULL,
  `c_password` VARCHAR(64),
  `n_status` INT,
  `c_note` VARCHAR(255)
);

-- 用户菜单权限: n_menu_id is a menulist.json node id
CREATE TABLE IF NOT EXISTS `t_user_menu` (
  `n_id` VARCHAR(64) NOT NULL PRIMARY KEY,
  `n_user_id` VARCHAR(64),
  `n_menu_id` VARCHAR(64)
);

-- 超级管理员 superadmin, password admin
INSERT INTO `t_user` (`n_id`, `c_name`, `c_password`, `n_status`, `c_note`)
SELECT 'superadmin', 'superadmin', '730c93b31de2435f193fc33ce7617f2de9093edf', 1, '超级管理员' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM `t_user` WHERE `c_name` = 'superadmin');
