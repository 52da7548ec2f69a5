-- The upload loader: its error log, performance log and duplicate targets, and the tables
-- that uploads load besides mgmt_targets.
CREATE TABLE sysman.mgmt_loader_errors (
  error_time timestamp NOT NULL,
  error_code integer,
  file_name  varchar(1024),
  message    text,
  detail     text,
  designator varchar(1)
);

CREATE TABLE sysman.mgmt_loader_performance (
  log_time     timestamp NOT NULL DEFAULT LOCALTIMESTAMP,
  source_agent varchar(1024),
  module       varchar(64),
  stat_name    varchar(64),
  records      bigint,
  bytes        bigint
);

CREATE TABLE sysman.mgmt_duplicate_targets (
  target_guid varchar(32),
  target_name varchar(256),
  target_type varchar(64),
  emd_url     varchar(1024),
  found_time  timestamp
);

-- Metric values that agents collect.
CREATE TABLE sysman.mgmt_metrics_raw (
  target_guid          varchar(32) NOT NULL,
  metric_name          varchar(64) NOT NULL,
  metric_column        varchar(64) NOT NULL,
  collection_timestamp timestamp NOT NULL,
  value                numeric,
  PRIMARY KEY (target_guid, metric_name, metric_column, collection_timestamp)
);

CREATE DOMAIN sysman.smp_emd_integer_array AS bigint[];

CREATE SCHEMA emd_loader;

-- One row per module and statistic; the caller commits.
CREATE PROCEDURE emd_loader.log_performance(p_source text,
  p_modules sysman.smp_emd_string_array, p_stats sysman.smp_emd_string_array,
  p_records sysman.smp_emd_integer_array, p_bytes sysman.smp_emd_integer_array)
LANGUAGE sql AS $$
  INSERT INTO sysman.mgmt_loader_performance (source_agent, module, stat_name, records, bytes)
  SELECT p_source, m, s, r, b FROM unnest(p_modules, p_stats, p_records, p_bytes) AS u(m, s, r, b);
$$;

-- A target belongs to the agent whose URL it carries: an uploaded row of it (the same target id,
-- or the same name and type) that names another agent is refused with ORA-20618, which the
-- loader records as a duplicate target.
CREATE FUNCTION emd_loader.check_target_agent() RETURNS trigger
LANGUAGE plpgsql AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM sysman.mgmt_targets
              WHERE (target_guid = NEW.target_guid
                     OR (target_name = NEW.target_name AND target_type = NEW.target_type))
                AND emd_url <> NEW.emd_url) THEN
    RAISE EXCEPTION 'ORA-20618: Target %:% belongs to another agent', NEW.target_name,
      NEW.target_type;
  END IF;
  RETURN NEW;
END $$;

CREATE TRIGGER check_target_agent BEFORE INSERT ON sysman.mgmt_targets
  FOR EACH ROW EXECUTE FUNCTION emd_loader.check_target_agent();
