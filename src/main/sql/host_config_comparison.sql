-- Host configuration comparisons: the results of comparing the configuration snapshots of two
-- hosts, and the procedures the comparison pages read them with (each opens a cursor).
CREATE TABLE sysman.ecm$comparisons (
  comparison_guid    bytea PRIMARY KEY,
  first_target_name  varchar(256) NOT NULL,
  second_target_name varchar(256) NOT NULL,
  first_timestamp    timestamp,
  second_timestamp   timestamp,
  first_file_name    varchar(1024),
  second_file_name   varchar(1024),
  first_os_summary   varchar(1024),
  second_os_summary  varchar(1024)
);

-- Named properties of a comparison, e.g. 'OsComponentType': one row per component type.
CREATE TABLE sysman.ecm$comparison_properties (
  comparison_guid bytea NOT NULL REFERENCES sysman.ecm$comparisons,
  property_name   varchar(64) NOT NULL,
  property_key    varchar(256) NOT NULL,
  property_value  varchar(1024) NOT NULL
);

-- Counts per compared item: comp_type NON_OS_COMPONENT_TYPE (name is a snapshot table),
-- OS_COMPONENT_NON_PATCH_TYPE (name is a component type) or OS_COMPONENT_PATCH_TYPE.
CREATE TABLE sysman.ecm$os_comparison_summary (
  comparison_guid  bytea NOT NULL REFERENCES sysman.ecm$comparisons,
  comp_type        varchar(64) NOT NULL,
  name             varchar(256) NOT NULL,
  different        integer,
  not_found_in_rhs integer,
  not_found_in_lhs integer
);

-- Results are DIFFERENT, SAME, LEFT_ONLY (first host only) or RIGHT_ONLY.
CREATE TABLE sysman.ecm$os_general_comparison (
  comparison_guid bytea NOT NULL REFERENCES sysman.ecm$comparisons,
  result          varchar(32) NOT NULL,
  lhs             varchar(1024) NOT NULL DEFAULT '',
  rhs             varchar(1024) NOT NULL DEFAULT ''
);

CREATE TABLE sysman.ecm$os_property_comparison (
  comparison_guid bytea NOT NULL REFERENCES sysman.ecm$comparisons,
  result          varchar(32) NOT NULL,
  name            varchar(256) NOT NULL,
  source          varchar(256) NOT NULL,
  lhs             varchar(1024) NOT NULL DEFAULT '',
  rhs             varchar(1024) NOT NULL DEFAULT ''
);

-- Packages and patches: component_type 'Patch' for patches.
CREATE TABLE sysman.ecm$os_component_comparison (
  comparison_guid bytea NOT NULL REFERENCES sysman.ecm$comparisons,
  result          varchar(32) NOT NULL,
  component_type  varchar(64) NOT NULL,
  name            varchar(256) NOT NULL,
  lhs_version     varchar(256),
  rhs_version     varchar(256)
);

CREATE TABLE sysman.ecm$fs_comparison (
  comparison_guid bytea NOT NULL REFERENCES sysman.ecm$comparisons,
  result          varchar(32) NOT NULL,
  resource_name   varchar(256) NOT NULL,
  type            varchar(64) NOT NULL,
  mount_location  varchar(1024) NOT NULL,
  lhs             varchar(1024),
  rhs             varchar(1024)
);

CREATE SCHEMA host_config_comparison;

