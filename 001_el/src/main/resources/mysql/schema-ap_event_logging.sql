-- Event-log schema, run by EventLoggingDatabaseConfiguration at every start.
-- Statements end with a slash line; every statement must be safe to run again.

CREATE TABLE IF NOT EXISTS ap_el_events (
	id BIGINT NOT NULL AUTO_INCREMENT,
	type INT NOT NULL,
	type_info VARCHAR(100) NULL,
	subtype INT NULL,
	subtype_info VARCHAR(100) NULL,
	attribute_name INT NULL,
	attribute_value VARCHAR(100) NULL,
	attribute_datatype VARCHAR(50) NULL,
	old_value BIGINT NULL,
	current_value BIGINT NULL,
	user VARCHAR(25) NULL,
	event_time DATETIME(3) NOT NULL,
	reference_id INT NULL,
	log_level INT NULL,
	PRIMARY KEY (id, event_time),
	KEY event_time_idx (event_time),
	KEY type_subtype_attribute_time_idx (type, subtype, attribute_name, event_time),
	KEY reference_time_idx (reference_id, event_time)
)
/

CREATE TABLE IF NOT EXISTS ap_el_event_type (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	KEY name_idx (name)
)
/

CREATE TABLE IF NOT EXISTS ap_el_event_subtype (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	KEY name_idx (name)
)
/

CREATE TABLE IF NOT EXISTS ap_el_attribute_name (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	KEY name_idx (name)
)
/

CREATE TABLE IF NOT EXISTS ap_el_action_type (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	KEY name_idx (name)
)
/

CREATE TABLE IF NOT EXISTS ap_el_log_level (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	KEY name_idx (name)
)
/

CREATE TABLE IF NOT EXISTS ap_el_reference_type (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	KEY name_idx (name)
)
/

-- reference_type holds the id of a row in ap_el_reference_type.
CREATE TABLE IF NOT EXISTS ap_el_reference_id (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	reference_type BIGINT NULL,
	KEY name_idx (name),
	KEY reference_type_idx (reference_type)
)
/

CREATE TABLE IF NOT EXISTS ap_el_current_value (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	current_value LONGBLOB NOT NULL,
	data_type VARCHAR(11) NOT NULL,
	value_time DATETIME(3) NOT NULL
)
/

CREATE TABLE IF NOT EXISTS ap_el_old_value (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	old_value LONGBLOB NULL,
	data_type VARCHAR(11) NULL,
	value_time DATETIME(3) NULL
)
/

CREATE TABLE IF NOT EXISTS ap_el_migration_progress (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	records_migrated BIGINT NOT NULL,
	batch_start_id BIGINT NOT NULL,
	batch_end_id BIGINT NOT NULL,
	error_message LONGTEXT NULL
)
/

-- Five-minute windows of the migration's aggregation; whole seconds, as updateAggregationWindow matches them.
CREATE TABLE IF NOT EXISTS ap_el_aggregation_window (
	id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	start_time DATETIME NOT NULL,
	end_time DATETIME NOT NULL,
	is_processed BOOLEAN NOT NULL DEFAULT FALSE
)
/
