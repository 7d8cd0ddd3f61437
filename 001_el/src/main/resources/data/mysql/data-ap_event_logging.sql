-- Data of the event log, run by EventLoggingDatabaseConfiguration after the schema at every start.
-- The log levels are the ApELLogLevel constants; a name already present is not added again.
INSERT INTO ap_el_log_level (name)
	SELECT l.name FROM (
		SELECT 'ALL' AS name UNION ALL SELECT 'DEBUG' UNION ALL SELECT 'INFO' UNION ALL SELECT 'WARN'
		UNION ALL SELECT 'ERROR' UNION ALL SELECT 'FATAL' UNION ALL SELECT 'OFF' UNION ALL SELECT 'TRACE'
		UNION ALL SELECT 'UNKNOWN'
	) l
	WHERE l.name NOT IN (SELECT name FROM ap_el_log_level)
/
