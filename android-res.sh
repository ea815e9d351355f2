#!/usr/bin/env bash
# Build step (Maven's generate-sources): Maven puts no AAR on a class path, so each AAR's classes go
# into target/classes (test-only ones into target/test-classes); then Debian's aapt links the app's,
# Capacitor's and the AARs' resources into target/app.ap_ and writes their R classes.
set -euo pipefail
cap=$1 t=target
mkdir -p $t/assets $t/generated-sources/r $t/classes $t/test-classes
res=(-S src/main/res -S "$cap/res") pkgs=com.getcapacitor.android
for scope in main test; do
  [ $scope = main ] && out=$t/classes || out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -q -o "$aar" -d "$d"
    unzip -q -o "$d/classes.jar" -x 'META-INF/*' -d $out
    [ $scope = main ] || continue
    pkgs+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -d "$d/res" ]; then
      # aapt v1 reads no <id name="x"/> and knows no android:lStar (framework-res is API 29).
      find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g; /android:lStar/d' {} +
      res+=(-S "$d/res")
    fi
  done
done
cp -r src/main/assets/. "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/app.ap_
# R.java in src/main/java stays the app's R class (public.xml pins its ids).
rm $t/generated-sources/r/app/rentaria/mobile/R.java
