#!/bin/bash
# Makes a test CA, a server certificate for 127.0.0.1/localhost signed by it, and a PKCS12 trust store
# holding the CA, so the local mosquitto broker serves TLS and the JVM trusts it
# (-Djavax.net.ssl.trustStore=DIR/truststore.p12, password changeit). Kept once made.
# usage: mqtt-tls.sh DIR    (needs openssl and the JDK's keytool)
set -euo pipefail
D=$1
[ -f "$D/truststore.p12" ] && exit 0
mkdir -p "$D"; cd "$D"
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days 3650 -subj "/CN=Local Test CA" \
  -addext "basicConstraints=critical,CA:TRUE" -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -keyout server.key -out server.csr -subj "/CN=localhost" 2>/dev/null
printf 'subjectAltName=IP:127.0.0.1,DNS:localhost\nbasicConstraints=CA:FALSE\nkeyUsage=critical,digitalSignature,keyEncipherment\nextendedKeyUsage=serverAuth\n' > server.ext
openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out server.crt -days 825 -sha256 -extfile server.ext 2>/dev/null
chmod 644 server.key
keytool -importcert -noprompt -alias local-ca -file ca.crt -keystore truststore.p12.tmp -storetype PKCS12 -storepass changeit >/dev/null
mv truststore.p12.tmp truststore.p12
