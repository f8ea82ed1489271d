#!/bin/bash
# Starts Edbot under Xvfb with the stand-ins of stubs/ (see README): the licence
# and update server stand-ins, a robot stand-in for Mini, Dream and Play&Code
# paired through ~/.edbot/cfg/ble.properties, the ALSA and hosts settings.
# Build first: mvn -q -DskipTests package
# With arguments <variant> <name> <stand-in port> [bypass], it runs in place of
# Main the test launcher unnamed.RobotInstance: the program with a robot made
# as RobotServer makes it once an activation is checked (e.g. ERM161 bob 50001).
cd "$(dirname "$0")/.." || exit 1
T=$PWD/target
MAIN=com.altavan.edbot.Main
[ $# -gt 0 ] && MAIN=unnamed.RobotInstance
java -cp "$T/classes" edbot.stubs.LicenceServerStandIn 80 > /dev/null &
java -cp "$T/classes" edbot.stubs.UpdateServerStandIn 80 "$PWD/stubs/update.txt" > /dev/null &
java -cp "$T/classes" edbot.stubs.RobotStandIn mini 50001 > /dev/null &
java -cp "$T/classes" edbot.stubs.RobotStandIn dream 50002 > /dev/null &
java -cp "$T/classes" edbot.stubs.RobotStandIn play 50003 > /dev/null &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mkdir -p "$HOME/.edbot/cfg"
[ -f "$HOME/.edbot/cfg/ble.properties" ] || cp stubs/ble.properties "$HOME/.edbot/cfg/"
cd home && ALSA_CONFIG_PATH="$PWD/../stubs/alsa/asound.conf" xvfb-run -a java -Duser.home="$HOME" -Djdk.net.hosts.file="$T/native/hosts" -Dnet.mdns.interface=127.0.0.1 \
  --module-path "$T/lib" --add-modules javafx.controls,javafx.fxml \
  -cp "$T/edbot-5.0.0.jar:$T/lib/*:$T/native:$T/test-classes" $MAIN "$@"
