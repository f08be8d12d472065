# Shared by the stand-ins in stubs/bin for the head unit's shell tools: the unit's state lives in
# plain files in $DEVICE_DIR, seeded on first use from stubs/device. Each namespace file (props,
# global, system, secure) holds key=value lines.
D=${DEVICE_DIR:?DEVICE_DIR is not set}
[ -d "$D" ] || { mkdir -p "$D" && cp -R "$(dirname "$0")/../device/." "$D"; }

# kv_get FILE KEY: prints the value; fails when the key is unset.
kv_get() { awk -v k="$2" 'index($0, k "=") == 1 { print substr($0, length(k) + 2); f = 1 } END { exit !f }' "$D/$1"; }
# kv_del FILE KEY
kv_del() { awk -v k="$2" 'index($0, k "=") != 1' "$D/$1" > "$D/$1.tmp" && mv "$D/$1.tmp" "$D/$1"; }
# kv_put FILE KEY VALUE
kv_put() { kv_del "$1" "$2" && printf '%s=%s\n' "$2" "$3" >> "$D/$1"; }
