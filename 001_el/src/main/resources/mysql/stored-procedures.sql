-- Stored procedures of the event log, run by EventLoggingDatabaseConfiguration after the schema.
-- No code calls a procedure, so this file defines none; the script runner needs one statement.
DO 0
/
