#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs onto the class path, makes R and the
# resource package with Debian's aapt, builds the native-lib stand-in for the host JVM, and makes
# the stand-in server's key and trust stores. Argument: the JDK home (for the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
jdk=$1
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native

res=() packages=()
unpack() { # $1 = AAR folder, $2 = classes folder, $3 = whether its resources go into R
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ "$3" = yes ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      res+=(-S "$x/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
    fi
  done
}
unpack $t/aars $t/classes yes
unpack $t/test-aars $t/test-classes no

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r --extra-packages "$extra" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.welralix.camsecure
PROPS

gcc -O2 -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" stubs/native/native-lib.c \
  -o $t/native/libnative-lib.so -lm

if [ ! -f $t/stub-trust.jks ]; then
  keytool -genkeypair -keystore $t/stub-keys.jks -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost,dns:api.telegram.org,dns:accounts.google.com,dns:oauth2.googleapis.com,dns:gmail.googleapis.com,ip:127.0.0.1
  keytool -exportcert -keystore $t/stub-keys.jks -storepass changeit -alias stub -file $t/stub.crt
  keytool -importcert -noprompt -keystore $t/stub-trust.jks -storepass changeit -alias stub -file $t/stub.crt
fi
