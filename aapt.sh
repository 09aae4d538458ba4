#!/bin/sh
# Links the app's resources with those of the AAR libraries; writes R.java for the app and each library package.
set -e
t=target
s="-S src/main/res"; pk=""
for d in $t/aar/*.aar.d; do
  [ -d "$d/res" ] && [ -n "$(ls -A $d/res)" ] && s="$s -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk="$pk:$p"
done
for f in $t/aar/*.aar.d/res/values/values.xml; do [ -f "$f" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$f"; done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml $s \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ --extra-packages "${pk#:}"
