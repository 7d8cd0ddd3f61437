#!/usr/bin/env bash
# Makes sure the services that the tests and the start need are running on this machine,
# installing them from Debian's packages where they are missing. Safe to run again.
set -euo pipefail

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {
	for _ in $(seq 1 60); do up "$1" && return 0; sleep 1; done
	echo "port $1 did not open" >&2; return 1
}

apt_ready=
install() {
	[ -n "$apt_ready" ] || { apt-get update -qq; apt_ready=1; }
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" >/dev/null
}

# MariaDB on 127.0.0.1:3306, user root with an empty password
if ! up 3306; then
	command -v mariadbd >/dev/null || install mariadb-server
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
	wait_for 3306
fi

# Mosquitto on 127.0.0.1:1883
if ! up 1883; then
	command -v mosquitto >/dev/null || install mosquitto
	mosquitto -d -c /etc/mosquitto/mosquitto.conf
	wait_for 1883
fi

# The platform application's datasource_configuration table, which the migration reads
mysql -h 127.0.0.1 -u root < "$(dirname "$0")/sql/datasource_configuration.sql"
