-- Install passwords (IPW), agent keys and the certificate authority.

-- IPW rows: pwd_idx is MD5(MD5(pwd)), ipw MD5(pwd); exp_date NULL never expires;
-- type 'persistent' or 'one-time'.
CREATE TABLE sysman.em_ipw_info (
  pwd_idx     varchar(64) PRIMARY KEY,
  ipw         varchar(64) NOT NULL,
  description varchar(256),
  type        varchar(16) NOT NULL,
  exp_date    date
);

-- Agent keys by the pair the caller names the agent with (name and host, or host and port).
CREATE TABLE sysman.em_agent_keys (
  agent_name    varchar(256) NOT NULL,
  agent_address varchar(256) NOT NULL,
  agent_key     varchar(256) NOT NULL,
  PRIMARY KEY (agent_name, agent_address)
);

-- The one certificate authority: key encrypted under its password, certificate DER.
CREATE TABLE sysman.em_ca (
  ca_key  bytea NOT NULL,
  ca_pwd  text NOT NULL,
  ca_cert bytea NOT NULL
);

CREATE SCHEMA em_sec;

CREATE PROCEDURE em_sec.set_ipw(p_pwd_idx text, p_ipw text, p_description text, p_type text,
                                p_exp_date date)
LANGUAGE sql AS $$
  INSERT INTO sysman.em_ipw_info VALUES (p_pwd_idx, p_ipw, p_description, p_type, p_exp_date)
  ON CONFLICT (pwd_idx) DO UPDATE SET ipw = EXCLUDED.ipw, description = EXCLUDED.description,
                                      type = EXCLUDED.type, exp_date = EXCLUDED.exp_date;
$$;

CREATE PROCEDURE em_sec.get_ipw_info(OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT pwd_idx, ipw, description, type, exp_date FROM sysman.em_ipw_info;
END $$;

CREATE PROCEDURE em_sec.set_agent_key(p_agent_name text, p_agent_address text, p_key text)
LANGUAGE sql AS $$
  INSERT INTO sysman.em_agent_keys VALUES (p_agent_name, p_agent_address, p_key)
  ON CONFLICT (agent_name, agent_address) DO UPDATE SET agent_key = EXCLUDED.agent_key;
$$;

-- NULLs when no CA is stored.
CREATE PROCEDURE em_sec.get_ca(OUT p_key bytea, OUT p_pwd text, OUT p_cert bytea)
LANGUAGE plpgsql AS $$
BEGIN
  SELECT ca_key, ca_pwd, ca_cert INTO p_key, p_pwd, p_cert FROM sysman.em_ca;
END $$;

-- Stores the CA; an existing one is replaced only when p_reset is 1.
CREATE PROCEDURE em_sec.set_ca(p_cert bytea, p_pwd text, p_key bytea, p_reset integer)
LANGUAGE plpgsql AS $$
BEGIN
  IF EXISTS (SELECT 1 FROM sysman.em_ca) THEN
    IF p_reset <> 1 THEN
      RAISE EXCEPTION 'A certificate authority is already stored; reset it to replace it';
    END IF;
    DELETE FROM sysman.em_ca;
  END IF;
  INSERT INTO sysman.em_ca VALUES (p_key, p_pwd, p_cert);
END $$;
