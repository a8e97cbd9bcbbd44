#!/bin/bash
# Unpacks the AAR libraries (classes into target/classes, or target/test-classes for test-scope ones),
# then turns src/main/res, the stand-ins' res and the libraries' resources into R classes and a resource
# package for Robolectric.
set -e
out=target
mkdir -p $out/generated-sources/r $out/classes $out/test-classes/com/android/tools
res=(-S src/main/res)
[ -d stubs/main/res ] && res+=(-S stubs/main/res)
pkgs=com.calvezo.player:com.calvezo.player.mediaplayer:com.calvezo.player.chromecast
for scope in main test; do
  classes=$out/classes; [ $scope = test ] && classes=$out/test-classes
  for file in $out/aar/$scope/*.aar; do
    [ -f "$file" ] || continue
    aar=${file%.aar}
    unzip -qo $file -d $aar
    [ -f $aar/classes.jar ] && unzip -qo $aar/classes.jar -d $classes
    if [ -d $aar/res ] && [ -n "$(ls -A $aar/res)" ]; then
      res+=(-S $aar/res)
      pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml | head -1)
    fi
  done
done
aapt package -f -m --auto-add-overlay --extra-packages $pkgs -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calvezo.app
P
