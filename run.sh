#!/bin/sh
# Starts the content server stand-in and the game in MicroEmulator, as a user runs it.
# Needs a display (xvfb-run -a ./run.sh without one).
set -e
cd "$(dirname "$0")"
jar=target/virtual-date-3.0.0.jar
mvn -q -DskipTests package
[ -f target/emulator.classpath ] || mvn -q dependency:build-classpath -Dmdep.includeScope=test \
	-Dmdep.outputFile=target/emulator.classpath
(cd target && jar xf "${jar#target/}" META-INF/MANIFEST.MF)
java -cp target/classes standin.ContentServer 8080 stubs/standin/content.txt &
server=$!
trap 'kill $server' EXIT
java -Djdk.net.hosts.file=stubs/standin/hosts -cp "$(cat target/emulator.classpath)" org.microemu.app.Main \
	--appclasspath "$jar" com.al.engine.core.GameMain --propertiesjad target/META-INF/MANIFEST.MF
