-- The view user: a login role whose sessions serve the view pool. Its password is made
-- anew at each install.
CREATE TABLE sysman.mgmt_view_user_credentials (
  view_user     varchar(64) PRIMARY KEY,
  view_password varchar(64) NOT NULL
);

DO $$
DECLARE
  v_pwd text := md5(random()::text);
BEGIN
  IF EXISTS (SELECT 1 FROM pg_roles WHERE rolname = 'mgmt_view') THEN
    EXECUTE format('ALTER ROLE mgmt_view LOGIN PASSWORD %L', v_pwd);
  ELSE
    EXECUTE format('CREATE ROLE mgmt_view LOGIN PASSWORD %L', v_pwd);
  END IF;
  INSERT INTO sysman.mgmt_view_user_credentials VALUES ('mgmt_view', v_pwd);
END $$;

CREATE SCHEMA mgmt_view_priv;

CREATE PROCEDURE mgmt_view_priv.get_view_user_creds(OUT p_user text, OUT p_pwd text)
LANGUAGE plpgsql AS $$
BEGIN
  SELECT view_user, view_password INTO p_user, p_pwd FROM sysman.mgmt_view_user_credentials;
END $$;
