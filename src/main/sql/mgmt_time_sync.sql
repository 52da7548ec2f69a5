-- The emkey store: the verifier of the repository's 32-byte key and, unless it was
-- removed, the key itself. Keys are passed as 64 hex characters.
CREATE TABLE sysman.mgmt_emkey (
  verifier text NOT NULL,
  emkey    bytea
);

-- A fresh repository holds a random key.
INSERT INTO sysman.mgmt_emkey (verifier, emkey)
SELECT encode(sha256(k), 'hex'), k
  FROM (SELECT decode(md5(random()::text) || md5(random()::text), 'hex') AS k) AS new_key;

CREATE SCHEMA mgmt_time_sync;

-- The key of the hex text, raising ORA-20249 unless it matches the verifier.
CREATE FUNCTION mgmt_time_sync.verified_key(p_key text) RETURNS bytea
LANGUAGE plpgsql AS $$
DECLARE
  v_key bytea;
BEGIN
  BEGIN
    v_key := decode(p_key, 'hex');
  EXCEPTION WHEN OTHERS THEN
    RAISE EXCEPTION 'ORA-20249: Em key does not match the repository verifier';
  END;
  IF v_key IS NULL OR NOT EXISTS (SELECT 1 FROM sysman.mgmt_emkey
                                   WHERE verifier = encode(sha256(v_key), 'hex')) THEN
    RAISE EXCEPTION 'ORA-20249: Em key does not match the repository verifier';
  END IF;
  RETURN v_key;
END $$;

-- The key: the one given once it is verified, else the stored one (ORA-20248 when none).
CREATE PROCEDURE mgmt_time_sync.startupsync(OUT p_result bytea, p_key text)
LANGUAGE plpgsql AS $$
BEGIN
  IF p_key IS NULL THEN
    SELECT emkey INTO p_result FROM sysman.mgmt_emkey;
    IF p_result IS NULL THEN
      RAISE EXCEPTION 'ORA-20248: Em key is not in the repository';
    END IF;
    p_result := mgmt_time_sync.verified_key(encode(p_result, 'hex'));
  ELSE
    p_result := mgmt_time_sync.verified_key(p_key);
    PERFORM set_config('em.key', encode(p_result, 'hex'), false);
  END IF;
END $$;

-- Makes the verified key the session's key.
CREATE PROCEDURE mgmt_time_sync.settimecoff(p_key text)
LANGUAGE plpgsql AS $$
BEGIN
  PERFORM set_config('em.key', encode(mgmt_time_sync.verified_key(p_key), 'hex'), false);
END $$;

-- Removes the stored key; the verifier stays.
CREATE PROCEDURE mgmt_time_sync.locktimecoff()
LANGUAGE plpgsql AS $$
BEGIN
  UPDATE sysman.mgmt_emkey SET emkey = NULL;
END $$;

-- Stores the verified key again.
CREATE PROCEDURE mgmt_time_sync.unlocktimecoff(p_key text)
LANGUAGE plpgsql AS $$
BEGIN
  UPDATE sysman.mgmt_emkey SET emkey = mgmt_time_sync.verified_key(p_key);
END $$;
