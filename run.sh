#!/bin/sh
# Starts the game in MicroEmulator, as a user runs it. Needs a display (xvfb-run -a ./run.sh without one).
set -e
cd "$(dirname "$0")"
jar=target/virtual-date-3.0.0.jar
[ -f "$jar" ] || mvn -q -DskipTests package
[ -f target/emulator.classpath ] || mvn -q dependency:build-classpath -Dmdep.includeScope=test \
	-Dmdep.outputFile=target/emulator.classpath
(cd target && jar xf "${jar#target/}" META-INF/MANIFEST.MF)
exec java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main --appclasspath "$jar" \
	com.al.engine.core.GameMain --propertiesjad target/META-INF/MANIFEST.MF
