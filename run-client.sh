#!/usr/bin/env bash
# Starts the game stand-in with the mod for one loader, against the MCS replacement on 127.0.0.1.
#   ./run-client.sh fabric      (or: forge, neoforge)
# Needs a display (on a headless machine: xvfb-run ./run-client.sh fabric). Game directory: run/.
# Extra Maven arguments may be given in MVN_ARGS; the MCS replacement's port in MCS_PORT (8765).
set -euo pipefail
cd "$(dirname "$0")"

loader="${1:-}"
case "$loader" in
  fabric) main=net.fabricmc.loader.launch.FabricClientLauncher ;;
  forge) main=net.minecraftforge.fml.loading.ForgeClientLauncher ;;
  neoforge) main=net.neoforged.fml.loading.NeoForgeClientLauncher ;;
  *) echo "usage: $0 fabric|forge|neoforge" >&2; exit 2 ;;
esac
port="${MCS_PORT:-8765}"

# Build the stand-ins and the mod quietly, without tests, and list the classpath.
mvn -B -q ${MVN_ARGS:-} -f stubs/pom.xml install -DskipTests
mvn -B -q ${MVN_ARGS:-} -DskipTests compile dependency:build-classpath \
  -Dmdep.includeScope=compile -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$(cat target/classpath.txt)"

# The MCS replacement on 127.0.0.1, stopped when this script ends.
java -cp "$cp" mcsreplacement.McsServer "$port" stubs/data &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
for _ in $(seq 1 50); do
  (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
  sleep 0.2
done

mkdir -p run/config
if [ ! -f run/config/netschematic.json ]; then
  printf '{\n  "baseUrl": "http://127.0.0.1:%s"\n}\n' "$port" > run/config/netschematic.json
fi

java -cp "$cp" "$main" run
