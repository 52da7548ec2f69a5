-- Repository schema: run as the repository owner in database emrep
--   psql -h localhost -U sysman -d emrep -v ON_ERROR_STOP=1 -f src/main/sql/emrep.sql
-- Each package of the original repository is a schema of the same name; tables and
-- standalone routines live in schema sysman, which is on every session's search_path.
CREATE SCHEMA IF NOT EXISTS sysman;
GRANT USAGE ON SCHEMA sysman TO PUBLIC;
DO $$ BEGIN
  EXECUTE format('ALTER DATABASE %I SET search_path = sysman, public', current_database());
END $$;
SET search_path = sysman, public;
\ir mgmt_time_sync.sql
\ir sysman.sql
\ir mgmt_view_priv.sql
\ir em_sec.sql
\ir login.sql
\ir emd_notification.sql
\ir mgmt_log.sql
\ir mgmt_job_engine.sql
\ir emd_loader.sql
\ir host_config_comparison.sql
\ir db2xml.sql
