-- Notification queues. A delivery queue's name starts with its kind: EMAIL, OSCMD, PLSQL or
-- SNMP. Each registered server has an administrative queue, whose messages of type 6 start
-- and of type 5 stop serving the delivery queue named by the device name.

-- Registered servers.
CREATE TABLE sysman.mgmt_oms_parameters (
  oms_id         bigserial PRIMARY KEY,
  oms_name       varchar(256) NOT NULL UNIQUE,
  last_heartbeat timestamp
);

-- Devices notifications are delivered to; which columns count depends on the queue's kind.
CREATE TABLE sysman.mgmt_notify_devices (
  device_name    varchar(128) PRIMARY KEY,
  email_address  varchar(512),
  short_format   char(1) DEFAULT 'N',
  program        varchar(1024),
  procedure_name varchar(256),
  snmp_host      varchar(256),
  snmp_port      integer DEFAULT 162,
  snmp_community varchar(128) DEFAULT 'public'
);

CREATE TABLE sysman.mgmt_notify_queues (
  queue_name varchar(64) PRIMARY KEY
);

CREATE TABLE sysman.mgmt_notify_admin_queues (
  oms_id     bigint PRIMARY KEY,
  queue_name varchar(64) NOT NULL
);

-- Messages waiting on the queues, taken in order of arrival.
CREATE TABLE sysman.mgmt_notify_messages (
  msg_id            bigserial PRIMARY KEY,
  queue_name        varchar(64) NOT NULL,
  notification_type integer NOT NULL DEFAULT 1,
  device_name       varchar(128),
  subject           varchar(4000),
  message           text
);
CREATE INDEX mgmt_notify_messages_queue ON sysman.mgmt_notify_messages (queue_name, msg_id);

CREATE TYPE sysman.mgmt_notify_notification AS (
  notification_type integer,
  device_name       varchar(128),
  subject           varchar(4000),
  message           text
);

CREATE DOMAIN sysman.smp_emd_string_array AS varchar(256)[];

CREATE SCHEMA emd_notification;

-- Gives the server its administrative queue and leaves there a start message for every
-- delivery queue.
CREATE PROCEDURE emd_notification.register_oms(p_oms_id bigint, OUT p_admin_queue text)
LANGUAGE plpgsql AS $$
BEGIN
  p_admin_queue := 'ADMIN_QUEUE_' || p_oms_id;
  DELETE FROM sysman.mgmt_notify_messages WHERE queue_name = p_admin_queue;
  INSERT INTO sysman.mgmt_notify_admin_queues VALUES (p_oms_id, p_admin_queue)
    ON CONFLICT (oms_id) DO NOTHING;
  INSERT INTO sysman.mgmt_notify_messages (queue_name, notification_type, device_name)
    SELECT p_admin_queue, 6, queue_name FROM sysman.mgmt_notify_queues ORDER BY queue_name;
END $$;

CREATE PROCEDURE emd_notification.unregister_oms(p_oms_id bigint)
LANGUAGE plpgsql AS $$
BEGIN
  DELETE FROM sysman.mgmt_notify_messages
   WHERE queue_name IN (SELECT queue_name FROM sysman.mgmt_notify_admin_queues
                         WHERE oms_id = p_oms_id);
  DELETE FROM sysman.mgmt_notify_admin_queues WHERE oms_id = p_oms_id;
END $$;

-- Waits up to p_wait seconds for one of the queues to hold a message and names it, the
-- earliest listed first; the message stays on the queue.
CREATE PROCEDURE emd_notification.queue_ready(p_queues sysman.smp_emd_string_array,
                                              p_wait integer, OUT p_ready text)
LANGUAGE plpgsql AS $$
DECLARE
  v_deadline timestamptz := clock_timestamp() + make_interval(secs => p_wait);
BEGIN
  IF (SELECT count(DISTINCT q) <> count(*) FROM unnest(p_queues) AS q) THEN
    RAISE EXCEPTION 'ORA-25248: duplicate queue name in the listen list';
  END IF;
  LOOP
    SELECT q INTO p_ready FROM unnest(p_queues) WITH ORDINALITY AS l(q, pos)
     WHERE EXISTS (SELECT 1 FROM sysman.mgmt_notify_messages m WHERE m.queue_name = l.q)
     ORDER BY pos LIMIT 1;
    EXIT WHEN p_ready IS NOT NULL;
    IF clock_timestamp() >= v_deadline THEN
      RAISE EXCEPTION 'ORA-25254: time-out in LISTEN while waiting for a message';
    END IF;
    PERFORM pg_sleep(0.2);
  END LOOP;
END $$;

-- Takes the first message of the queue in the caller's transaction, waiting up to p_wait
-- seconds for one.
CREATE PROCEDURE emd_notification.dequeue(p_queue text, p_wait integer, OUT p_msg_id bytea,
                                          OUT p_msg sysman.mgmt_notify_notification)
LANGUAGE plpgsql AS $$
DECLARE
  v_deadline timestamptz := clock_timestamp() + make_interval(secs => p_wait);
  v_row sysman.mgmt_notify_messages%ROWTYPE;
BEGIN
  LOOP
    DELETE FROM sysman.mgmt_notify_messages
     WHERE msg_id = (SELECT msg_id FROM sysman.mgmt_notify_messages WHERE queue_name = p_queue
                      ORDER BY msg_id LIMIT 1 FOR UPDATE SKIP LOCKED)
    RETURNING * INTO v_row;
    EXIT WHEN v_row.msg_id IS NOT NULL;
    IF clock_timestamp() >= v_deadline THEN
      RAISE EXCEPTION 'ORA-25228: timeout or end-of-fetch during message dequeue from %', p_queue;
    END IF;
    PERFORM pg_sleep(0.2);
  END LOOP;
  p_msg_id := int8send(v_row.msg_id);
  p_msg := ROW(v_row.notification_type, v_row.device_name, v_row.subject, v_row.message);
END $$;
