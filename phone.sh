#!/bin/sh
# Starts the phone app in MicroEmulator's window, logged in as LOGIN (default alice; the
# stand-in server's accounts are in stubs/server/accounts.txt). Each login keeps its own
# record stores under ~/.fennetro/LOGIN (MicroEmulator keeps them under user.home; its --id
# does not move them), so two phones with two logins run side by side.
set -e
cd "$(dirname "$0")"
login=${1:-alice}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
sed "s/^loginName: .*/loginName: $login/" src/main/jad/fennetro.jad > "target/$login.jad"
exec java -Duser.home="$HOME/.fennetro/$login" -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --impl push.PushRegistryStandIn \
    net.fennetro.j2me.gui.FennetroJ2meGui --propertiesjad "target/$login.jad"
