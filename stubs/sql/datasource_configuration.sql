-- Stand-in for the platform application's schema (another component owns it): the table
-- datasource_configuration, which the event log's migration (ETLRepository.getDatasources) reads
-- when migrate.db=true, with one data source whose events are kept in the historian.
CREATE DATABASE IF NOT EXISTS dd_sick_dd_application;

CREATE TABLE IF NOT EXISTS dd_sick_dd_application.datasource_configuration (
	name VARCHAR(255) NOT NULL PRIMARY KEY,
	configuration LONGTEXT NULL
);

-- Data source "Boiler" (the events' type, i.e. the measurement) with its two attributes.
INSERT IGNORE INTO dd_sick_dd_application.datasource_configuration (name, configuration) VALUES ('Boiler',
	'{"isPersistEnabled": true, "dataSourceValidationObject": {"name": "Boiler"}, "persistDataKeyObject": {"dataKey": [{"fieldName": "temperature"}, {"fieldName": "pressure"}]}}');
