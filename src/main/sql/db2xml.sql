-- Configuration snapshots of hosts, and package db2xml: one procedure per snapshot table,
-- each opening a cursor over the table's rows for a key (the snapshot, or for vendor software
-- components the vendor software summary row).
CREATE TABLE sysman.ecm$snapshots (
  snapshot_guid bytea PRIMARY KEY,
  target_name   varchar(256) NOT NULL,
  snapshot_time timestamp NOT NULL
);

CREATE TABLE sysman.ecm$vendor_software_summary (
  summary_guid     bytea PRIMARY KEY,
  snapshot_guid    bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  vendor_name      varchar(256),
  product_name     varchar(256),
  version          varchar(64),
  install_location varchar(1024)
);

CREATE TABLE sysman.ecm$system_summary (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  host_name varchar(1024),
  domain varchar(1024),
  os_name varchar(1024),
  memory_mb integer
);

CREATE TABLE sysman.ecm$hardware_master (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  vendor varchar(1024),
  system_config varchar(1024),
  machine_arch varchar(1024),
  clock_freq_mhz integer,
  memory_mb integer
);

CREATE TABLE sysman.ecm$cpu_details (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  vendor varchar(1024),
  freq_mhz integer,
  ecache_mb numeric,
  implementation varchar(1024),
  revision varchar(1024)
);

CREATE TABLE sysman.ecm$iocard_details (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  name varchar(1024),
  vendor varchar(1024),
  freq_mhz integer,
  bus varchar(1024)
);

CREATE TABLE sysman.ecm$nic_details (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  name varchar(1024),
  mtu integer,
  inet_address varchar(1024),
  mac_address varchar(1024)
);

CREATE TABLE sysman.ecm$os_summary (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  name varchar(1024),
  base_version varchar(1024),
  update_level varchar(1024),
  address_length integer
);

CREATE TABLE sysman.ecm$os_properties (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  source varchar(1024),
  name varchar(1024),
  value varchar(1024)
);

CREATE TABLE sysman.ecm$os_components (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  type varchar(1024),
  name varchar(1024),
  version varchar(1024),
  description varchar(1024)
);

CREATE TABLE sysman.ecm$fs_mount_details (
  snapshot_guid bytea NOT NULL REFERENCES sysman.ecm$snapshots,
  resource_name varchar(1024),
  type varchar(1024),
  mount_location varchar(1024),
  mount_options varchar(1024)
);

CREATE TABLE sysman.ecm$vendor_software_components (
  summary_guid bytea NOT NULL REFERENCES sysman.ecm$vendor_software_summary,
  name varchar(1024),
  version varchar(1024),
  description varchar(1024)
);

CREATE SCHEMA db2xml;

CREATE PROCEDURE db2xml.getvendorsoftwaresummary(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$vendor_software_summary WHERE summary_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getsystemsummary(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$system_summary WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.gethardwareinfo(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$hardware_master WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getcpudetails(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$cpu_details WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getiocarddetails(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$iocard_details WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getnicdetails(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$nic_details WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getossummary(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$os_summary WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getosproperties(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$os_properties WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getoscomponents(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$os_components WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getfsmountdetails(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$fs_mount_details WHERE snapshot_guid = p_key;
END $$;

CREATE PROCEDURE db2xml.getvendorsoftwarecomponents(p_key bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT * FROM sysman.ecm$vendor_software_components WHERE summary_guid = p_key;
END $$;

-- A snapshot of host1.example.com with rows for every component.
INSERT INTO sysman.ecm$snapshots VALUES (decode('aa000000000000000000000000000001', 'hex'), 'host1.example.com', '2026-12-01 10:00:00');
INSERT INTO sysman.ecm$system_summary VALUES (decode('aa000000000000000000000000000001', 'hex'), 'host1', 'example.com', 'Linux', 16384);
INSERT INTO sysman.ecm$hardware_master VALUES (decode('aa000000000000000000000000000001', 'hex'), 'Generic', 'x86_64 server', 'x86_64', 2400, 16384);
INSERT INTO sysman.ecm$cpu_details VALUES (decode('aa000000000000000000000000000001', 'hex'), 'GenuineIntel', 2400, 8, 'Xeon', '7'),
  (decode('aa000000000000000000000000000001', 'hex'), 'GenuineIntel', 2400, 8, 'Xeon', '7');
INSERT INTO sysman.ecm$iocard_details VALUES (decode('aa000000000000000000000000000001', 'hex'), 'eth0-pci', 'Intel', 33, 'PCI');
INSERT INTO sysman.ecm$nic_details VALUES (decode('aa000000000000000000000000000001', 'hex'), 'eth0', 1500, '192.0.2.10', '00:11:22:33:44:55');
INSERT INTO sysman.ecm$os_summary VALUES (decode('aa000000000000000000000000000001', 'hex'), 'Linux', '6.1', '0', 64);
INSERT INTO sysman.ecm$os_properties VALUES (decode('aa000000000000000000000000000001', 'hex'), 'sysctl', 'kernel.shmmax', '4294967295'),
  (decode('aa000000000000000000000000000001', 'hex'), 'sysctl', 'vm.swappiness', '60');
INSERT INTO sysman.ecm$os_components VALUES (decode('aa000000000000000000000000000001', 'hex'), 'Package', 'openssl', '3.0.11', 'TLS toolkit'),
  (decode('aa000000000000000000000000000001', 'hex'), 'Patch', 'CVE-2026-0001', NULL, 'security fix');
INSERT INTO sysman.ecm$fs_mount_details VALUES (decode('aa000000000000000000000000000001', 'hex'), '/dev/sda1', 'ext4', '/', 'rw,relatime');
INSERT INTO sysman.ecm$vendor_software_summary VALUES
  (decode('bb000000000000000000000000000001', 'hex'), decode('aa000000000000000000000000000001', 'hex'), 'Example Corp', 'Analyzer', '2.1', '/opt/analyzer'),
  (decode('bb000000000000000000000000000002', 'hex'), decode('aa000000000000000000000000000001', 'hex'), 'Example Corp', 'Backup Agent', '5.0', '/opt/backup');
INSERT INTO sysman.ecm$vendor_software_components VALUES
  (decode('bb000000000000000000000000000001', 'hex'), 'engine', '2.1.3', 'analysis engine'), (decode('bb000000000000000000000000000001', 'hex'), 'cli', '2.1.0', 'command line'),
  (decode('bb000000000000000000000000000002', 'hex'), 'agent', '5.0.1', 'backup agent');
