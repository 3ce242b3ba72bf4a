#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Unpacks the support AARs' classes into target/classes
# (and Robolectric's test AARs into target/test-classes), links src/main/res with their resources
# through Debian's aapt into R.java (target/r) and the resource apk Robolectric loads, and makes the
# key of the agency's server stand-in (stubs/anfitrion) and a trust store that holds its certificate.
set -euo pipefail
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes $t/test-classes/com/android/tools
res=()
pkgs=()
for a in $t/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes -x 'META-INF/*'; fi
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
for a in $t/test-aars/*.aar; do
    unzip -qo "$a" classes.jar -d $t/aar/test
    unzip -qo $t/aar/test/classes.jar -d $t/test-classes -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties

# servidor.example is this machine for the tests and the start (surefire's -Djdk.net.hosts.file).
printf '127.0.0.1 servidor.example\n127.0.0.1 localhost\n' > $t/hosts
if [ ! -f $t/confianza.jks ]; then
    keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=servidor.example \
        -ext SAN=dns:servidor.example -keystore $t/servidor.jks -storepass opugno -keypass opugno
    keytool -exportcert -alias servidor -keystore $t/servidor.jks -storepass opugno -file $t/servidor.cer
    keytool -importcert -noprompt -alias servidor -file $t/servidor.cer -keystore $t/confianza.jks -storepass opugno
fi
