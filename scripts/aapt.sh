#!/bin/bash
# Unzips each AAR's classes into target/classes and builds R and the resource table with Debian's aapt.
set -e
t=target; mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=(me.alnerix.imaging com.zalrevio.library_photo com.zalrevio.library_medio com.zalrevio.watermarkcamera com.zalrevio.media_browser com.zalrevio.libwebview)
for a in $t/aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qqo $d/classes.jar -d $t/classes -x 'META-INF/*' >/dev/null 2>&1
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
