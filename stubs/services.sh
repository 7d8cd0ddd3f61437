#!/usr/bin/env bash
# Makes sure the services that the tests and the start need are running on this machine,
# installing them from Debian's packages where they are missing. Safe to run again.
set -euo pipefail

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {
	for _ in $(seq 1 60); do up "$1" && return 0; sleep 1; done
	echo "port $1 did not open" >&2; return 1
}

# true when GET http://127.0.0.1:$1$2 answers 2xx
http_ok() { (exec 3<>"/dev/tcp/127.0.0.1/$1" && printf 'GET %s HTTP/1.0\r\n\r\n' "$2" >&3 && read -r _ code _ <&3 && [[ $code == 2* ]]) 2>/dev/null; }

wait_http() {
	for _ in $(seq 1 120); do http_ok "$1" "$2" && return 0; sleep 1; done
	echo "http://127.0.0.1:$1$2 did not answer" >&2; return 1
}

apt_ready=
install() {
	[ -n "$apt_ready" ] || { apt-get update -qq; apt_ready=1; }
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "$@" >/dev/null
}

# MariaDB on 127.0.0.1:3306, user root with an empty password
if ! up 3306; then
	fresh=; command -v mariadbd >/dev/null || { install mariadb-server; fresh=1; }
	start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
	wait_for 3306
	# a new install lets root in over the socket only; the program signs in over TCP with an empty password
	[ -z "$fresh" ] || mariadb -e "ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('')"
fi

# Mosquitto on 127.0.0.1:1883
if ! up 1883; then
	command -v mosquitto >/dev/null || install mosquitto
	mosquitto -d -c /etc/mosquitto/mosquitto.conf
	wait_for 1883
fi

# influxd 1.6.7 (Debian's influxdb) on 127.0.0.1:8087, RPC on 127.0.0.1:8088, data under $INFLUX_HOME
INFLUX_HOME=${INFLUX_HOME:-/var/lib/bip-influxdb}
if ! up 8087; then
	if ! command -v influxd >/dev/null; then
		install influxdb influxdb-client
		invoke-rc.d influxdb stop >/dev/null 2>&1 || true # where the package started its own on 8086
	fi
	mkdir -p "$INFLUX_HOME"
	cat > "$INFLUX_HOME/influxd.conf" <<EOC
reporting-enabled = false
bind-address = "127.0.0.1:8088"
[meta]
  dir = "$INFLUX_HOME/meta"
[data]
  dir = "$INFLUX_HOME/data"
  wal-dir = "$INFLUX_HOME/wal"
[http]
  bind-address = "127.0.0.1:8087"
  auth-enabled = false
[monitor]
  store-enabled = false
EOC
	setsid nohup influxd -config "$INFLUX_HOME/influxd.conf" </dev/null >>"$INFLUX_HOME/influxd.log" 2>&1 &
	wait_http 8087 /ping
fi

# The InfluxDB 2 stand-in on 127.0.0.1:8086, in front of influxd; its organisation is the influxdb.org setting
if ! up 8086; then
	org=$(sed -n 's/^influxdb\.org=//p' "$(dirname "$0")/../config/application.properties" 2>/dev/null | tail -1) || true
	setsid nohup java -Xmx128m "$(dirname "$0")/influxdb2/InfluxDb2StandIn.java" --listen 127.0.0.1:8086 --upstream http://127.0.0.1:8087 \
		--org "${org:-bip}" --tasks "$INFLUX_HOME/tasks.json" </dev/null >>"$INFLUX_HOME/standin.log" 2>&1 &
	wait_http 8086 /health
fi

# The platform application's datasource_configuration table, which the migration reads
mysql -h 127.0.0.1 -u root < "$(dirname "$0")/sql/datasource_configuration.sql"
