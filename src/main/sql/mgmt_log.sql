-- Performance log. Entries are written through a second session (dblink over the server
-- mgmt_log_loopback), so they stay even when the caller's transaction never commits.
CREATE TABLE sysman.mgmt_system_performance_log (
  job_name    varchar(128) NOT NULL,
  duration    bigint,
  time        timestamp NOT NULL,
  is_total    char(1),
  name        varchar(128),
  value       numeric,
  client_data varchar(128),
  host_url    varchar(256),
  extra       varchar(128),
  oms_name    varchar(256)
);

DO $$ BEGIN
  EXECUTE format('CREATE SERVER mgmt_log_loopback FOREIGN DATA WRAPPER dblink_fdw '
                 'OPTIONS (host %L, port %L, dbname %L)', 'localhost',
                 current_setting('port'), current_database());
END $$;
SELECT current_user AS repo_user \gset
CREATE USER MAPPING FOR CURRENT_USER SERVER mgmt_log_loopback
  OPTIONS (user :'repo_user', password :'repo_password');

CREATE SCHEMA mgmt_log;

CREATE PROCEDURE mgmt_log.log_performance(p_job_name text, p_duration bigint, p_time timestamp,
  p_is_total text, p_name text, p_value numeric, p_client_data text, p_host_url text,
  p_extra text, p_oms_name text)
LANGUAGE plpgsql AS $$
BEGIN
  PERFORM dblink_exec('mgmt_log_loopback', format(
    'INSERT INTO sysman.mgmt_system_performance_log VALUES (%L, %L, %L, %L, %L, %L, %L, %L, %L, %L)',
    p_job_name, p_duration, p_time, p_is_total, p_name, p_value, p_client_data, p_host_url,
    p_extra, p_oms_name));
END $$;
