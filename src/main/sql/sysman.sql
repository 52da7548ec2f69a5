-- Tables and standalone routines of schema sysman.

-- Repository components: the CORE row must match the console's version and mode
-- (CENTRAL for the enterprise console, SYSAUX for the embedded DB console).
CREATE TABLE sysman.mgmt_versions (
  component_name varchar(64) PRIMARY KEY,
  version        varchar(64) NOT NULL,
  component_mode varchar(64)
);
INSERT INTO sysman.mgmt_versions VALUES ('CORE', '10.2.0.1.0', 'CENTRAL');

-- The session's id, as the original statistics view gives it.
CREATE VIEW sysman.v$mystat AS SELECT pg_backend_pid() AS sid, 1 AS rownum;

-- Sets (op 1) or clears (op 2) the EM user of the session; a key given is verified and made
-- the session's key. The context lasts for the session.
CREATE PROCEDURE sysman.setemusercontext(p_user text, p_op integer, p_key text DEFAULT NULL)
LANGUAGE plpgsql SECURITY DEFINER AS $$
BEGIN
  IF p_op = 2 THEN
    PERFORM set_config('em.user', '', false);
    RETURN;
  END IF;
  IF p_key IS NOT NULL THEN
    CALL mgmt_time_sync.settimecoff(p_key);
  END IF;
  PERFORM set_config('em.user', coalesce(p_user, ''), false);
END $$;

-- The same for a session of the view user, which also records that user.
CREATE PROCEDURE sysman.setemviewusercontext(p_user text, p_op integer, p_view_user text,
                                             p_view_pwd text, p_key text DEFAULT NULL)
LANGUAGE plpgsql SECURITY DEFINER AS $$
BEGIN
  CALL sysman.setemusercontext(p_user, p_op, p_key);
  PERFORM set_config('em.view_user', CASE WHEN p_op = 2 THEN '' ELSE p_view_user END, false);
END $$;