CREATE PROCEDURE host_config_comparison.get_comparison_property(p_guid bytea, p_name text,
                                                                OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT property_key, property_value FROM sysman.ecm$comparison_properties
    WHERE comparison_guid = p_guid AND property_name = p_name;
END $$;

CREATE PROCEDURE host_config_comparison.get_os_comparison_summary(p_guid bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT comp_type, name, different, not_found_in_rhs, not_found_in_lhs
    FROM sysman.ecm$os_comparison_summary WHERE comparison_guid = p_guid;
END $$;

CREATE PROCEDURE host_config_comparison.get_os_general_info(p_guid bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT result, lhs, rhs FROM sysman.ecm$os_general_comparison
    WHERE comparison_guid = p_guid;
END $$;

CREATE PROCEDURE host_config_comparison.get_os_prop_comparison_dtls(p_guid bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT result, name, source, lhs, rhs FROM sysman.ecm$os_property_comparison
    WHERE comparison_guid = p_guid AND result <> 'SAME';
END $$;

-- Components of the type that are not the same on both hosts.
CREATE PROCEDURE host_config_comparison.get_os_comp_comparison_dtls(p_guid bytea, p_type text,
                                                                    OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT result, component_type, name, NULL::text, coalesce(lhs_version, ''),
                         coalesce(rhs_version, '')
    FROM sysman.ecm$os_component_comparison
    WHERE comparison_guid = p_guid AND component_type = p_type AND result <> 'SAME';
END $$;

-- Patches on one host only.
CREATE PROCEDURE host_config_comparison.get_os_patch_comparison_dtls(p_guid bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT result, component_type, name FROM sysman.ecm$os_component_comparison
    WHERE comparison_guid = p_guid AND component_type = 'Patch'
      AND result IN ('LEFT_ONLY', 'RIGHT_ONLY');
END $$;

CREATE PROCEDURE host_config_comparison.get_fs_comparison_dtls(p_guid bytea, OUT p_rows refcursor)
LANGUAGE plpgsql AS $$
BEGIN
  OPEN p_rows FOR SELECT result, 'resource_name' AS k1, resource_name, 'type' AS k2, type,
                         'mount_location' AS k3, mount_location, 'mount_options' AS diff_col_name,
                         lhs, rhs
    FROM sysman.ecm$fs_comparison WHERE comparison_guid = p_guid;
END $$;

-- A comparison of two hosts with every kind of result.
INSERT INTO sysman.ecm$comparisons VALUES (decode('0123456789abcdef0123456789abcdef', 'hex'),
  'host1.example.com', 'host2.example.com', '2026-12-01 10:00:00', '2026-12-01 10:05:00', NULL,
  NULL, 'Linux 6.1 x86_64', 'Linux 5.15 x86_64');
INSERT INTO sysman.ecm$comparison_properties VALUES
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'OsComponentType', 'Package', 'Package'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'OsComponentType', 'Patch', 'Patch');
INSERT INTO sysman.ecm$os_comparison_summary VALUES
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'NON_OS_COMPONENT_TYPE', 'ECM$OS_PROPERTIES', 2, 1, 0),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'NON_OS_COMPONENT_TYPE', 'ECM$FS_MOUNT_DETAILS', 1, 1, 1),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'OS_COMPONENT_NON_PATCH_TYPE', 'Package', 1, 1, 1),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'OS_COMPONENT_PATCH_TYPE', 'Patch', 0, 1, 1);
INSERT INTO sysman.ecm$os_general_comparison VALUES
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'DIFFERENT', 'Linux 6.1', 'Linux 5.15'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'SAME', 'x86_64', 'x86_64');
INSERT INTO sysman.ecm$os_property_comparison VALUES
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'DIFFERENT', 'kernel.shmmax', 'sysctl', '4294967295', '68719476736'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'DIFFERENT', 'vm.swappiness', 'sysctl', '60', '10'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'LEFT_ONLY', 'fs.file-max', 'sysctl', '6815744', ''),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'SAME', 'kernel.sem', 'sysctl', '250', '250');
INSERT INTO sysman.ecm$os_component_comparison VALUES
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'DIFFERENT', 'Package', 'openssl', '3.0.11', '1.1.1w'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'SAME', 'Package', 'bash', '5.2', '5.2'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'LEFT_ONLY', 'Package', 'gcc', '12.2', NULL),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'RIGHT_ONLY', 'Package', 'perl', NULL, '5.36'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'LEFT_ONLY', 'Patch', 'CVE-2026-0001', NULL, NULL),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'RIGHT_ONLY', 'Patch', 'CVE-2026-0002', NULL, NULL);
INSERT INTO sysman.ecm$fs_comparison VALUES
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'DIFFERENT', '/dev/sda1', 'ext4', '/', 'rw,relatime', 'rw,noatime'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'SAME', '/dev/sda2', 'ext4', '/home', 'rw', 'rw'),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'LEFT_ONLY', '/dev/sdb1', 'xfs', '/u01', 'rw', NULL),
  (decode('0123456789abcdef0123456789abcdef', 'hex'), 'RIGHT_ONLY', 'tmpfs', 'tmpfs', '/tmp', NULL, 'rw,nosuid');
