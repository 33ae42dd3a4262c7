#!/usr/bin/env bash
# The Android part of the Maven build (generate-sources): unpacks the AARs that Maven copied to
# target/aar and puts their classes on the class path (target/classes), links the app's and every
# library's res/ with Debian's aapt into R classes and target/app.ap_ (the resources that
# Robolectric loads), and makes the stub server's HTTPS certificate and the trust store.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/r
S=(-S src/main/res)
P=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    S+=(-S "$d/res")
  fi
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.ap_ \
  --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)"
javac -nowarn -d $T/classes $(find $T/r -name R.java)

if [ ! -f $T/trust.p12 ]; then
  K="keytool -storepass changeit -noprompt"
  $K -genkeypair -keystore $T/stub.p12 -alias stub -keyalg RSA -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:api.mp3quran.net,dns:cdn.example
  $K -exportcert -keystore $T/stub.p12 -alias stub -file $T/stub.cer
  $K -importcert -keystore $T/trust.p12 -alias stub -file $T/stub.cer
fi
