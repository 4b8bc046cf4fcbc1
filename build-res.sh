#!/usr/bin/env bash
# Unpacks the AARs' classes into target/classes and builds target/app.apk for Robolectric with
# Debian's aapt, and R classes for all but the app's own.
set -euo pipefail
[ -d node_modules ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
pkgs=
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # Debian 12's aapt rejects <id name="x"/> and knows no android:lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        pkgs+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
    fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk \
    -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
