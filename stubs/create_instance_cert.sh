#!/bin/sh
# STAND-IN for the EAS proxy installation's tools\Wizard\certs\create_instance_cert.bat, which
# REAPMigrator runs for each instance (the script belongs to the installation, not to this
# project). Arguments, each wrapped in double quotes by the migrator:
#   1 country  2 common name  3 locality  4 organisational unit  5 organisation
#   6 keystore password  7 install folder  8 target folder  9 file name
# Leaves <target>/<name>.p12 (PKCS12, key and certificate under the password) and the certificate
# as DER in <target>/export/<name>.crt. Windows separators in the paths become '/'.
unquote() {
    v="${1#\"}"
    printf '%s' "${v%\"}" | tr '\\' '/'
}
C=$(unquote "$1"); CN=$(unquote "$2"); L=$(unquote "$3"); OU=$(unquote "$4"); O=$(unquote "$5")
PW=$(unquote "$6"); TARGET=$(unquote "$8"); NAME=$(unquote "$9")
KEYTOOL="${JAVA_HOME:+$JAVA_HOME/bin/}keytool"
set -e
mkdir -p "$TARGET/export"
rm -f "$TARGET/$NAME.p12"
"$KEYTOOL" -genkeypair -noprompt -keyalg RSA -keysize 2048 -validity 3650 -alias "$NAME" \
    -dname "CN=$CN, OU=$OU, O=$O, L=$L, C=$C" -storetype PKCS12 -keystore "$TARGET/$NAME.p12" -storepass "$PW"
"$KEYTOOL" -exportcert -noprompt -alias "$NAME" -keystore "$TARGET/$NAME.p12" -storepass "$PW" \
    -file "$TARGET/export/$NAME.crt"
