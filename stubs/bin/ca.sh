# Sourced by the account-command stand-ins in stubs/bin: their small certificate authority, kept
# under var/ca and created on first use: ca.key and ca.crt, certs/<serial>.pem (the certificates
# issued), revoked (one serial a line), requests/<n>.csr, .key and .mail (saved by gateway).
root=$(cd "$(dirname "$0")/../.." && pwd)
CA=$root/var/ca
if [ ! -f "$CA/ca.crt" ]; then
  mkdir -p "$CA/certs" "$CA/requests" && touch "$CA/revoked" || exit 1
  openssl req -x509 -newkey rsa:2048 -nodes -keyout "$CA/ca.key" -out "$CA/ca.crt" -days 3650 \
    -subj "/CN=Stand-in certificate authority" 2>/dev/null || { echo "Can't create the CA in $CA" >&2; exit 1; }
fi

# sign <csr> <days> [extension file]: signs the request with the CA, keeps the certificate as
# certs/<serial>.pem and prints the serial.
sign() {
  local out err serial ext=()
  [ -n "$3" ] && ext=(-extfile "$3")
  out=$(mktemp) || return 1
  if ! err=$(openssl x509 -req -in "$1" -CA "$CA/ca.crt" -CAkey "$CA/ca.key" -CAserial "$CA/ca.srl" \
      -CAcreateserial -days "$2" "${ext[@]}" -out "$out" 2>&1); then
    echo "$err" >&2
    rm -f "$out"
    return 1
  fi
  serial=$(openssl x509 -in "$out" -noout -serial | cut -d= -f2)
  mv "$out" "$CA/certs/$serial.pem" && echo "$serial"
}
