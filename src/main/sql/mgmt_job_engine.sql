-- Targets with the URL of the agent that serves them (agents upload them too), and the job
-- tables.
CREATE TABLE sysman.mgmt_targets (
  target_guid varchar(32) PRIMARY KEY DEFAULT md5(random()::text),
  target_name varchar(256) NOT NULL,
  target_type varchar(64) NOT NULL,
  emd_url     varchar(1024),
  UNIQUE (target_name, target_type)
);

CREATE TABLE sysman.mgmt_job (
  job_id    varchar(64) PRIMARY KEY,
  job_name  varchar(256) NOT NULL,
  job_owner varchar(64) NOT NULL
);

-- An execution of a job; status SUSPENDED keeps its steps from running.
CREATE TABLE sysman.mgmt_job_exec_summary (
  execution_id    varchar(64) PRIMARY KEY,
  job_id          varchar(64) NOT NULL REFERENCES sysman.mgmt_job,
  status          varchar(32) NOT NULL DEFAULT 'SCHEDULED',
  suspend_reason  varchar(256),
  suspended_until timestamptz
);

CREATE TABLE sysman.mgmt_job_suspend_params (
  execution_id varchar(64) NOT NULL REFERENCES sysman.mgmt_job_exec_summary,
  param_name   varchar(256) NOT NULL,
  param_value  varchar(4000)
);

-- The steps of executions. command is the class of the step's command. step_status: 1
-- scheduled, 2 running, 3 failed, 4 suspended, 5 waiting on the agent (emd_url), 6 completed;
-- status_code is the exit value of a completed step, the kind of error of a failed one (4
-- remote operation, 5 communication).
CREATE TABLE sysman.mgmt_job_execution (
  step_id         serial PRIMARY KEY,
  job_id          varchar(64) NOT NULL REFERENCES sysman.mgmt_job,
  execution_id    varchar(64) NOT NULL REFERENCES sysman.mgmt_job_exec_summary,
  command         varchar(256) NOT NULL,
  target_name     varchar(256),
  target_type     varchar(64),
  agent_bound     boolean NOT NULL DEFAULT false,
  step_status     integer NOT NULL DEFAULT 1,
  status_code     integer,
  scheduled_time  timestamptz NOT NULL DEFAULT clock_timestamp(),
  start_time      timestamptz,
  end_time        timestamptz,
  suspended_until timestamptz,
  emd_url         varchar(1024),
  output          text,
  error_output    text
);

CREATE TABLE sysman.mgmt_job_parameter (
  job_id         varchar(64) NOT NULL,
  execution_id   varchar(64) NOT NULL,
  parameter_name varchar(256) NOT NULL,
  scalar_value   varchar(4000)
);

CREATE TABLE sysman.mgmt_job_step_targets (
  step_id     integer NOT NULL REFERENCES sysman.mgmt_job_execution,
  target_name varchar(256) NOT NULL,
  target_type varchar(64) NOT NULL
);

CREATE SCHEMA mgmt_job_engine;

-- The URL of the agent that serves the target, and the target to record for the step.
CREATE PROCEDURE mgmt_job_engine.get_emd_url(OUT p_emd_url text, p_target_name text,
  p_target_type text, OUT p_step_target_name text, OUT p_step_target_type text)
LANGUAGE plpgsql AS $$
BEGIN
  SELECT emd_url, target_name, target_type INTO p_emd_url, p_step_target_name, p_step_target_type
    FROM sysman.mgmt_targets WHERE target_name = p_target_name AND target_type = p_target_type;
  IF NOT FOUND THEN
    RAISE EXCEPTION 'ORA-20210: Target %:% does not exist', p_target_name, p_target_type;
  END IF;
  IF p_emd_url IS NULL THEN
    RAISE EXCEPTION 'ORA-20211: Target %:% has no agent', p_target_name, p_target_type;
  END IF;
END $$;

-- An agent hands a step's result back as an upload of the step's row, with only the columns it
-- knows: its insert fails on the key (before the NOT NULL checks), so the loader updates the row.
CREATE FUNCTION mgmt_job_engine.step_exists() RETURNS trigger
LANGUAGE plpgsql AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM sysman.mgmt_job_execution WHERE step_id = NEW.step_id) THEN
    RAISE EXCEPTION 'ORA-00001: unique constraint violated: step %', NEW.step_id
      USING ERRCODE = 'unique_violation';
  END IF;
  RETURN NEW;
END $$;

CREATE TRIGGER step_exists BEFORE INSERT ON sysman.mgmt_job_execution
  FOR EACH ROW EXECUTE FUNCTION mgmt_job_engine.step_exists();
