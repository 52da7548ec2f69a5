-- Console login: the login assistants asked in turn (login_index > 0), and the console
-- administrators. Each administrator is also a login role of the repository database.
CREATE TABLE sysman.mgmt_login_assistants (
  login_asst_name      varchar(64) PRIMARY KEY,
  login_asst_classname varchar(256) NOT NULL,
  login_index          integer NOT NULL
);
INSERT INTO sysman.mgmt_login_assistants
  VALUES ('Repository', 'oracle.sysman.emSDK.sec.auth.RepositoryLoginAssistant', 1);

CREATE TABLE sysman.mgmt_console_admins (
  user_name varchar(64) PRIMARY KEY
);
INSERT INTO sysman.mgmt_console_admins VALUES ('sysman');
