#!/usr/bin/env bash
# Lays out /usr/share/tomcat as the programs expect it (the code reads these fixed paths):
# Tomcat 9 (from Maven Central, unpacked once), lib/tmor.properties and lib/log4jxbee.properties
# from conf/, the doc roots webapps/TMOR and webapps/TMOR_BATCH, logs/, and every directory
# tmor.properties names. Deploys the web app TMOR: its web content, and the built exploded war
# 004_sensors/target/TMOR when there is one, and the web app TMOR_BATCH (the built exploded war
# 001_com/target/TMOR_BATCH). Start and stop Tomcat with
# /usr/share/tomcat/bin/startup.sh and /usr/share/tomcat/bin/shutdown.sh.
set -euo pipefail
here=$(cd "$(dirname "$0")/.." && pwd)
tomcat=/usr/share/tomcat

# Tomcat 9, once: copied over what is there without replacing it (lib/tmor.properties, the doc
# roots the serial receiver already writes to); the sample web apps are left out.
if [ ! -f "$tomcat/bin/catalina.sh" ]; then
	dist=$(mktemp -d)
	mvn -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
		-Dartifact=org.apache.tomcat:tomcat:9.0.98:tar.gz -DoutputDirectory="$dist" -Dmdep.overWriteReleases=true
	rm -rf "$dist"/apache-tomcat-9.0.98/webapps/*
	mkdir -p "$tomcat"
	cp -rn "$dist"/apache-tomcat-9.0.98/. "$tomcat/"
	rm -rf "$dist"
	# HTTP on loopback only
	sed -i 's|<Connector port="8080" protocol="HTTP/1.1"|<Connector address="127.0.0.1" port="8080" protocol="HTTP/1.1"|' "$tomcat/conf/server.xml"
fi
cat > "$tomcat/bin/setenv.sh" <<'SETENV'
# the JVM option the serial receiver and the tests run with (flexjson reflection into java.io)
CATALINA_OPTS="$CATALINA_OPTS --add-opens java.base/java.io=ALL-UNNAMED"
# TMOR and TMOR_BATCH share the H2 file database (AUTO_SERVER): its server on loopback only
CATALINA_OPTS="$CATALINA_OPTS -Dh2.bindAddress=127.0.0.1"
CATALINA_PID="$CATALINA_BASE/logs/catalina.pid"
SETENV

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
# the web app TMOR into its doc root (kept: the files the programs wrote there)
tmor="$tomcat/webapps/TMOR"
rm -rf "$tmor/WEB-INF"
cp -r "$here/004_sensors/src/main/webapp/." "$tmor/"
if [ -d "$here/004_sensors/target/TMOR/WEB-INF/lib" ]; then
	cp -r "$here/004_sensors/target/TMOR/." "$tmor/"
fi
# the export files of the download page
mkdir -p "$tmor/$(grep -E '^downloaddata\.foldername=' "$here/conf/tmor.properties" | cut -d= -f2-)"
# the pictures the calibration and manage-brick pages list
mkdir -p "$tmor/upload"

# the web app TMOR_BATCH: the built exploded war 001_com/target/TMOR_BATCH when there is one (kept:
# the FTP upload folder)
batch="$tomcat/webapps/TMOR_BATCH"
if [ -d "$here/001_com/target/TMOR_BATCH/WEB-INF/lib" ]; then
	rm -rf "$batch/WEB-INF"
	cp -r "$here/001_com/target/TMOR_BATCH/." "$batch/"
fi

echo "layout: $tomcat ready"
