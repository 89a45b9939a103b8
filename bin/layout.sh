#!/usr/bin/env bash
# Lays out /usr/share/tomcat as the programs expect it (the code reads these fixed paths):
# lib/tmor.properties and lib/log4jxbee.properties from conf/, the doc roots webapps/TMOR and
# webapps/TMOR_BATCH, logs/, and every directory tmor.properties names.
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
tomcat=/usr/share/tomcat

mkdir -p "$tomcat/lib" "$tomcat/logs" "$tomcat/webapps/TMOR" "$tomcat/webapps/TMOR_BATCH"
cp "$here/conf/tmor.properties" "$here/conf/log4jxbee.properties" "$tomcat/lib/"

# every *dir*.unix key names a directory
grep -E '^[^#=]*dir[^=]*\.unix=' "$here/conf/tmor.properties" | cut -d= -f2- | while read -r dir; do
	mkdir -p "$dir"
done
# the DS18B20 sensors of the base station (stand-in folders, kept once laid out)
w1=$(grep -E '^pi\.temperaturesensor\.root\.dir\.unix=' "$here/conf/tmor.properties" | cut -d= -f2-)
cp -rn "$here/stubs/w1/devices/." "$w1"
# the folder the serial port is linked in
mkdir -p "$(dirname "$(grep -E '^comport\.unix=' "$here/conf/tmor.properties" | cut -d= -f2-)")"
echo "layout: $tomcat ready"
